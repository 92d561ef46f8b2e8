package app.recap;

/** Told when a public route heat cell of the route map is tapped. */
public interface PublicCellClickListener {
}
