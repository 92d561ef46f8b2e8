package tianditu;

/** Connection callbacks of a service client. */
public interface ClientCallbacks {
}
