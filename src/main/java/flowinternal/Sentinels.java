package flowinternal;

/** Marker values of the state holders: NULL stands for a null state. */
public final class Sentinels {
    public static final Object NULL = new Object();

    private Sentinels() { }
}
