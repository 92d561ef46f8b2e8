/*
 * Persists the post-run feedback outbox as one JSON array string in private shared preferences and
 * reads it back. saveEntries serializes up to 100 entries and confirms the write by reading the
 * stored string back. parseEntries reverses this and rejects the whole list when any entry is
 * malformed or fails its integrity check, or when there are too many entries. setOwner records a
 * token for each user id under an "owner:" key.
 */
package app.plan;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PostRunFeedbackOutbox {
    static final String PREFS = "fpsr_post_run_feedback";
    static final String ENTRIES_KEY = "entries_v1";
    /**
     * Shared limit for saving and parsing; a list with more entries fails both.
     */
    static final int MAX_ENTRIES = 100;

    public final int mode;
    public final SharedPreferences prefs;

    /**
     * mode selects the setOwner behaviour; the Context constructor fixes it at 5.
     */
    public PostRunFeedbackOutbox(SharedPreferences prefs, int mode) {
        this.mode = mode;
        this.prefs = prefs;
    }

    public PostRunFeedbackOutbox(Context context) {
        this.mode = 5;
        this.prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean setOwner(long userId, String token) {
        // Mode 1 drops the cached upload state on success; other modes verify the stored value.
        if (this.mode != 1) {
            SharedPreferences p = this.prefs;
            // Success needs both the commit and a reread that returns the same token.
            return p.edit().putString("owner:" + userId, token).commit()
                    && token.equals(p.getString("owner:" + userId, null));
        }
        boolean committed = this.prefs.edit().putString("owner:" + userId, token).commit();
        if (committed) {
            // Drops this user's entry from the shared sentRequestIds collection once the new owner
            // is stored.
            TrainingEventSync.sentRequestIds.remove(Long.valueOf(userId));
        }
        return committed;
    }

    /**
     * Synchronized on this instance, so two saves through the same outbox cannot interleave their
     * writes and rereads.
     */
    public synchronized boolean saveEntries(ArrayList<SyncAck> entries) {
        if (entries.size() > MAX_ENTRIES) {
            return false;
        }
        try {
            JSONArray array = new JSONArray();
            for (SyncAck entry : entries) {
                String state;
                // Only states 1 and 2 can be stored, as PENDING and BLOCKED; any other value
                // reaches throw null, whose NullPointerException the catch turns into false before
                // anything is written.
                if (entry.state == 1) {
                    state = "PENDING";
                } else if (entry.state == 2) {
                    state = "BLOCKED";
                } else {
                    throw null;
                }
                array.put(new JSONObject()
                        .put("user_id", entry.userId)
                        .put("client_checkin_id", entry.clientId)
                        .put("client_run_id", entry.runId)
                        .put("payload_hash", entry.digest)
                        .put("payload", new JSONObject(entry.payload.toString()))
                        .put("state", state)
                        .put("attempts", entry.attempts)
                        .put("next_attempt_at_ms", entry.retryAt)
                        .put("last_error", entry.lastError == null ? JSONObject.NULL : entry.lastError));
            }
            String encoded = array.toString();
            if (!prefs.edit().putString(ENTRIES_KEY, encoded).commit()) {
                return false;
            }
            // The reread confirms the stored string is exactly the one encoded; any difference
            // returns false.
            return encoded.equals(prefs.getString(ENTRIES_KEY, null));
        } catch (Exception error) {
            return false;
        }
    }

    public static List parseEntries(String encoded) {

        // Null or blank text means an empty outbox, which differs from null, the result for
        // corrupt data.
        if (encoded == null || encoded.trim().isEmpty()) {
            return Collections.emptyList();
        }

        try {

            JSONArray array = new JSONArray(encoded);

            // More than 100 entries counts as corrupt and returns null rather than a truncated
            // list.
            if (array.length() > MAX_ENTRIES) {
                return null;
            }

            ArrayList<SyncAck> entries = new ArrayList<>();

            for (int i = 0; i < array.length(); i++) {

                JSONObject item = array.getJSONObject(i);

                long userId = item.getLong("user_id");
                String clientCheckinId = item.getString("client_checkin_id");
                String clientRunId = item.getString("client_run_id");
                String payloadHash = item.getString("payload_hash");

                JSONObject payload =
                        new JSONObject(item.getJSONObject("payload").toString());

                String stateName = item.getString("state");
                if (stateName == null) {
                    throw new NullPointerException("Name is null");
                }
                int state;
                // Names map back to the codes saveEntries used, PENDING to 1 and BLOCKED to 2; any
                // other name throws, and the catch returns null.
                if (stateName.equals("PENDING")) {
                    state = 1;
                } else if (stateName.equals("BLOCKED")) {
                    state = 2;
                } else {
                    throw new IllegalArgumentException(
                            "No enum constant com.example.relay_apk.coach.PostRunFeedbackOutbox.State."
                                    .concat(stateName));
                }

                int attempts = item.getInt("attempts");
                long nextAttemptAtMs = item.getLong("next_attempt_at_ms");

                String lastError =
                        item.isNull("last_error") ? null : item.getString("last_error");

                SyncAck entry = new SyncAck(
                        userId,
                        clientCheckinId,
                        clientRunId,
                        payloadHash,
                        payload,
                        state,
                        attempts,
                        nextAttemptAtMs,
                        lastError
                );

                // A single entry that fails the integrity check discards the whole list.
                if (!SubmissionQueue.isIntact(entry)) {
                    return null;
                }

                entries.add(entry);
            }

            return entries;

        } catch (Exception error) {
            return null;
        }
    }
}
