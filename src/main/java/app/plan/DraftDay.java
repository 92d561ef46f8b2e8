package app.plan;

import java.util.List;

/** One day of an automatic weekly draft: rest or training, its exact seconds and metres, and its stages. */
public final class DraftDay {
    public final boolean rest;
    public final Integer durationSec;
    public final Integer distanceM;
    public final List<SessionLink> stages;

    public DraftDay(boolean rest, Integer durationSec, Integer distanceM, List<SessionLink> stages) {
        this.rest = rest;
        this.durationSec = durationSec;
        this.distanceM = distanceM;
        this.stages = stages;
    }
}
