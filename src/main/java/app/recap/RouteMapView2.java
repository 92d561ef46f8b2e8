package app.recap;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import app.intercom.ConditionSupplier;

/** Map view that feeds touches to its own gesture detector while a supplied condition holds. */
public final class RouteMapView2 extends J4.l_2 {
    public final TileLoadListener overlayListener;
    public final ConditionSupplier condition;
    public final GestureDetector gestureDetector;
    public boolean interceptTouches;
    /** Result of the most recent super call in {@link #dispatchTouchEvent}. */
    public boolean touchConsumed;

    /** Binds the projection listener, interception check, and gestures to this instance. */
    public RouteMapView2(Context context, ConditionSupplier condition, TileLoadListener overlayListener) {
        super(context);
        this.condition = condition;
        this.overlayListener = overlayListener;
        gestureDetector = new GestureDetector(context, new MapGestureListener(this));
        // With long-press off, holding a finger still before dragging still reaches onScroll.
        gestureDetector.setIsLongpressEnabled(false);
    }

    @Override
    public final org.osmdroid.views.Projection getProjection() {
        // Routed through getProjection_2 so both lookups notify the listener.
        return getProjection_2();
    }

    @Override public final org.osmdroid.views.Projection getProjection_2() {
        org.osmdroid.views.Projection projection = super.getProjection_2();
        // Every projection lookup notifies the overlay listener, which may queue a tile refresh. A
        // null listener skips this.
        TileLoadListener listener = overlayListener; if (listener != null) listener.accept(this, projection); return projection;
    }

    @Override public final boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // The condition is sampled at DOWN and holds for the rest of the gesture.
        if (action == MotionEvent.ACTION_DOWN) interceptTouches = condition.getAsBoolean();
        try {
            boolean consumedByMap = super.dispatchTouchEvent(event);
            // Stored before the detector runs so onScroll can see whether the map consumed this
            // event.
            touchConsumed = consumedByMap;
            if (!interceptTouches) return consumedByMap;

            // Gesture logic runs in map space; transform only for this call and recycle our private copy.
            MotionEvent mapEvent = event;
            // An unrotated map passes the original event, so no copy is made.
            if (getMapOrientation() != 0f) {
                mapEvent = MotionEvent.obtain(event);
                mapEvent.transform(getProjection_2().getInvertedScaleRotateCanvasMatrix());
            }
            try { gestureDetector.onTouchEvent(mapEvent); } finally {
                if (mapEvent != event) mapEvent.recycle();
            }
            // While intercepting, the event always counts as handled, even if neither map nor
            // detector used it.
            return true;
        } finally {
            // Reset at UP or CANCEL, also when the dispatch throws.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) interceptTouches = false;
        }
    }

}
