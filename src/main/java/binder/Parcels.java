package binder;

/** Parcel helpers of the binder proxies; MARKER is the class loader that parcelled values are read with. */
public final class Parcels {
    public static final ClassLoader MARKER = Parcels.class.getClassLoader();

    private Parcels() { }
}
