/*
 * Loads photo pins for a run route and hands the results to the UI thread. Argument order picks
 * the kind: route before requestId builds the loader, and requestId before route builds the reset
 * task. The loader lists photos from PhotoStore and keeps those from the route's activity session.
 * It then posts RoutePinsUpdate with the count and coordinates, or posts the reset task if listing
 * throws. The reset task clears the run screen's photo state only if the request is still current.
 */
package com.example.relay_apk.ui;

import android.widget.TextView;

import app.codec.PhotoInfo;
import app.codec.PhotoStore;
import app.workout.PhotoCaptureAnchor;

import com.example.relay_apk.R;
import com.example.relay_apk.ui.widget.RouteMapView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RouteLoadTask implements Runnable {
    public final int kind;
    public final RunActivity activity;
    public final int requestId;
    public final PhotoCaptureAnchor route;

    public RouteLoadTask(RunActivity activity, int requestId, PhotoCaptureAnchor route) {
        this.kind = 0;
        this.activity = activity;
        this.requestId = requestId;
        this.route = route;
    }

    public RouteLoadTask(RunActivity activity, PhotoCaptureAnchor route, int requestId) {
        this.kind = 1;
        this.activity = activity;
        this.route = route;
        this.requestId = requestId;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: {
                RunActivity self = activity;
                int req = requestId;
                PhotoCaptureAnchor r = route;
                // The request is stale if loadGeneration has moved past req or the activity is
                // finishing or destroyed, and then nothing is touched.
                if (self.loadGeneration != req || self.isFinishing() || self.isDestroyed()) return;
                if (!self.isActiveRunRecord(r)) return;
                TextView cadence = self.cadenceText2;
                if (cadence != null) {
                    // Resets the cadence text, the stop label and the photo pins together before
                    // the map's visibility is recalculated.
                    cadence.setText("—");
                    cadence.setContentDescription(self.getString(R.string.run_cadence_content));
                }
                TextView stopView = self.stopButton;
                if (stopView != null) stopView.setText(self.getString(R.string.run_stop));
                self.photoPinCoords = null;
                RouteMapView map = self.routeMapView;
                if (map != null) map.setPhotoPins(Collections.emptyList());
                self.updateRouteMapVisibility();
                return;
            }
            default: {
                RunActivity self = activity;
                PhotoCaptureAnchor r = route;
                int req = requestId;
                boolean flag = RunActivity.DEFAULT_FLAG;
                PhotoStore store;
                List<PhotoInfo> photos;
                ArrayList<double[]> pins = new ArrayList<>();
                int inSessionCount = 0;
                try {
                    store = new PhotoStore(self.getApplicationContext());
                    // Photos are looked up by the route's owner namespace, local run id and start
                    // time.
                    photos = store.listPhotos(r.getOwnerNamespace(), r.getLocalRunId(), r.getStartedAtEpochMs());
                } catch (Exception failure) {
                    self.runOnUiThread(new RouteLoadTask(self, req, r));
                    return;
                }
                for (PhotoInfo photo : photos) {
                    // Photos from other sessions are skipped, and the count includes photos
                    // without coordinates; for example, 3 in-session photos with one lacking GPS
                    // give a count of 3 and 2 pins.
                    if (!r.getActivitySessionId().equals(photo.activityKey)) continue;
                    inSessionCount++;
                    if (photo.latitude != null && photo.longitude != null) {
                        pins.add(new double[]{photo.latitude, photo.longitude});
                    }
                }
                // Results go back to the UI thread with req, so the receiver can drop a result
                // from an older load.
                self.runOnUiThread(new RoutePinsUpdate(self, req, r, inSessionCount, pins));
                return;
            }
        }
    }
}
