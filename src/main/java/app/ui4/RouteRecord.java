/*
 * Immutable value holder for one record, with nullable goal and weight fields for values that may
 * be absent.
 */
package app.ui4;

public final class RouteRecord {
    public final String name;
    public final long startTime;
    public final long endTime;
    public final String note;
    public final long steps;
    /**
     * Boxed so that null can mean no value was given.
     */
    public final Long goalMl;
    public final Double weightKg;
    public final String label;
    public final String unit;
    public final String operationKey;
    public RouteRecord(String name, long start, long end, String note, long steps, Long goalMl, Double weightKg, String label, String unit, String operationKey) {
        this.name = name;
        this.startTime = start;
        this.endTime = end;
        this.note = note;
        this.steps = steps;
        this.goalMl = goalMl;
        this.weightKg = weightKg;
        this.label = label;
        this.unit = unit;
        this.operationKey = operationKey;
    }

    /**
     * True only for a strictly positive start; zero and negative values give false.
     */
    public boolean hasPositiveStart() {
        return startTime > 0L;
    }

}
