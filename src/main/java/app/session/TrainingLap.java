/*
 * Immutable lap record with a distance, a duration in seconds, sample strings and route points.
 */
package app.session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TrainingLap {
    public final long recordId; public final String label, kind, note;
    public final double distance; public final int seconds;
    public final List<String> samples; public final List<PublicRoutePoint> laps;
    /**
     * Both lists are copied into unmodifiable lists, so null lists throw; recordId is the key
     * RouteDetail indexes laps by, where a duplicate id hides the earlier lap.
     */
    public TrainingLap(long recordId, String label, String kind, String note, double distance, int seconds,
                ArrayList<String> samples, ArrayList<PublicRoutePoint> laps) {
        this.recordId=recordId; this.label=label; this.kind=kind; this.note=note; this.distance=distance; this.seconds=seconds;
        this.samples=Collections.unmodifiableList(new ArrayList<>(samples));
        this.laps=Collections.unmodifiableList(new ArrayList<>(laps));
    }
}
