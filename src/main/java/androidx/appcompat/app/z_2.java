package androidx.appcompat.app;

/**
 * The automatic day/night mode of AppCompat under its shrunk name: MultiReceiver kind 2 calls h()
 * when the time or the power-save state changes, so the mode is worked out again.
 */
public abstract class z_2 {
    public abstract void h();
}
