package app.workout;

import java.time.Instant;

/**
 * One scheduled training session of the coach plan: its plan session id, title, time zone,
 * revisions and window. The fingerprint joins them all, so a rescheduled session is a new one.
 */
public class StepRecord {
    public final String id;
    public final String title;
    public final String timezone;
    public final long sessionRevision;
    public final long scheduleRevision;
    public final Instant startsAt;
    public final Instant endsAt;
    public final String fingerprint;
    public final String key;
    public final String label;

    public StepRecord(String id, String title, String timezone, long sessionRevision, long scheduleRevision,
                      Instant startsAt, Instant endsAt, String fingerprint) {
        this.id = id;
        this.title = title;
        this.timezone = timezone;
        this.sessionRevision = sessionRevision;
        this.scheduleRevision = scheduleRevision;
        this.startsAt = startsAt;
        this.endsAt = endsAt;
        this.fingerprint = fingerprint;
        this.key = id;
        this.label = title;
    }

    public Instant getStart() {
        return startsAt;
    }

    public Instant getEnd() {
        return endsAt;
    }
}
