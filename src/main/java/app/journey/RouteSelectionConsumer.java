/*
 * Receives an item index chosen on a route map and asks the journey activity for a location sample
 * of the matching media item. The index is ignored unless the map is still the activity's current
 * route map and the activity is active, resumed and in a valid session. The index must also lie
 * within the point list captured at construction.
 */
package app.journey;

import com.example.relay_apk.journey.JourneyActivity;
import com.example.relay_apk.ui.widget.RouteMapView;

import java.util.ArrayList;
import java.util.function.Consumer;

// Handles an item index picked on the route map, if that map is still the active one.
public final class RouteSelectionConsumer implements Consumer<Integer> {
    public final JourneyActivity activity;
    public final RouteMapView mapView;
    public final ArrayList points;

    public RouteSelectionConsumer(JourneyActivity activity, RouteMapView mapView, ArrayList points) {
        this.activity = activity;
        this.mapView = mapView;
        this.points = points;
    }

    @Override
    public final void accept(Integer value) {
        JourneyActivity activity = this.activity;
        RouteMapView mapView = this.mapView;
        ArrayList points = this.points;
        Integer index = (Integer) value;
        // The identity check drops picks from a map that has since been replaced. With 3 points,
        // indexes 0 to 2 pass, while 3 or -1 are dropped.
        if (activity.routeMapView != mapView || !activity.active || !activity.resumed || !activity.isSessionValid()
                || index.intValue() < 0 || index.intValue() >= points.size()) {
            return;
        }
        activity.requestLocationSample((JourneyMediaItem) points.get(index));
    }
}
