/*
 * Describes one scheduled workout entry and derives three things from its optional timed detail: a
 * display time range, a cache key and a confirmed-plan check. All three treat a null detail as no
 * booking, and the detail's extra is read as a zone id.
 */
package app.plan;

import java.time.LocalDate;

import work.scheduler.TimedCallback;

public final class WorkoutSlot {
    public final String key;
    public final long sequence;
    public final LocalDate day;
    public final String status;
    public final String kind;
    public final String label;
    public final String note;
    public final Integer position;
    public final TimedCallback detail;
    /** The booked time in the schedule's zone, e.g. "06:30–07:15"; empty without a schedule. */
    public final String timeLabel;

    public WorkoutSlot(String key, long sequence, LocalDate day, String status, String kind,
            String label, String note, Integer position, TimedCallback detail) {
        this.key = key;
        this.sequence = sequence;
        this.day = day;
        this.status = status;
        this.kind = kind;
        this.label = label;
        this.note = note;
        this.position = position;
        this.detail = detail;
        // ZoneId.of throws for text that is not a valid zone id, so a bad detail fails the whole
        // construction.
        java.time.format.DateTimeFormatter hm = detail == null ? null
                : java.time.format.DateTimeFormatter.ofPattern("HH:mm").withZone(java.time.ZoneId.of((String) detail.getExtra()));
        // Host and payload are cast to Instant and formatted in that zone, joined by an en dash.
        this.timeLabel = hm == null ? "" : hm.format((java.time.Instant) detail.getHost()) + "–" + hm.format((java.time.Instant) detail.getPayload());
    }

    public final String cacheKey() {
        // Without a detail the key is empty, so every unbooked slot shares the same key.
        return detail == null ? "" : key + ":" + sequence + ":" + detail.getDelayMillis() + ":"
                + detail.getHost() + ":" + detail.getPayload() + ":" + detail.getExtra();
    }

    public final boolean isPlannedConfirmed() {
        // A rest entry never counts, even when its booking is confirmed and its status is planned
        // or accepted.
        return detail != null && "confirmed".equals(detail.getOwner())
                && ("planned".equals(status) || "accepted".equals(status))
                && !"rest".equals(kind);
    }
}
