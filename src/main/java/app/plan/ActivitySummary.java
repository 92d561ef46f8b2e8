/*
 * Immutable summary of one activity: the constructor keeps a subset of its arguments, wraps the
 * splits list and the tag set in read-only views, and copies four of the values into second fields
 * under other names. distanceLabel turns the stored status and distance into display text.
 */
package app.plan;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActivitySummary {
    public final JSONObject raw;
    public final List splits;
    public final Integer avgPace;
    public final Integer maxHeartRate;
    public final double distanceKm;
    public final int sessionCount;
    public final String status;
    public final Set tags;
    // The same values under the names the draft readers use.
    public final JSONObject intention;
    public final Set<String> requestedFields;
    public final Integer totalDurationSec;
    public final int plannedDays;

    /**
     * The constructor stores only raw, splits, avgPace, maxHeartRate, distanceKm, status,
     * sessionCount and tags. splits and tags must be non-null, because the unmodifiable wrappers
     * reject null. The views still show later changes that the caller makes to the original list
     * and set.
     */
    public ActivitySummary(String type, long distanceMeters, LocalDate date,
                           JSONArray details, JSONArray records,
                           JSONObject snapshot, JSONObject raw, ArrayList splits,
                           Integer avgPace, Integer maxHeartRate, double distanceKm,
                           String status, int sessionCount, HashSet tags) {
        this.raw = raw;
        this.splits = Collections.unmodifiableList(splits);
        this.avgPace = avgPace;
        this.maxHeartRate = maxHeartRate;
        this.distanceKm = distanceKm;
        this.status = status;
        this.sessionCount = sessionCount;
        this.tags = Collections.unmodifiableSet(tags);
        intention = raw;
        requestedFields = this.tags;
        totalDurationSec = avgPace;
        plannedDays = sessionCount;
    }

    public final String distanceLabel() {
        // A status of "unknown" returns a fixed label, whatever distanceKm holds.
        if ("unknown".equals(status)) return "总里程未知";
        // stripTrailingZeros turns 5.50 into 5.5 and 10.0 into 1E+1, which toPlainString prints as
        // 10.
        BigDecimal value = BigDecimal.valueOf(distanceKm)
                .stripTrailingZeros();
        // A zero value is reset to scale 0, so 0.0 prints as "0 km".
        if (value.signum() == 0) value = new BigDecimal(BigInteger.ZERO, 0);
        return value.toPlainString() + " km";
    }
}
