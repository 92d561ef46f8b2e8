package future;

/** Completes a future: with a value, or with the failure. */
public interface FutureResolver {
    void set(Object value);

    void setException(Throwable failure);
}
