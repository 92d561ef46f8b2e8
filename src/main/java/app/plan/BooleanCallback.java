package app.plan;

/** Callback receiving a boolean result. */
public interface BooleanCallback {
    /**
     * Single abstract method, so a lambda can implement it.
     */
    void onResult(boolean success);
}
