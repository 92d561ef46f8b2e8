/*
 * Immutable holder of eight optional target bounds; the constructor stores each argument as given,
 * without checking that a minimum is at most its maximum.
 */
package app.plan;

/** Targets of a plan session or stage; each bound is null when absent. */
public final class PlanSource {
    public final Integer durationSec;
    public final Integer distanceM;
    /**
     * Pace, heart zone and cadence bounds come in min and max pairs, and either side of a pair may
     * be null on its own.
     */
    public final Integer paceMin;
    public final Integer paceMax;
    public final Integer heartZoneMin;
    public final Integer heartZoneMax;
    public final Integer cadenceMin;
    public final Integer cadenceMax;

    public PlanSource(Integer durationSec, Integer distanceM, Integer paceMin, Integer paceMax,
                      Integer heartZoneMin, Integer heartZoneMax, Integer cadenceMin, Integer cadenceMax) {
        this.durationSec = durationSec;
        this.distanceM = distanceM;
        this.paceMin = paceMin;
        this.paceMax = paceMax;
        this.heartZoneMin = heartZoneMin;
        this.heartZoneMax = heartZoneMax;
        this.cadenceMin = cadenceMin;
        this.cadenceMax = cadenceMax;
    }
}
