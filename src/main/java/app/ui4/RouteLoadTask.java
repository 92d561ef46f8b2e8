/*
 * Loads one stored route for DiscoveryFragment in two steps that share this class. The mode 0
 * instance reads the route from RouteStore using a context, owner and sport, then posts a mode 1
 * instance carrying the Route through runOnUi, or posts a ViewUpdateTask on any exception. The
 * mode 1 instance applies the route as the preview only while the request is still the fragment's
 * selection, the fragment is not in public mode, and the sport matches both the fragment's and the
 * normalized current sport mode. With selectAfter set, it first stores the selection, and after
 * previewing it re-renders the list and updates the status.
 */
package app.ui4;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.ble.ViewUpdateTask;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.journey.TextJoiner;
import app.route.Route;
import app.route.RouteStore;
import app.route.RouteSummary;
import app.route.RouteUtils;
import app.route.SportType;
import app.workout.CoachHelpers;
import com.example.relay_apk.ui.widget.RouteMapView;

import java.util.Iterator;
import java.util.Objects;

public final class RouteLoadTask implements Runnable {
    /**
     * Set by the constructor: 0 reads from storage, and any other value applies a loaded route.
     */
    public final int mode;
    public final DiscoveryFragment fragment;
    public final long requestId;
    // Mode 0 holds the owner id here, mode 1 the sport type.
    public final String firstKey;
    public final boolean selectAfter;
    // Mode 0 holds the sport type here, mode 1 the owner id.
    public final String secondKey;
    public final String routeId;
    // The Context in mode 0, the loaded Route in mode 1.
    public final Object payload;

    /**
     * Builds the apply step; the sport comes before the owner in this parameter list, the reverse
     * of the other constructor.
     */
    public RouteLoadTask(DiscoveryFragment fragment, long requestId, String sportType, boolean selectAfter, String ownerId, String routeId, Route route) {
        this.mode = 1;
        this.fragment = fragment;
        this.requestId = requestId;
        this.firstKey = sportType;
        this.selectAfter = selectAfter;
        this.secondKey = ownerId;
        this.routeId = routeId;
        this.payload = route;
    }

    /**
     * Builds the read step, which carries the Context in payload.
     */
    public RouteLoadTask(DiscoveryFragment fragment, Context ctx, String ownerId, String sportType, String routeId, long requestId, boolean selectAfter) {
        this.mode = 0;
        this.fragment = fragment;
        this.payload = ctx;
        this.firstKey = ownerId;
        this.secondKey = sportType;
        this.routeId = routeId;
        this.requestId = requestId;
        this.selectAfter = selectAfter;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                Context ctx = (Context) this.payload;
                String ownerId = this.firstKey;
                String sportType = this.secondKey;
                String routeId = this.routeId;
                long requestId = this.requestId;
                boolean selectAfter = this.selectAfter;
                DiscoveryFragment discoveryFragment = this.fragment;
                try {
                    // Any exception from create or readRoute, not only an I/O failure, sends the
                    // failure task with the same request id.
                    Route route = RouteStore.create(ctx, ownerId, sportType).readRoute(routeId);
                    discoveryFragment.runOnUi(new RouteLoadTask(discoveryFragment, requestId, sportType, selectAfter, ownerId, routeId, route));
                } catch (Exception e) {
                    discoveryFragment.runOnUi(new ViewUpdateTask(discoveryFragment, requestId, 27));
                }
                return;
            }
            default: {
                DiscoveryFragment discoveryFragment = this.fragment;
                long requestId = this.requestId;
                String sportType = this.firstKey;
                boolean selectAfter = this.selectAfter;
                String ownerId = this.secondKey;
                String routeId = this.routeId;
                Route route = (Route) this.payload;
                // A newer selection changes selectionToken, so an older result is dropped
                // silently.
                if (requestId == discoveryFragment.selectionToken && !discoveryFragment.publicMode && Objects.equals(sportType, discoveryFragment.sportType) && Objects.equals(sportType, SportType.normalizeSport(CoachHelpers.getCurrentSportMode(discoveryFragment.O())))) {
                    // When selectAfter is true, a failed setSelectedRoute sets an error message
                    // and leaves the preview unchanged; when it is false, the stored selection is
                    // not touched.
                    if (!selectAfter || RouteUtils.setSelectedRoute(discoveryFragment.O(), ownerId, discoveryFragment.sportType, routeId)) {
                        discoveryFragment.previewTrack = route;
                        discoveryFragment.previewRouteId = routeId;
                        discoveryFragment.keepPreview = false;
                        discoveryFragment.locating = false;
                        discoveryFragment.updateLocationText();
                        RouteMapView routeMapView = discoveryFragment.mapView;
                        // Before the track is set, auto-fit is on when selectAfter is true or when
                        // it was off; for example, autoFit off with selectAfter false turns it on.
                        // It is switched off again right after setRouteTrack.
                        routeMapView.setAutoFit(selectAfter || !routeMapView.autoFit);
                        discoveryFragment.mapView.setRouteTrack(route);
                        discoveryFragment.mapView.setAutoFit(false);
                        discoveryFragment.previewActive = true;
                        discoveryFragment.updateRouteBar();
                        View view = discoveryFragment.mapHintText;
                        if (view != null) {
                            // 8 is View.GONE, so the hint is hidden once a route is previewed.
                            view.setVisibility(8);
                        }
                        // The first summary with the same id sets the empty text; if none matches,
                        // the empty text is left as it was.
                        Iterator it = discoveryFragment.localRoutes.iterator();
                        while (it.hasNext()) {
                            RouteSummary routeSummary = (RouteSummary) it.next();
                            if (routeSummary.id.equals(routeId)) {
                                discoveryFragment.updateEmptyText(routeSummary);
                                break;
                            }
                        }
                        if (selectAfter) {
                            discoveryFragment.renderLocalRoutes();
                            TextView textView = discoveryFragment.statusText;
                            TextJoiner.bindSelection(new StringBuilder().append(LanguageStrings.localize(LanguageText.app, "\u5df2\u9009 \u00b7 ")), route.name, textView);
                            discoveryFragment.sheetBehavior.setState(4);
                        }
                        return;
                    }
                    discoveryFragment.statusText.setText(LanguageStrings.localize(LanguageText.app, "\u65e0\u6cd5\u4fdd\u5b58\u8def\u7ebf\u9009\u62e9\uff0c\u8bf7\u91cd\u8bd5"));
                }
                return;
            }
        }
    }
}
