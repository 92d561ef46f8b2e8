/*
 * Receives platform location updates for one tracker request, drops stale or unusable fixes, and
 * hands each remaining fix, scored against the route, to the tracker.
 */
package app.route;

import android.location.Location;
import android.location.LocationListener;

public final class FixListener implements LocationListener {
        public final LocationTracker owner;
        public final long requestId;
        public final Route route;

        public FixListener(LocationTracker owner, long requestId, Route route) {
            this.owner = owner;
            this.requestId = requestId;
            this.route = route;
        }

        @Override
        public void onLocationChanged(Location fix) {
            // cancelRequest increments the tracker's requestId, so a listener left over from an
            // older request drops its fixes here.
            if (requestId != owner.requestId || owner.callback == null ||
                !LocationTracker.isUsableFix(route, fix)) return;
            // A copy of the fix is scored and delivered with an empty message.
            FixResult result = LocationTracker.evaluateFix(route, new Location(fix));
            owner.deliverResult(requestId, result, "");
        }
    }
