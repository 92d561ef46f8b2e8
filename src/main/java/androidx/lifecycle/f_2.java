package androidx.lifecycle;

/** A lifecycle observer under its shrunk name: c is called when its owner is destroyed. */
public interface f_2 extends DefaultLifecycleObserver {
    void c(u_2 owner);

    @Override
    default void onDestroy(LifecycleOwner owner) {
        c(owner instanceof u_2 ? (u_2) owner : null);
    }
}
