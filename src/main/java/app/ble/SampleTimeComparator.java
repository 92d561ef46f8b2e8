/*
 * Comparator that orders heart samples by their epoch-second timestamps through compareNullable;
 * kind 0 expects WorkoutHeartSample items and any other kind expects HeartSample items.
 */
package app.ble;

import java.util.Comparator;

import app.di.StorageLocationUtils;

public final class SampleTimeComparator implements Comparator {
    public final int kind;

    public SampleTimeComparator(int kind) {
        this.kind = kind;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                // Elements of the wrong type make these casts throw ClassCastException, so each
                // kind must only sort lists of its matching class.
                WorkoutHeartSample o1 = (WorkoutHeartSample) obj;
                WorkoutHeartSample o2 = (WorkoutHeartSample) obj2;
                return StorageLocationUtils.compareNullable(o1.epochSeconds, o2.epochSeconds);
            default:
                HeartSample o12 = (HeartSample) obj;
                HeartSample o22 = (HeartSample) obj2;
                // Timestamps are boxed to Long for compareNullable; because they come from
                // primitives they are never null.
                return StorageLocationUtils.compareNullable(Long.valueOf(o12.epochSeconds), Long.valueOf(o22.epochSeconds));
        }
    }
}
