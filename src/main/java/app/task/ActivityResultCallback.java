package app.task;

/**
 * Links a watch session controller to the watch session manager it reports through (kind 7): its
 * manager sends the session state messages to the watch.
 */
public final class ActivityResultCallback {
    public final int kind;
    public final Object manager;

    public ActivityResultCallback(int kind, Object manager) {
        this.kind = kind;
        this.manager = manager;
    }
}
