/*
 * Immutable reminder settings for one id, with the draft a reminder would be about and a record of
 * the last send; isDueOn combines them to decide whether to remind today.
 */
package app.workout;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

public final class ReminderSchedule {
  public final long id;
  public final boolean enabled;
  public final int hour;
  public final int minute;
  public final boolean quiet;
  public final long lastSentAt;
  public final String lastKey;
  public static ReminderSchedule forId(long id) {
    // Defaults are disabled, 19:30, not quiet, never sent, no draft; isDueOn is always false for
    // this.
    return new ReminderSchedule(id, false, 19, 30, false, 0, "", null);
  }
  public final RecordDraft pending;

  public ReminderSchedule(long id, boolean enabled, int hour, int minute, boolean quiet, long lastSentAt, String lastKey, RecordDraft pending) {
    this.id = id;
    this.enabled = enabled;
    this.hour = hour;
    this.minute = minute;
    this.quiet = quiet;
    this.lastSentAt = lastSentAt;
    this.lastKey = lastKey;
    this.pending = pending;
  }
  public final boolean isDueOn(long id, LocalDate today, ZoneId zone) {
    // Returns false unless enabled, the id is positive and matches both this schedule and its
    // draft, the draft is dated today, its note is planned or accepted, and its target is not
    // rest.
    if (!enabled || this.id <= 0 || this.id != id || pending == null || pending.id != id || !today.equals((LocalDate) pending.date) || !("planned".equals(pending.note) || "accepted".equals(pending.note)) || "rest".equals((String) pending.target)) {
      return false;
    }
    boolean alreadySent = false;
    if (lastSentAt > 0) {
      // A lastSentAt of 0 or less means never sent; a conversion failure leaves alreadySent false.
      try { alreadySent = today.equals(Instant.ofEpochMilli(lastSentAt).atZone(zone).toLocalDate()); }
      catch (Throwable ignored) {}
    }
    // The key check also blocks a repeat for the same draft even when the last send fell on
    // another day.
    return !alreadySent && !pending.key().equals(lastKey);
  }
}
