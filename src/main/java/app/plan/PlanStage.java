/*
 * Immutable stage record: the constructor copies its twelve arguments into final fields in the
 * order given and does no validation.
 */
package app.plan;

/** One executable stage of a version 2 plan session. */
public final class PlanStage {
    public final String id;
    /**
     * The position is a primitive int, so it is always present, unlike the nullable targets below.
     */
    public final int index;
    public final String type;
    public final String title;
    /**
     * Targets are boxed Integers, so null marks an absent bound; the duration is named durationS
     * here, not durationSec as in PlanSource.
     */
    public final Integer durationS;
    public final Integer distanceM;
    public final Integer paceMin;
    public final Integer paceMax;
    public final Integer heartZoneMin;
    public final Integer heartZoneMax;
    public final Integer cadenceMin;
    public final Integer cadenceMax;

    public PlanStage(String id, int index, String type, String title, Integer durationS,
                     Integer distanceM, Integer paceMin, Integer paceMax, Integer heartZoneMin,
                     Integer heartZoneMax, Integer cadenceMin, Integer cadenceMax) {
        this.id = id;
        this.index = index;
        this.type = type;
        this.title = title;
        this.durationS = durationS;
        this.distanceM = distanceM;
        this.paceMin = paceMin;
        this.paceMax = paceMax;
        this.heartZoneMin = heartZoneMin;
        this.heartZoneMax = heartZoneMax;
        this.cadenceMin = cadenceMin;
        this.cadenceMax = cadenceMax;
    }
}
