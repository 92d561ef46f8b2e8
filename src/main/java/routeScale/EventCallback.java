package routeScale;

/** Base of the view hosts in app.ui2; it adds no members. */
public abstract class EventCallback {
}
