package app.plan;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;

/** Rules the plan service applies to a draft's answers, checked before the draft is sent. */
public final class PlanApi {
    private PlanApi() {
    }

    /**
     * Returns the first problem with the answers, or null when the service would accept them:
     * the training days must fit beside the rest days, and a race needs a date from today on and
     * a positive distance.
     */
    public static String validateAnswers(JSONObject answers) {
        int days = answers.optInt("days_per_week", 0);
        JSONArray offDays = answers.optJSONArray("off_days");
        int restDays = offDays == null ? 0 : offDays.length();
        if (days <= 0 || days + restDays > 7) {
            return "\u4f11\u606f\u65e5\u592a\u591a\uff0c\u653e\u4e0d\u4e0b\u6bcf\u5468\u7684\u8bad\u7ec3\u6b21\u6570";
        }
        JSONObject race = answers.optJSONObject("race");
        if ("race".equals(answers.optString("goal"))) {
            if (race == null) {
                return "\u8bf7\u586b\u5199\u6bd4\u8d5b\u4fe1\u606f";
            }
            LocalDate date = LocalDate.parse(race.optString("date"));
            if (date.isBefore(LocalDate.now())) {
                return "\u6bd4\u8d5b\u65e5\u671f\u4e0d\u80fd\u65e9\u4e8e\u4eca\u5929";
            }
            double distance = race.optDouble("distance_km", 0.0);
            if (!(distance > 0.0)) {
                return "\u8bf7\u8f93\u5165\u6709\u6548\u7684\u76ee\u6807\u8ddd\u79bb";
            }
        }
        return null;
    }
}
