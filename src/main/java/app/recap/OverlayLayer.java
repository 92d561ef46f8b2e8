package app.recap;

/** What a route map hands its touches and drawing preview to while a route is being drawn. */
public interface OverlayLayer {
}
