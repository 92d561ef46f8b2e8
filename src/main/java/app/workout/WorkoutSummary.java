/*
 * Holds one finished workout's totals and turns them into a StageResult, deriving an average pace
 * and an average value along the way.
 */
package app.workout;

import app.upload.StageResult;

/** Summary of one finished workout and its conversion to a stage result. */
public final class WorkoutSummary {
    public final String type;
    public final String title;
    public final long durationSec;
    public final double distanceM;
    public final long totalValue;
    public final int divisor;

    public WorkoutSummary(String type, String title, long durationSec, double distanceM,
            long totalValue, int divisor) {
        this.type = type; this.title = title; this.durationSec = durationSec;
        this.distanceM = distanceM; this.totalValue = totalValue; this.divisor = divisor;
    }

    public StageResult toRecord() {
        Integer pace = null;
        if (distanceM > 0 && durationSec > 0) {
            // Example: 1800 s over 5000 m gives 1800 * 1000 / 5000 = 360. A result outside 60 to
            // 7200, or a zero distance or duration, leaves pace null.
            long seconds = Math.round(durationSec * 1000.0 / distanceM);
            if (seconds >= 60L && seconds <= 7200L) {
                pace = (int) seconds; // average seconds per kilometer
            }
        }
        return StageResult.create(type, title, (int) durationSec,
                (int) Math.round(distanceM), pace,
                divisor == 0 ? null : (int) Math.round((double) totalValue / divisor));
    }
}
