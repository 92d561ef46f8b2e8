/*
 * Turns consecutive track points into 500-metre splits. A step that crosses a boundary has its
 * time and heart rate shared out in proportion to distance. A new track or segment, a pause over
 * 20 s, or a zero-length or too-fast step closes the open split early. finishSplit keeps only
 * plausible splits and tracks the fastest one and the one with the highest heart rate;
 * buildSummary closes a trailing split of at least 200 m before returning both.
 */
package com.example.relay_apk.ui;

/**
 * 把有效 GPS 分段累积成 500 米分段配速样本。
 */
public final class KmSplitTracker {
    public double splitDistance;
    public double splitTime;
    public double heartRateSum;
    public double heartRateTime;
    public int heartRateCount;
    public int splitNumber = 1;
    public double totalDistance;
    /**
     * This is the fastest accepted split so far; bestHeartRateSplit keeps the split with the
     * highest average heart rate.
     */
    public SpeedPoint bestSplit;
    public SpeedPoint bestHeartRateSplit;

    public final void addSegment(GeoPoint2 prev, GeoPoint2 point) {
        if (prev == null || point == null || prev.trackId != point.trackId || prev.segmentId != point.segmentId
                || point.timeMillis <= prev.timeMillis) {
            if (splitDistance > 0) finishSplit();
            return;
        }
        long dt = point.timeMillis - prev.timeMillis;
        if (dt > 20_000) {
            if (splitDistance > 0) finishSplit();
            return;
        }
        double distance = distance(prev.latitude, prev.longitude, point.latitude, point.longitude);
        // A speed above 30 m/s, for example 400 m in 10 s, is rejected as a jump.
        if (!Double.isFinite(distance) || distance <= 0 || distance / (dt / 1000.0) > 30d) {
            if (splitDistance > 0) finishSplit();
            return;
        }
        double remaining = distance;
        // For example, with 450 m already in the split and a 120 m step over 24 s, 50 m and 10 s
        // close the split and 70 m and 14 s start the next one.
        while (remaining > 0.000001) {
            double need = 500 - splitDistance;
            double portion = Math.min(remaining, need);
            double fraction = portion / distance;
            splitDistance += portion;
            splitTime += dt * fraction;
            Integer heartRate = (Integer) point.heartRate;
            // Heart rate is weighted by time, so the average is a time-weighted mean.
            if (heartRate != null) {
                heartRateTime += dt * fraction;
                heartRateSum += heartRate * dt * fraction;
                heartRateCount++;
            }
            totalDistance += portion;
            remaining -= portion;
            if (splitDistance + 1e-6 >= 500) finishSplit();
        }
    }

    public final androidx.appcompat.app.u_2 buildSummary() {
        if (splitDistance >= 200) finishSplit();
        return new androidx.appcompat.app.u_2(13, bestSplit, bestHeartRateSplit, false);
    }

    public final void finishSplit() {
        // A split counts only with at least 200 m, at least 30 s, and a speed of 3 to 80 km/h; for
        // example, 500 m in 150 s gives 12 km/h.
        if (splitDistance >= 200 && splitTime >= 30_000) {
            double speedKph = splitDistance / (splitTime / 1000.0) * 3.6;
            if (Double.isFinite(speedKph) && speedKph >= 3 && speedKph <= 80) {
                // An average heart rate needs at least three samples that cover 20 s or more.
                Integer averageHeartRate = heartRateCount >= 3 && heartRateTime >= 20_000 ? (int) Math.round(heartRateSum / heartRateTime) : null;
                SpeedPoint point = new SpeedPoint(splitNumber, (totalDistance - splitDistance) / 1000.0,
                        totalDistance / 1000.0, speedKph, averageHeartRate);
                if (bestSplit == null || speedKph > bestSplit.speedKph) bestSplit = point;
                if (averageHeartRate != null && (bestHeartRateSplit == null || averageHeartRate > bestHeartRateSplit.heartRate)) {
                    bestHeartRateSplit = point;
                }
            }
        }
        // The counters reset and splitNumber advances even when a split is discarded, so the
        // numbers can skip.
        splitDistance = 0;
        splitTime = 0;
        heartRateSum = 0;
        heartRateTime = 0;
        heartRateCount = 0;
        splitNumber++;
    }

    private static double distance(double latA, double lonA, double latB, double lonB) {
        double deltaLatitude = Math.toRadians(latB - latA);
        double deltaLongitude = Math.toRadians(lonB - lonA);
        double h = Math.pow(Math.sin(deltaLatitude / 2), 2)
                + Math.cos(Math.toRadians(latA)) * Math.cos(Math.toRadians(latB))
                * Math.pow(Math.sin(deltaLongitude / 2), 2);
        // This is the haversine distance in metres with an Earth diameter of 12,742 km; h is
        // capped at 1 against rounding error.
        return 12742000 * Math.asin(Math.sqrt(Math.min(1, h)));
    }
}
