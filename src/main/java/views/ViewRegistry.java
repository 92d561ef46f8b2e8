package views;

import java.util.WeakHashMap;

/** The weak map of views that the view helpers keep per view (read when insets are set). */
public final class ViewRegistry {
    @SuppressWarnings("rawtypes")
    public static final WeakHashMap views = new WeakHashMap();
    @SuppressWarnings("rawtypes")
    public static final WeakHashMap entries = views;

    private ViewRegistry() {
    }
}
