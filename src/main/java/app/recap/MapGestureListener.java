package app.recap;

import android.view.GestureDetector;
import android.view.MotionEvent;

/** Gesture callbacks that pan the owning map. */
public final class MapGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final RouteMapView2 owner;

    /** Binds gesture callbacks to one map. */
    public MapGestureListener(RouteMapView2 owner) {
        this.owner = owner;
    }

    @Override
    /** Accepts every down event so the rest of the gesture is delivered. */
    public final boolean onDown(MotionEvent event) { return true; }

    @Override
    /** Pans one-finger scrolls the map itself did not consume, unless the map is busy. */
    public final boolean onScroll(MotionEvent first, MotionEvent event, float distanceX, float distanceY) {
        RouteMapView2 owner = this.owner;
        // Declines when the map's own dispatch consumed the event, when more than one pointer is
        // down, or while owner.i reports true.
        if (owner.touchConsumed || event.getPointerCount() != 1 || owner.isAnimating()) return false;
        // Distances are truncated to whole pixels, so a 0.8px move scrolls nothing.
        owner.scrollBy((int) distanceX, (int) distanceY);
        return true;
    }
}
