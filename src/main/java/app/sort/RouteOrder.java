package app.sort;

import app.session.TrainingLap;

import java.util.Comparator;
import java.util.Locale;

/** Orders the public routes of the route tab (kind 3): shortest first, then by name. */
public final class RouteOrder implements Comparator<Object> {
    public final int kind;

    public RouteOrder(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object first, Object second) {
        TrainingLap a = (TrainingLap) first;
        TrainingLap b = (TrainingLap) second;
        int byDistance = Double.compare(a.distance, b.distance);
        return byDistance != 0 ? byDistance
                : a.label.toLowerCase(Locale.ROOT).compareTo(b.label.toLowerCase(Locale.ROOT));
    }
}
