package futures;

/** The value of a future that completed with an exception. */
public final class FailureValue {
    public final Throwable exception;

    public FailureValue(Throwable exception) {
        this.exception = exception;
    }
}
