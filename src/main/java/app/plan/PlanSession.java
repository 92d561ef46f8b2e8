/*
 * Immutable snapshot of one plan session. It holds identity, revision, date, descriptive text,
 * optional settings targets and an ordered list of stages. Other plan classes read its fields
 * directly, and hasStages gates stage-based logic on the format version.
 */
package app.plan;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PlanSession {
    public final int version;
    public final String sessionKey;
    public final String planId;
    public final long revision;
    public final LocalDate planDate;
    public final String status;
    public final String kind;
    public final String rationale;
    public final String source;
    public final String summary;
    public final String notes;
    public final String description;
    public final PlanSource settings;
    public final List<PlanStage> stages;
    /** The plan session id under the names the plan screens read it by. */
    public final String id;
    public final String sessionId;

    public PlanSession(int version, String sessionKey, String planId, long revision,
                LocalDate planDate, String status, String kind, String summary,
                String description, String notes, PlanSource settings,
                String rationale, String source,
                List<PlanStage> stages) {
        this.version = version;
        this.sessionKey = sessionKey;
        this.planId = planId;
        this.id = planId;
        this.sessionId = planId;
        this.revision = revision;
        this.planDate = planDate;
        this.status = status;
        this.kind = kind;
        this.summary = summary;
        this.description = description;
        this.notes = notes;
        this.settings = settings;
        this.rationale = rationale;
        this.source = source;
        // Copying before wrapping keeps later changes to the caller's list from showing through. A
        // null stages argument throws NullPointerException here.
        this.stages = Collections.unmodifiableList(new ArrayList<>(stages));
    }

    /**
     * Only version 2 sessions count their stages. Any other version reports no stages even with a
     * non-empty list, which makes fromSession skip stage targets and isEligible reject the
     * session.
     */
    public boolean hasStages() {
        return version == 2 && !stages.isEmpty();
    }

}
