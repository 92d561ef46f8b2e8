/*
 * Holds a checked training goal. Form text goes through create and stored JSON goes through
 * fromJson. Both end in the constructor, which enforces the ranges and throws
 * IllegalArgumentException with a message for the user. toJson writes the schema version 1 layout
 * that fromJson accepts, and describe renders a two-line summary.
 */
package training;

import app.coach.GuidePlan;
import app.workout.CoachHelpers;

import java.util.Locale;

import org.json.JSONObject;

public final class TrainingPlan {

    /**
     * Rules: sport must have a template; distance 0.1–200 km; duration 300–86400 s in whole
     * minutes; ascent null or 0–10000 m; reminder 0 (off) or 5–180 minutes.
     */
    public TrainingPlan(String sportType, double targetDistanceKm, long targetDurationSeconds, Double targetAscentM, int reminderMinutes) {
        if (!GuidePlan.hasTemplate(sportType)) {
            throw new IllegalArgumentException("请选择徒步、登山、Citywalk 或越野跑");
        }
        // The isFinite check is needed because NaN fails both range comparisons and would
        // otherwise pass.
        if (!Double.isFinite(targetDistanceKm) || targetDistanceKm < 0.1D || targetDistanceKm > 200.0D) {
            throw new IllegalArgumentException("目标距离需为 0.10—200 km");
        }
        // Example: 90 minutes arrive as 5400 seconds and pass; 5430 fails the whole-minute check.
        if (targetDurationSeconds < 300L || targetDurationSeconds > 86400L || targetDurationSeconds % 60L != 0L) {
            throw new IllegalArgumentException("预计时长需为 5—1440 分钟的整数");
        }
        if (targetAscentM != null && (!Double.isFinite(targetAscentM) || targetAscentM < 0.0D || targetAscentM > 10000.0D)) {
            throw new IllegalArgumentException("预计爬升需为 0—10000 m，或留空");
        } else if (reminderMinutes != 0 && (reminderMinutes < 5 || reminderMinutes > 180)) {
            throw new IllegalArgumentException("提醒间隔需为 5—180 分钟，0 表示关闭");
        } else {
            this.sportType = sportType;
            this.targetDistanceKm = targetDistanceKm;
            this.targetDurationSeconds = targetDurationSeconds;
            this.targetAscentM = targetAscentM;
            this.reminderMinutes = reminderMinutes;
        }
    }
    public final String sportType;
    public final double targetDistanceKm;
    public final long targetDurationSeconds;
    public final Double targetAscentM;
    public final int reminderMinutes;


    public static TrainingPlan create(String sportType, String distanceInput, String timeInput, String ascentInput, String reminderInput) {
        // A null input becomes an empty string. An empty distance, time or reminder then fails its
        // pattern, while an empty ascent means no ascent goal.
        String distance = distanceInput == null ? "" : distanceInput.trim();
        String time = timeInput == null ? "" : timeInput.trim();
        String ascent = ascentInput == null ? "" : ascentInput.trim();
        String reminder = reminderInput == null ? "" : reminderInput.trim();

        // The integer part is 0 or up to three digits with no leading zero, followed by at most
        // two decimals. "12.5" passes, "012" and "1.234" fail; "999" passes here but the
        // constructor rejects it.
        if (!distance.matches("(?:0|[1-9][0-9]{0,2})(?:\\.[0-9]{1,2})?")) {
            throw new IllegalArgumentException("目标距离请填写数字，最多两位小数");
        }
        // Up to four digits of minutes, converted below by multiplying by 60; "0" passes here but
        // fails the constructor's 5-minute minimum.
        if (!time.matches("[0-9]{1,4}")) {
            throw new IllegalArgumentException("预计时长请填写整数分钟");
        }
        if (!ascent.isEmpty() && !ascent.matches("[0-9]{1,5}")) {
            throw new IllegalArgumentException("预计爬升请填写整数米，或留空");
        }
        if (!reminder.matches("[0-9]{1,3}")) {
            throw new IllegalArgumentException("提醒请填写整数分钟，0 表示关闭");
        }

        return new TrainingPlan(
           sportType,
           Double.parseDouble(distance),
           Long.parseLong(time) * 60L,
           ascent.isEmpty() ? null : Double.valueOf(ascent),
           Integer.parseInt(reminder)
        );
    }

