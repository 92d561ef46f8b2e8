/*
 * Handles the confirm button of the manual run dialog for one day of the history calendar. It
 * reads distance, duration, heart rate and intensity from spinners plus a free-text note. It then
 * checks that the account and month still match the dialog's. If they do, it builds a JSON run
 * record and posts it to "/runs". The reply goes to MonthlyStatsCallback along with the entered
 * distance.
 */
package app.ui4;

import android.content.DialogInterface;
import android.widget.Spinner;

import java.time.Instant;
import java.time.YearMonth;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import app.i18n.LanguageText;
import app.journey.TextJoiner;
import app.session.Account;
import app.session.CoachApiClient;
import app.session.SessionManager;

public final class ManualRunListener implements DialogInterface.OnClickListener {
    public final HistoryCalendarFragment fragment;
    public final Account session;
    public final YearMonth month;
    public final int day;
    public final Spinner distanceSpinner;
    public final Spinner durationSpinner;
    public final Spinner heartRateSpinner;
    public final Spinner intensitySpinner;

    public ManualRunListener(HistoryCalendarFragment fragment, Account session, YearMonth month, int day, Spinner distanceSpinner, Spinner durationSpinner, Spinner heartRateSpinner, Spinner intensitySpinner) {
        this.fragment = fragment;
        this.session = session;
        this.month = month;
        this.day = day;
        this.distanceSpinner = distanceSpinner;
        this.durationSpinner = durationSpinner;
        this.heartRateSpinner = heartRateSpinner;
        this.intensitySpinner = intensitySpinner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Distance is read in kilometres and duration in minutes, as the conversions below rely
        // on.
        double distance = HistoryCalendarFragment.readSpinnerNumber(this.distanceSpinner);
        double duration = HistoryCalendarFragment.readSpinnerNumber(this.durationSpinner);
        double heartRate = HistoryCalendarFragment.readSpinnerNumber(this.heartRateSpinner);
        String intensity = this.intensitySpinner.getSelectedItem().toString();
        String note = this.fragment.notesInput.getText().toString();
        // The entry is refused if any of these hold: the account is missing, is no longer the
        // fragment's cached one or no longer matches the signed-in owner; the root view is gone;
        // or the month is not both the displayed and the current month.
        if (this.session == null || this.session != this.fragment.cache || this.fragment.rootView == null || !this.session.isOwnedBy(new SessionManager(this.fragment.O())) || !this.month.equals(this.fragment.displayedMonth) || !this.month.equals(YearMonth.now())) {
            TextJoiner.showToast(LanguageText.app, "\u8d26\u53f7\u6216\u6708\u4efd\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u8865\u5f55", this.fragment.O(), 0);
            return;
        }
        // Duration is rounded before the check, so 0.4 minutes becomes 0 and is rejected.
        int minutes = (int) Math.round(duration);
        if (distance <= 0.0d || minutes <= 0) {
            TextJoiner.showToast(LanguageText.app, "\u8ddd\u79bb\u548c\u65f6\u957f\u8981\u5927\u4e8e 0", this.fragment.O(), 0);
            return;
        }
        // Manual entries start at 08:00 on the chosen day.
        Calendar calendar = Calendar.getInstance();
        // Calendar fields 1, 2 and 5 are year, month and day of month, and month is zero-based,
        // hence the minus one. Fields 11 to 14 are hour of day, minute, second and millisecond.
        calendar.set(1, this.month.getYear());
        calendar.set(2, this.month.getMonthValue() - 1);
        calendar.set(5, this.day);
        calendar.set(11, 8);
        calendar.set(12, 0);
        calendar.set(13, 0);
        calendar.set(14, 0);
        String startedAt = Instant.ofEpochMilli(calendar.getTimeInMillis()).toString();
        int durationSeconds = minutes * 60;
        // The 1000L factor keeps the millisecond offset in long arithmetic.
        String endedAt = Instant.ofEpochMilli(calendar.getTimeInMillis() + (durationSeconds * 1000L)).toString();
        int distanceMeters = (int) Math.round(distance * 1000.0d);
        // Pace is seconds per kilometre: 5.0 km in 30 minutes gives 1800 / 5.0 = 360. distance is
        // already known to be positive, so the division is by a non-zero value.
        int averagePaceSeconds = (int) Math.round(durationSeconds / distance);
        // The note starts with the intensity tag. A trimmed user note is appended after " · ", or
        // stands alone when there is no tag.
        String noteText = (intensity == null || intensity.isEmpty()) ? "" : "强度:" + intensity;
        if (!note.trim().isEmpty()) {
            noteText = noteText.isEmpty() ? note.trim() : TextJoiner.joinWith(noteText, " \u00b7 ").append(note.trim()).toString();
        }
        JSONObject body = new JSONObject();
        try {
            body.put("started_at", startedAt);
            body.put("ended_at", endedAt);
            body.put("duration_s", durationSeconds);
            body.put("distance_m", distanceMeters);
            body.put("avg_pace_s", averagePaceSeconds);
            // avg_hr is sent only when positive, and note only when it is non-empty.
            if (heartRate > 0.0d) {
                body.put("avg_hr", (int) Math.round(heartRate));
            }
            body.put("source", "manual");
            if (!noteText.isEmpty()) {
                body.put("note", noteText);
            }
        } catch (JSONException ignored) {
            // If the JSON cannot be built, nothing is posted.
            return;
        }
        CoachApiClient.getInstance(new SessionManager(this.fragment.O())).postToSession("/runs", body, this.session.ownerId, this.session.token, new MonthlyStatsCallback(this.fragment, this.fragment.rootView, this.session, distance));
    }
}
