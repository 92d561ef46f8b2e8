package speedSmoothing;

/** Receives the id of a finished registration. */
public interface Completion {
    void complete(String id);
}
