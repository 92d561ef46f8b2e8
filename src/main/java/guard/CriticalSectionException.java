package guard;

/** The event store's guard could not be taken in time. */
public final class CriticalSectionException extends RuntimeException {
    public CriticalSectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