    public static TrainingPlan fromJson(JSONObject object) {
        // The instanceof checks reject numeric strings that optDouble would otherwise convert, and
        // the schema version must be exactly 1.
        if (object == null
           || !(object.opt("schema_version") instanceof Number)
           || object.optDouble("schema_version", -1.0D) != 1.0D
           || !(object.opt("sport_type") instanceof String)
           || !(object.opt("target_distance_km") instanceof Number)
           || !(object.opt("target_duration_seconds") instanceof Number)
           || !(object.opt("reminder_minutes") instanceof Number)) {
           throw new IllegalArgumentException("invalid_plan");
        } else {
            double durationSeconds = object.optDouble("target_duration_seconds", Double.NaN);
            double reminderMinutes = object.optDouble("reminder_minutes", Double.NaN);
            // Duration and reminder must be whole numbers before the casts below, so 5400.5 is
            // rejected instead of being truncated.
            if (Double.isFinite(durationSeconds) && durationSeconds == Math.rint(durationSeconds) && Double.isFinite(reminderMinutes) && reminderMinutes == Math.rint(reminderMinutes)) {
               Double ascent = null;
               // A missing key leaves the ascent null; a present key that is not a number,
               // including an explicit JSON null, is rejected.
               if (object.has("target_ascent_m")) {
                  if (!(object.opt("target_ascent_m") instanceof Number)) {
                     throw new IllegalArgumentException("invalid_plan");
                  }

                  ascent = object.optDouble("target_ascent_m", Double.NaN);
               }

               // Sport and distance ranges are checked again by the constructor.
               return new TrainingPlan(object.optString("sport_type"), object.optDouble("target_distance_km"), (long)durationSeconds, ascent, (int)reminderMinutes);
            } else {
               throw new IllegalArgumentException("invalid_plan");
            }
        }
    }

    /** A text of the goal in the app's language (the catalog's entry for its Chinese). */
    private static String localize(String zh) {
        return app.i18n.LanguageStrings.localize(app.i18n.LanguageText.app, zh);
    }

    /**
     * Formats with Locale.CHINA so the decimal point does not depend on the device. Example: 12.5
     * km prints as "12.50 km", and a null ascent or a reminder of 0 each select the matching "not
     * set" or "off" text.
     */
    public final String describe() {
       return String.format(Locale.CHINA, localize("目标 %1$.2f km · 预计 %2$s"), this.targetDistanceKm, CoachHelpers.formatDuration(this.targetDurationSeconds)) +
             (this.targetAscentM == null ? localize(" · 爬升未设置") : String.format(Locale.CHINA, localize(" · 爬升 %1$.0f m"), this.targetAscentM)) +
             (this.reminderMinutes == 0 ? localize("\n补水休息提醒关闭") : String.format(Locale.CHINA, localize("\n每 %1$d 分钟检查补水与休息需要"), reminderMinutes));
    }

    /**
     * Leaves out target_ascent_m when the ascent is null, which fromJson reads back as null. JSON
     * exceptions are rethrown unchecked; the constructor has already excluded non-finite doubles.
     */
    public final JSONObject toJson() {
        try {
            JSONObject json = new JSONObject()
                .put("schema_version", 1)
                .put("sport_type", this.sportType)
                .put("target_distance_km", this.targetDistanceKm)
                .put("target_duration_seconds", this.targetDurationSeconds)
                .put("reminder_minutes", this.reminderMinutes);
            if (this.targetAscentM != null) {
                json.put("target_ascent_m", this.targetAscentM);
            }
            return json;
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }
}
