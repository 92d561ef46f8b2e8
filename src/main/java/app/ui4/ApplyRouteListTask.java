/*
 * Applies the result of a background load of local routes to a DiscoveryFragment, and drops the
 * result if the fragment has since started another load or switched owner or sport. When the
 * result is current, it replaces the fragment's route summaries and waypoints, trims the checked
 * keys to tracks that still exist, hands the drawable routes to the map, and may fit the map to
 * all their points. Outside public mode it then re-renders the list and reconciles the preview
 * with the stored selection for the current sport.
 */
package app.ui4;

import app.route.LocalRoute;
import app.route.Route;
import app.route.RoutePoint;
import app.route.RouteSummary;
import app.route.RouteUtils;
import app.session.RouteDetail;
import com.example.relay_apk.ui.widget.RouteMapView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

public final class ApplyRouteListTask implements Runnable {
    public final DiscoveryFragment fragment;
    /**
     * Compared with the fragment's localLoadToken; a mismatch means a newer load has started, so
     * this result is stale.
     */
    public final long loadToken;
    public final String ownerId;
    public final String sportType;
    /**
     * Summaries copied into the fragment's localRoutes list; these, not the localRoutes field
     * below, decide which route ids count as present.
     */
    public final ArrayList summaries;
    public final HashMap waypoints;
    public final int historyCount;
    public final HashMap tracks;
    /**
     * Routes with points, given to the map view and walked for bounds.
     */
    public final ArrayList localRoutes;

    public ApplyRouteListTask(DiscoveryFragment fragment, long loadToken, String ownerId, String sportType, ArrayList summaries, HashMap waypoints, int historyCount, HashMap tracks, ArrayList localRoutes) {
        this.fragment = fragment;
        this.loadToken = loadToken;
        this.ownerId = ownerId;
        this.sportType = sportType;
        this.summaries = summaries;
        this.waypoints = waypoints;
        this.historyCount = historyCount;
        this.tracks = tracks;
        this.localRoutes = localRoutes;
    }

    @Override
    public final void run() {
        DiscoveryFragment discoveryFragment = this.fragment;
        long currentToken = discoveryFragment.localLoadToken;
        // All three checks must pass, or nothing in the fragment changes.
        if (this.loadToken == currentToken && Objects.equals(this.ownerId, discoveryFragment.ownerId) && Objects.equals(this.sportType, discoveryFragment.sportType)) {
            ArrayList arrayList = discoveryFragment.localRoutes;
            // Clearing and refilling keeps the fragment's existing list instance, so any reference
            // to that list sees the new contents.
            arrayList.clear();
            arrayList.addAll(this.summaries);
            discoveryFragment.localLoaded = true;
            HashMap hashMap = discoveryFragment.localWaypoints;
            hashMap.clear();
            hashMap.putAll(this.waypoints);
            discoveryFragment.unclassifiedCount = this.historyCount;
            Set set = discoveryFragment.checkedKeys;
            HashMap trackMap = this.tracks;
            // Checked keys whose track is missing from this result are dropped; for example,
            // checked {a, b} with tracks {a, c} leaves {a}.
            set.retainAll(trackMap.keySet());
            discoveryFragment.mapView.setLocalRoutes(this.localRoutes);
            RouteMapView routeMapView = discoveryFragment.mapView;
            ArrayList routeList = this.localRoutes;
            RouteDetail hotspots;
            // Bounds are fitted only when the map is not auto-fitting, there is at least one
            // route, and either the fragment is not in public mode or it has no catalog with
            // segments, so a non-empty public catalog leaves the view unchanged.
            if (!routeMapView.autoFit && !routeList.isEmpty() && (!discoveryFragment.publicMode || (hotspots = discoveryFragment.catalog) == null || hotspots.segments.isEmpty())) {
                ArrayList coordinates = new ArrayList();
                Iterator it = routeList.iterator();
                while (it.hasNext()) {
                    Iterator pointIt = ((LocalRoute) it.next()).points.iterator();
                    while (pointIt.hasNext()) {
                        RoutePoint routePoint = (RoutePoint) pointIt.next();
                        // Each point becomes a triple of latitude, longitude and segment index,
                        // the form that boundsOf receives.
                        coordinates.add(new double[]{routePoint.latitude, routePoint.longitude, routePoint.segmentIndex});
                    }
                }
                discoveryFragment.fitBounds(DiscoveryFragment.boundsOf(coordinates), true);
            }
            if (!discoveryFragment.publicMode) {
                discoveryFragment.renderLocalRoutes();
                // With keepPreview set, the preview id survives only if some summary still has it;
                // otherwise it is nulled, and the selection logic below is skipped.
                if (discoveryFragment.keepPreview) {
                    Iterator summaryIt = arrayList.iterator();
                    while (summaryIt.hasNext()) {
                        if (((RouteSummary) summaryIt.next()).id.equals(discoveryFragment.previewRouteId)) {
                            return;
                        }
                    }
                    discoveryFragment.previewRouteId = null;
                    return;
                }
                // id is set to the stored selection for this sport only when a summary with that
                // id is present; otherwise it stays null.
                String selectedRoute = RouteUtils.getSelectedRoute(discoveryFragment.O(), discoveryFragment.sportType);
                Iterator summaryIt = arrayList.iterator();
                String id = null;
                while (true) {
                    if (!summaryIt.hasNext()) {
                        break;
                    }
                    RouteSummary next = (RouteSummary) summaryIt.next();
                    if (next.id.equals(selectedRoute)) {
                        id = next.id;
                        break;
                    }
                }
                // If the same route is already being previewed and its track was reloaded, the new
                // track is swapped in. A different present selection starts a fresh preview. With
                // no present selection, the preview is cleared unless an active preview's id still
                // has a track.
                if (id != null && id.equals(discoveryFragment.previewRouteId) && discoveryFragment.previewActive && trackMap.containsKey(id)) {
                    discoveryFragment.previewTrack = (Route) trackMap.get(id);
                    discoveryFragment.updateRouteBar();
                } else if (id != null) {
                    discoveryFragment.previewLocalRoute(id, false);
                } else if (!discoveryFragment.previewActive || !trackMap.containsKey(discoveryFragment.previewRouteId)) {
                    discoveryFragment.clearPreview();
                    discoveryFragment.updateEmptyText(null);
                }
            }
        }
    }
}
