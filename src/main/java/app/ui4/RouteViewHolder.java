/*
 * Holds the views of one route list row plus the per-row state used while its route geometry
 * loads: a bound id, a generation counter, a loading flag and a cancellable pending request.
 */
package app.ui4;

import android.widget.LinearLayout;
import android.widget.TextView;

import app.recap.RouteThumbnailView;
import app.session.Account;

import com.example.relay_apk.ui.SimplifiedRoute;

public final class RouteViewHolder extends androidx.recyclerview.widget.c0_2 {
    public final RouteThumbnailView map;
    public final TextView distanceView;
    public final TextView timeView;
    public final TextView dateView;
    public final TextView pointsView;
    public final TextView statusView;
    public RouteRecord expandPanel;
    public String distance;
    public String duration;
    public String title;
    public long boundId;
    public long generation;
    public boolean loading;
    public PendingRequest pendingCallback;
    public Account routeInfo;
    public boolean collapsed;

    public RouteViewHolder(LinearLayout layout, RouteThumbnailView map, TextView distanceView,
            TextView timeView, TextView dateView, TextView pointsView, TextView statusView) {
        super(layout);
        this.map = map;
        this.distanceView = distanceView;
        this.timeView = timeView;
        this.dateView = dateView;
        this.pointsView = pointsView;
        this.statusView = statusView;
    }

    public final void reset() {
        // Incrementing generation first makes it differ from any value captured before the reset;
        // the pending request is then cancelled, loading is cleared and the thumbnail shows the
        // empty route.
        generation++;
        if (pendingCallback != null) pendingCallback.cancel();
        pendingCallback = null;
        loading = false;
        map.setGeometry(SimplifiedRoute.EMPTY);
    }
}
