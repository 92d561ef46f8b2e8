package app.view;

import java.util.WeakHashMap;

/** Per-view state kept by the view helpers, keyed weakly by view. */
public final class ViewSupport {
    private ViewSupport() {
    }

    public static final WeakHashMap<Object, Object> viewMap = new WeakHashMap<>();
}
