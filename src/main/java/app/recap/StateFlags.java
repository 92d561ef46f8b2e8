package app.recap;

/**
 * Two independent mutable flags, both false until set.
 */
public final class StateFlags {
    public boolean primaryFlag;
    public boolean secondaryFlag;
}
