package fallback;

/** The key of one extra value of a view-model factory. */
public interface PhotoTask {
}
