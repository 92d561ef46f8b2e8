package androidx.lifecycle;

/**
 * An owner's lifecycle as the app's screens read it: c is the current state (kept up to date by
 * an observer), a adds and f removes an observer of the served Lifecycle.
 */
public final class StateRegistry {
    private final Lifecycle lifecycle;
    public Lifecycle.State c;

    public StateRegistry(LifecycleOwner owner) {
        this.lifecycle = owner.getLifecycle();
        this.c = lifecycle.getCurrentState();
        lifecycle.addObserver((LifecycleEventObserver) (source, event) -> c = event.getTargetState());
    }

    public void a(LifecycleObserver observer) {
        lifecycle.addObserver(observer);
    }

    public void f(LifecycleObserver observer) {
        lifecycle.removeObserver(observer);
    }
}
