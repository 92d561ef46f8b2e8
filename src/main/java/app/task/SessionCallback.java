package app.task;

import app.plan.PosterEditorStore;
import app.session.TokenCallback;
import app.workout.OwnerScheduleStore;
import com.example.relay_apk.run.RunRecordingService;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One helper of several roles, picked by kind: 22 one sport's reply to a nine-week schedule
 * request (payload the request, label the sport); 23 an accepted readiness adaptation (payload
 * the adapted session, label its action); 28 the watch session's saved state (store the
 * preferences, manager the watch session manager); HOST the recording a watch session follows
 * (store the recording, manager the watch session manager).
 */
public final class SessionCallback implements TokenCallback {
    static final int HOST = 100;

    public final int kind;
    public final Object store;
    public final Object manager;
    public final Object payload;
    public final Object label;

    public SessionCallback(Object first, int kind, Object second) {
        this.kind = kind;
        this.store = first;
        this.payload = first;
        this.manager = second;
        this.label = second;
    }

    /** The recording of the watch session manager. */
    public SessionCallback(app.jaldaren.session.SessionManager watchSessions) {
        this.kind = HOST;
        this.store = watchSessions.getRecording();
        this.payload = null;
        this.manager = watchSessions;
        this.label = null;
    }

    private RunRecordingService service() {
        return (RunRecordingService) ((OwnerScheduleStore) store).getStore();
    }

    /** Local id of the recorded run. */
    public long localId() {
        return service().localRunId;
    }

    /** Wall-clock start of the recorded run. */
    public long startedAt() {
        return service().startTime;
    }

    /** Sport of the recorded run, e.g. running or cycling. */
    public String sport() {
        return service().sessionKey;
    }

    /**
     * A sport's schedule arrived. Once every sport has answered, the callback gets the four
     * checked schedules joined into one training calendar (ScheduleJson.combineSportPlans).
     */
    @Override
    public void onToken(String body) {
        if (kind != 22) throw new IllegalStateException("SessionCallback kind " + kind);
        PosterEditorStore request = (PosterEditorStore) payload;
        String[] domains = app.plan.TrainingPlanUtils.SCHEDULE_DOMAINS;
        JSONObject merged;
        synchronized (request) {
            // A failed or cancelled request takes no more replies.
            if (request.active) return;
            @SuppressWarnings("unchecked")
            Map<String, Object> replies = (Map<String, Object>) request.payload;
            try {
                replies.put((String) label, new JSONObject(body));
                if (replies.size() < domains.length) return;
                java.util.LinkedHashMap<String, JSONObject> schedules = new java.util.LinkedHashMap<>();
                for (String domain : domains) schedules.put(domain, (JSONObject) replies.get(domain));
                merged = app.plan.ScheduleJson.combineSportPlans(schedules, (java.time.LocalDate) request.runKey);
            } catch (JSONException | RuntimeException e) {
                merged = null;
            }
            if (merged != null) request.active = true;
        }
        if (merged == null) {
            // fail reports once and cancels the other sports' requests.
            request.fail("课表格式错误");
            return;
        }
        ((TokenCallback) request.globalRunKey).onToken(merged.toString());
    }

    @Override
    public void onError(String reason) {
        if (kind != 22) throw new IllegalStateException("SessionCallback kind " + kind);
        ((PosterEditorStore) payload).fail(reason);
    }
}
