/*
 * A ScrollView that gives a gesture to an interactive RouteMapView when the gesture starts over
 * that map's osm view. On ACTION_DOWN, dispatchTouchEvent hit-tests the view tree in screen
 * coordinates and records the result in touchState and touchedMapView. While a map touch is
 * active, the intercept, touch, disallow-intercept and computeScroll overrides stop this view from
 * scrolling or taking the events. The state is cleared at UP or CANCEL and on detach.
 */
package com.example.relay_apk.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import app.recap.StateFlags;

public final class RecordMapScrollView extends ScrollView {
    public final StateFlags touchState = new StateFlags();
    public boolean cancelSent;
    public RouteMapView touchedMapView;

    public RecordMapScrollView(Context context, AttributeSet attrs) { super(context, attrs, 0); }

    /**
     * Children are searched last to first, so the topmost drawn child wins. A map that is paused,
     * in share, thumbnail or preview mode, or has touch disabled, returns null without searching
     * its own children.
     */
    public static RouteMapView findMapViewAt(View view, float rawX, float rawY) {
        if (!view.isShown()) return null;
        if (view instanceof RouteMapView) {
            RouteMapView map = (RouteMapView) view;
            if (map.paused || map.shareMode || map.thumbnailMode || map.recordPreviewMode
                    || !map.touchEnabled || !map.isEnabled() || !map.isShown()) return null;
            View osm = map.osmMapView;
            if (osm == null || !osm.isEnabled() || !osm.isShown()) return null;
            Rect r = new Rect();
            return osm.getGlobalVisibleRect(r) && rawX >= r.left && rawX < r.right && rawY >= r.top && rawY < r.bottom ? map : null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = g.getChildCount() - 1; i >= 0; i--) { RouteMapView m = findMapViewAt(g.getChildAt(i), rawX, rawY); if (m != null) return m; }
        }
        return null;
    }

    @Override public final boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            cancelSent = false;
            int[] p = new int[2];
            getLocationOnScreen(p);
            // Local event coordinates plus this view's screen position give the raw point for the
            // hit test.
            boolean over = (touchedMapView = findMapViewAt(this, p[0] + ev.getX(), p[1] + ev.getY())) != null;
            if (action == MotionEvent.ACTION_DOWN) touchState.mapTouchActive = touchState.forwardToChildren = over;
            if (touchState.mapTouchActive) {
                // The DOWN event and then a recycled CANCEL copy are fed to this ScrollView's own
                // handlers, so its drag tracking opens and closes without starting a scroll.
                super.onTouchEvent(ev);
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                try { super.onTouchEvent(cancel); super.onInterceptTouchEvent(cancel); }
                finally { cancel.recycle(); }
            }
        }
        // Asks the ancestors not to intercept for as long as the map owns the gesture.
        if (touchState.mapTouchActive) super.requestDisallowInterceptTouchEvent(true);
        try {
            if (!touchState.mapTouchActive || touchState.forwardToChildren) return super.dispatchTouchEvent(ev);
            // When a map touch is active but children are not being forwarded to, they get one
            // synthetic cancel, and the rest of the gesture is consumed here.
            if (!cancelSent) { cancelSent = true; MotionEvent cancel = MotionEvent.obtain(ev); cancel.setAction(MotionEvent.ACTION_CANCEL); try { super.dispatchTouchEvent(cancel); } finally { cancel.recycle(); } }
            return true;
        } finally {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) { touchState.mapTouchActive = false; touchState.forwardToChildren = false; }
            // Runs after every event that leaves no active map touch, so interception is allowed
            // again once the gesture ends.
            if (!touchState.mapTouchActive) { touchedMapView = null; cancelSent = false; super.requestDisallowInterceptTouchEvent(false); }
        }
    }
    @Override public final boolean onInterceptTouchEvent(MotionEvent ev) { return !touchState.mapTouchActive && super.onInterceptTouchEvent(ev); }
    @Override public final boolean onTouchEvent(MotionEvent ev) { return touchState.mapTouchActive || super.onTouchEvent(ev); }
    /**
     * A child cannot turn interception back on while a map touch is active.
     */
    @Override public final void requestDisallowInterceptTouchEvent(boolean disallow) { super.requestDisallowInterceptTouchEvent(disallow || touchState.mapTouchActive); }
    /**
     * Ongoing scroll or fling animation pauses while the map is being touched.
     */
    @Override public final void computeScroll() { if (!touchState.mapTouchActive) super.computeScroll(); }
    /**
     * Clears state on detach so that a gesture cut short cannot leave scrolling blocked.
     */
    @Override public final void onDetachedFromWindow() { touchState.mapTouchActive = touchState.forwardToChildren = false; touchedMapView = null; cancelSent = false; super.requestDisallowInterceptTouchEvent(false); super.onDetachedFromWindow(); }
}
