package app.recap;

/** Told when public routes of the route map are tapped. */
public interface PublicRouteClickListener {
}
