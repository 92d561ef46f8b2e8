package app.workout;

import java.time.Instant;

/** A scheduled session as the appointment store keeps it. */
public final class Appointment extends StepRecord {
    public Appointment(String id, String title, String timezone, long sessionRevision, long scheduleRevision,
                       Instant start, Instant end, String fingerprint) {
        super(id, title, timezone, sessionRevision, scheduleRevision, start, end, fingerprint);
    }
}
