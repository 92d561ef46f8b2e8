package callback;

/** The screen that asked for work; results are posted back to it. */
public final class HostCallback {
    public final Object target;

    public HostCallback(Object target) {
        this.target = target;
    }
}
