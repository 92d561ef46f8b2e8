/*
 * Mutable holder for one sensor reading; TelemetrySnapshot reads its source, power, cadence,
 * speed, pace, timestamps and extras map to build a checked snapshot.
 */
package app.workout;

import java.util.Map;

public final class RunSample {
    public String status;
    public String source;
    public double pace;
    public double heartRate;
    public double cadence;
    public double distanceKm;
    public double power;
    public double speedKmh;
    public String deviceAddress;
    public String profile;
    public Integer avgCount;
    public Integer maxCount;
    public boolean live;
    public long lastUpdateMs;
    public long createdMs;
    public Map extras;
    public String warning;
    public long observedAtMs;
    public long elapsedMs;
}
