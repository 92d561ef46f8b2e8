package tianditu;

/** Listener of a service client's connection. */
public interface RouteListener {
}
