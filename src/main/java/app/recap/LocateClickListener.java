package app.recap;

import android.app.Activity;
import android.view.View;

import app.map.RecordSupport;

import com.example.relay_apk.ui.widget.RouteMapView;

import java.util.concurrent.ExecutorService;

/** Asks for consent or retries a failed poster render when tapped. */
public final class LocateClickListener implements View.OnClickListener {
    public final RouteMapView mapView;
    public final boolean enabled;

    /** Stores the map and whether the action is enabled. */
    public LocateClickListener(RouteMapView mapView, boolean enabled) {
        this.mapView = mapView;
        this.enabled = enabled;
    }

    @Override
    public final void onClick(View view) {
        // Read of the shared executor; the value is not used.
        ExecutorService executor = RouteMapView.backgroundExecutor;
        RouteMapView mapView = this.mapView;
        // Does nothing without poster keys or when disabled.
        if (!mapView.isPosterConfigCurrent() || !enabled) return;
        if (!RecordSupport.hasConsent(mapView.getContext())) {
            // Without consent, show the consent dialog first.
            Activity activity = mapView.findActivity();
            // Without an activity the tap is dropped silently.
            if (activity != null) RecordSupport.showConsentDialog(activity);
        } else if (mapView.posterLoadFailed) {
            // Failed-render retry branch.
            mapView.cancelPosterRender();
            mapView.startPosterRender();
            mapView.updatePosterStatus();
        }
    }
}
