package app.tasks;

import android.content.Context;

import app.route.LocalRoute;
import app.route.Route;
import app.route.RouteStore;
import app.route.RouteSummary;
import app.ui4.ApplyRouteListTask;
import app.ui4.DiscoveryFragment;
import app.ui4.TaggedRunnable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Worker step of the route tab (kind 24): reads the owner's local routes of the sport with their
 * tracks, thinned previews and the count of routes still without a sport, and hands them to the
 * fragment through ApplyRouteListTask, tagged with the load token. A failure is shown in the
 * fragment's status line.
 */
public final class ActionCallback2 implements Runnable {
    public final DiscoveryFragment fragment;
    public final Context context;
    public final String ownerId;
    public final String sportType;
    public final long token;
    public final int kind;

    public ActionCallback2(DiscoveryFragment fragment, Context context, String ownerId, String sportType, long token, int kind) {
        this.fragment = fragment;
        this.context = context;
        this.ownerId = ownerId;
        this.sportType = sportType;
        this.token = token;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            RouteStore store = RouteStore.create(context, ownerId, sportType);
            ArrayList<RouteSummary> summaries = store.listRoutes(false);
            int unclaimed = RouteStore.create(context, ownerId, null).listRoutes(true).size();
            HashMap<String, List<double[]>> waypoints = new HashMap<>();
            HashMap<String, Route> tracks = new HashMap<>();
            ArrayList<LocalRoute> localRoutes = new ArrayList<>();
            for (RouteSummary summary : summaries) {
                Route route = store.readRoute(summary.id);
                tracks.put(summary.id, route);
                waypoints.put(summary.id, DiscoveryFragment.thinTrackPoints(route));
                localRoutes.add(new LocalRoute(summary.id, route));
            }
            fragment.runOnUi(new ApplyRouteListTask(fragment, token, ownerId, sportType, summaries, waypoints,
                    unclaimed, tracks, localRoutes));
        } catch (Exception e) {
            fragment.runOnUi(new TaggedRunnable(fragment, 12, e));
        }
    }
}
