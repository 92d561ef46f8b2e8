package overlay;

import android.graphics.Canvas;
import android.view.MotionEvent;

import app.recap.RouteMapView2;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/** A map layer of the app's route map: draws on it and may take single taps. */
public abstract class MapOverlay extends Overlay {
    public abstract void draw(Canvas canvas, J4.l_2 mapView);

    public abstract boolean onSingleTap(MotionEvent event, RouteMapView2 mapView);

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (!shadow) draw(canvas, (J4.l_2) mapView);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        return onSingleTap(event, (RouteMapView2) mapView);
    }
}
