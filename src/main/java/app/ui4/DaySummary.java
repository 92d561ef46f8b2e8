/*
 * Summarizes one day's sessions: a read-only copy of the list, the sum of each non-null weightKg
 * divided by 1000, and whether any label is a running type.
 */
package app.ui4;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.workout.ActivityTypes;

public final class DaySummary {
    public final List sessions;
    public final double totalKm;
    public final boolean hasPlanned;

    public DaySummary(List input) {
        sessions = Collections.unmodifiableList(new ArrayList(input));
        double totalDistance = 0.0;
        boolean plannedRun = false;

        for (RouteRecord session : (List<RouteRecord>) input) {
            Double distanceMeters = session.weightKg;
            if (distanceMeters != null) {
                totalDistance += distanceMeters / 1000.0;
            }
            // The non-short-circuit | still checks every label. An empty list leaves totalKm at 0
            // and hasPlanned false.
            plannedRun = plannedRun | ActivityTypes.isRunningType(session.label);
        }

        totalKm = totalDistance;
        hasPlanned = plannedRun;
    }
}
