package app.recap;

import android.graphics.Bitmap;

import app.ui4.ConditionCheck;
import app.ui4.MainThreadTask;

import com.example.relay_apk.ui.widget.RouteMapView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

/** Renders one poster off the UI thread and hands the result to {@link RouteMapView} if the request is still current. */
public final class ThumbnailTask implements Runnable {
    public final RouteMapView mapView;
    public final ConditionCheck cancelToken;
    public final ArrayList points;
    public final int zoom;
    public final int tileCount;
    public final long requestId;

    /** Captures the render inputs, the cancel token and the request id. */
    public ThumbnailTask(RouteMapView mapView, ConditionCheck cancelToken,
            ArrayList points, int zoom, int tileCount, long requestId) {
        this.mapView = mapView;
        this.cancelToken = cancelToken;
        this.points = points;
        this.zoom = zoom;
        this.tileCount = tileCount;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        RouteMapView mapView = this.mapView;
        ConditionCheck cancelToken = this.cancelToken;
        ArrayList points = this.points;
        int zoom = this.zoom;
        int tileCount = this.tileCount;
        long requestId = this.requestId;
        // Read of the shared executor; the value is not used.
        ExecutorService executor = RouteMapView.backgroundExecutor;
        // Stays null when rendering throws, including OutOfMemoryError, so a failed render still
        // reaches the serial check.
        androidx.appcompat.app.u_2 result = null;
        try {
            // A cancelled token returns at once, and nothing is posted, not even a null result.
            if (cancelToken.getAsBoolean()) {
                return;
            }
            // The token is also passed in, so a long render can observe cancellation.
            result = mapView.renderPoster(points, zoom, tileCount, cancelToken);
        } catch (IOException | RuntimeException | OutOfMemoryError ignored) {
            // A failed render is delivered as a null result.
        }
        // A newer request has changed renderSerial. The stale bitmap is recycled because no one
        // else receives it, and nothing is posted.
        if (requestId != mapView.renderSerial) {
            if (result != null) ((Bitmap) result.c).recycle();
            return;
        }
        // Deliver the result, or null on failure, on the main thread.
        mapView.post(new MainThreadTask(mapView, requestId, result, 9));
    }
}
