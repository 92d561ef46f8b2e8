/*
 * Applies a finished saved-run load to SaveRunActivity. It first confirms the result still belongs
 * to the current load. It then writes a summary of the route-point and photo counts and enables
 * the button only when there are route points. It passes the photos to the route map as pins and
 * decides whether the map stays visible.
 */
package com.example.relay_apk.ui;

import android.view.View;
import android.widget.TextView;

import com.example.relay_apk.R;
import com.example.relay_apk.db.RunEntity;
import com.example.relay_apk.ui.widget.RouteMapView;

import java.util.ArrayList;
import java.util.List;

public final class SaveRunUpdater implements Runnable {
    public final SaveRunActivity activity;

    public final int token;

    public final RunEntity run;

    public final TextView summary;

    public final List points;

    public final ArrayList photos;

    public final View button;

    public SaveRunUpdater(SaveRunActivity activity, int token, RunEntity run, TextView summary, List points, ArrayList photos, View button) {
        this.activity = activity;
        this.token = token;
        this.run = run;
        this.summary = summary;
        this.points = points;
        this.photos = photos;
        this.button = button;
    }

    @Override
    public final void run() {
        SaveRunActivity activity = this.activity;

        int token = this.token;
        // Skip stale results from an earlier load or a different run.
        if (token != activity.loadGeneration || !activity.isSessionActive() || activity.run != run) {
            return;
        }
        List routePoints = points;
        // The summary joins the point count, a string resource, the photo count and a second
        // resource. For example, 120 points and 3 photos give "120", the first text, "3", then the
        // second text.
        summary.setText(routePoints.size() + activity.getString(2131823950) + photos.size() + activity.getString(2131824141));
        button.setEnabled(!routePoints.isEmpty());

        RouteMapView map = (RouteMapView) activity.findViewById(R.id.saved_run_route_map);
        if (map != null) {
            map.setPhotoPins(photos);
            // With photos the map is always shown. Without photos it is hidden only when the
            // activity has fewer than two location points and the run source is not "stationary".
            // In every other case its visibility is left as it was.
            if (!photos.isEmpty()) {
                map.setVisibility(View.VISIBLE);
            } else {
                List locationPoints = activity.locationPoints;
                boolean hasRoute = locationPoints != null && locationPoints.size() >= 2;
                // Calling equals on the constant means a null source does not throw; a null source
                // counts as not stationary.
                if (!hasRoute && !"stationary".equals(run.getSource())) {
                    map.setVisibility(View.GONE);
                }
            }
        }
    }
}
