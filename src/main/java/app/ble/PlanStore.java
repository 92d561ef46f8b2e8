/*
 * Persists one booking record per user and plan session as JSON in SharedPreferences, and relays
 * JSON request results to an onboarding activity's UI thread. save serialises a record, commits it
 * and reads it back through load to confirm it. load rebuilds the record only if its stored user
 * id and session id match, and clear removes a record only after load has accepted it. store is
 * cast to SharedPreferences for storage and to OnboardingSetupActivity for callbacks, so each use
 * needs store to hold the matching type.
 */
package app.ble;

import android.content.SharedPreferences;

import app.plan.BookingRecord;
import app.relay.Utils;
import app.session.JsonCallback2;

import com.example.relay_apk.ui.OnboardingSetupActivity;
import com.example.relay_apk.ui.ResultDispatchRunnable;

import java.time.LocalDate;

import org.json.JSONObject;

public final class PlanStore implements JsonCallback2 {

    public Object store;
    /**
     * Acts as the user id: it prefixes every key and is written as user_id, and a value of 0 or
     * below disables both load and save.
     */
    public long sequence;
    /**
     * Set on entry to load and cleared when a stored record is unreadable or belongs to another
     * user or session; clear reads it to tell such a record from a missing one.
     */
    public boolean ready;

    public synchronized void bumpSequence() {
                sequence = sequence + 1;
            }

    public synchronized boolean isCurrent(long      sequence) {
                return ready && sequence == this.sequence;
            }

    public synchronized boolean isSessionCurrent(String sessionId) {
                return ready &&
                        sessionId != null &&
                        sessionId.equals((String) this.store);
            }

    /**
     * With sequence 42 and session abc the key is 42:abc, so records for different users never
     * share a key.
     */
    public String keyFor(String sessionId) {
        return sequence + ":" + sessionId;
    }

    public synchronized BookingRecord load(String sessionId) {
        ready = true;
        if (sequence <= 0L)
            return null;
        String key = keyFor(sessionId);
        String stored = ((SharedPreferences) store).getString(key, null);
        if (stored == null)
            return null;
        try {
            JSONObject json = new JSONObject(stored);
            // A mismatched record counts as invalid rather than missing, so ready is cleared
            // before null is returned.
            if (json.getLong("user_id") != sequence ||
                    !sessionId.equals(json.getString("plan_session_id"))) {
                ready = false;
                return null;
            }

            // An empty scheduled_date means no date, matching how save writes a null date.
            String dateStr = json.optString("scheduled_date", "");
            BookingRecord record = new BookingRecord(
                    sessionId,
                    json.getLong("expected_revision"),
                    Utils.parseAction(json.getString("action")),
                    dateStr.isEmpty() ? null : LocalDate.parse(dateStr),
                    json.getString("client_action_id"),
                    json.getString("semantic_key"),
                    Utils.parseRecordState(json.getString("state")),
                    json.getLong("sent_at_ms"),
                    json.getLong("suppress_retry_until_ms"),
                    json.isNull("response_json") ? null : json.optString("response_json", null),
                    json.isNull("last_error") ? null : json.optString("last_error", null)
            );
            return record;
        } catch (Exception e) {
            ready = false;
            return null;
        }
    }

    public synchronized void clear(String sessionId, String clientActionId) {
        BookingRecord record = load(sessionId);
        // ready is false here only when the stored JSON was rejected, and such a record is left in
        // place.
        if (!ready)
            return;
        if (record == null)
            return;
        // A null clientActionId removes whatever is stored for the session; otherwise a record for
        // a different action is kept.
        if (clientActionId != null &&
                !clientActionId.equals(record.clientActionId))
            return;

        String key = keyFor(sessionId);
        ((SharedPreferences) store).edit().remove(key).commit();
    }

    public synchronized boolean save(BookingRecord record) {
        if (sequence <= 0L) {
            return false;
        }
        try {
            String actionStr;
            switch (record.action) {
                case 1:
                    actionStr = "ACCEPT";
                    break;
                case 2:
                    actionStr = "SKIP";
                    break;
                case 3:
                    actionStr = "RESCHEDULE";
                    break;
                default:
                    // throw null raises a NullPointerException that the catch below turns into
                    // false; any state other than 1 or 2 does the same.
                    throw null;
            }

            String stateStr;
            switch (record.state) {
                case 1:
                    stateStr = "PENDING";
                    break;
                case 2:
                    stateStr = "SUCCEEDED";
                    break;
                default:
                    throw null;
            }

            JSONObject json = new JSONObject()
                    .put("user_id", sequence)
                    .put("plan_session_id", record.sessionId)
                    .put("expected_revision", record.expectedRevision)
                    .put("action", actionStr)
                    .put("scheduled_date", record.scheduledDate == null ? "" : record.scheduledDate.toString())
                    .put("client_action_id", record.clientActionId)
                    .put("semantic_key", record.semanticKey)
                    .put("state", stateStr)
                    .put("sent_at_ms", record.sentAtMs)
                    .put("suppress_retry_until_ms", record.suppressRetryUntilMs)
                    .put("response_json", record.responseJson == null ? JSONObject.NULL : record.responseJson)
                    .put("last_error", record.lastError == null ? JSONObject.NULL : record.lastError);

            String jsonStr = json.toString();
            boolean committed = ((SharedPreferences) store).edit()
                    .putString(keyFor(record.sessionId), jsonStr)
                    .commit();
            if (!committed)
                return false;

            // Read back to verify the record was persisted as written
            BookingRecord loaded = load(record.sessionId);
            // Only the two ids and the state are compared, so a read-back that differs in other
            // fields still counts as saved.
            return loaded != null && record.clientActionId.equals(loaded.clientActionId) &&
                    record.semanticKey.equals(loaded.semanticKey) && record.state == loaded.state;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onError(String error) {
        // Posts to the activity's UI thread with this store and the sequence as read now; the
        // error text is not passed on.
        Runnable r = new ViewUpdateTask(this, sequence, 13);
        ((OnboardingSetupActivity) store).runOnUiThread(r);
    }

    @Override
    public void onSuccess(org.json.JSONObject response) {
        Runnable r = new ResultDispatchRunnable(this, sequence, response, ready, 1);
        ((OnboardingSetupActivity) store).runOnUiThread(r);
    }

    public synchronized long getSequence() {
        return sequence;
    }
}
