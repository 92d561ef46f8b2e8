package androidx.lifecycle;

/** A lifecycle owner under its shrunk name; g() gives its lifecycle as the screens read it. */
public interface u_2 extends LifecycleOwner {
    StateRegistry g();
}
