/*
 * Keeps at most 100 feedback entries in the store's preferences under entries_v1 and works with
 * them only when every one passes isIntact. submit, markFailed and discardForUser hold the queue's
 * lock, load and validate the whole list, change a copy and write it back through the store. State
 * 1 marks an entry pending and state 2 failed. canonicalJson and sha256Hex produce the digest that
 * binds each entry to its payload.
 */
package app.plan;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persistent queue of immutable post-run feedback payloads, each guarded by
 * the SHA-256 digest of its canonical JSON.
 */
public final class SubmissionQueue {
    /**
     * Same shape as the pre-run check-in pattern: 8 to 80 letters, digits, dots, underscores,
     * colons or hyphens.
     */
    public static final Pattern idPattern =
            Pattern.compile("^[A-Za-z0-9._:-]{8,80}$");
    /**
     * Matches the 64 lowercase hex characters that sha256Hex produces.
     */
    public static final Pattern hashPattern = Pattern.compile("^[0-9a-f]{64}$");
    public final PostRunFeedbackOutbox store;

    public SubmissionQueue(PostRunFeedbackOutbox store) {
        this.store = store;
    }

    /**
     * Stores a submission as a pending entry. Returns 1 when stored, 2 for an
     * identical duplicate, 3 for a conflicting payload under the same client
     * id, and 4 when storage is unreadable, full or cannot be written.
     */
    public synchronized int submit(RunSubmission submission) {
        // If any stored entry is unreadable or fails isIntact, the whole queue is unusable and
        // nothing new is stored.
        final List<SyncAck> loaded = loadEntries();
        if (loaded == null) return 4;
        // Identity is user plus client id; the digest then separates a harmless resend from a
        // different payload under a reused id.
        for (SyncAck entry : loaded) {
            if (entry.userId == submission.userId
                    && entry.clientId.equals(submission.clientId)) {
                return entry.digest.equals(submission.digest)
                        ? 2 : 3;
            }
        }
        final ArrayList<SyncAck> next = new ArrayList<>(loaded);
        // New entries start in state 1 with zero attempts, retryAt 0 and no error.
        next.add(new SyncAck(submission.userId, submission.clientId,
                submission.runId, submission.digest, submission.payload,
                1, 0, 0L, null));
        // Over capacity, drop the oldest failed entry other than the new one.
        while (next.size() > 100) {
            int oldestAccepted = -1;
            // The scan stops before the last index, so the entry just added is never removed; only
            // state 2 entries qualify, and the earliest in the list goes first.
            for (int index = 0; index < next.size() - 1; index++) {
                if (next.get(index).state == 2) {
                    oldestAccepted = index;
                    break;
                }
            }
            // Pending entries are never evicted: with 100 pending entries, adding a 101st returns
            // 4 and nothing is saved.
            if (oldestAccepted < 0) return 4;
            next.remove(oldestAccepted);
        }
        return store.saveEntries(next) ? 1 : 4;
    }

    /**
     * Checks an entry's identity fields and that its digest still matches
     * its payload.
     */
    public static boolean isIntact(SyncAck item) {
        // State 0, negative counters and non-positive users all count as corrupt.
        if (item == null || item.userId <= 0 || item.state == 0
                || item.attempts < 0 || item.retryAt < 0) return false;
        final String clientId = item.clientId;
        final String runId = item.runId;
        final String digest = item.digest;
        final JSONObject payload = item.payload;
        // Ids and source are cross-checked against the payload and the digest is recomputed, so
        // any edit to a stored payload invalidates the whole list.
        return clientId != null && idPattern.matcher(clientId).matches()
                && runId != null && idPattern.matcher(runId).matches()
                && digest != null && hashPattern.matcher(digest).matches()
                && clientId.equals(payload.optString("client_checkin_id", ""))
                && runId.equals(payload.optString("client_run_id", ""))
                && "post_run".equals(payload.optString("source", ""))
                && digest.equals(sha256Hex(canonicalJson(payload)));
    }

    public final List<SyncAck> loadEntries() {
        final List<SyncAck> loaded;
        synchronized (store) {
            loaded = PostRunFeedbackOutbox.parseEntries(store.prefs.getString("entries_v1", null));
        }
        // A list longer than the 100-entry cap is treated as corrupt, the same as a parse failure.
        if (loaded == null || loaded.size() > 100) return null;
        for (SyncAck item : loaded) {
            if (!isIntact(item)) return null;
        }
        return loaded;
    }

    /**
     * Records a failed send: retryable errors reschedule the entry with
     * exponential backoff, any other error marks it failed.
     */
    public synchronized void markFailed(SyncAck transmission,
                                        String error, long nowMs) {
        final List<SyncAck> loaded = loadEntries();
        if (loaded == null) return;
        final ArrayList<SyncAck> next = new ArrayList<>(loaded);
        // An entry that is no longer present, for example after discardForUser, is ignored without
        // any error.
        final int index = indexOf(next, transmission);
        if (index < 0) return;
        final SyncAck updated;
        if (isRetryable(error)) {
            final SyncAck current = next.get(index);
            final int attempts = Math.min(current.attempts + 1, 30);
            // Backoff doubles from 30 seconds: attempts 1 to 5 wait 30, 60, 120, 240 and 480
            // seconds, and from attempt 6 the 960 seconds are capped at 900.
            final long delay = Math.min(15L * 60_000L,
                    30_000L << Math.min(attempts - 1, 5));
            updated = new SyncAck(current.userId, current.clientId,
                    current.runId, current.digest, current.payload,
                    1, attempts, nowMs + delay, error);
        } else {
            final SyncAck current = next.get(index);
            updated = new SyncAck(current.userId, current.clientId,
                    current.runId, current.digest, current.payload,
                    2, current.attempts + 1, Long.MAX_VALUE, error);
        }
        next.set(index, updated);
        store.saveEntries(next);
    }

    public static boolean isRetryable(String message) {
        // A missing message counts as retryable; matching ignores case, so HTTP 503 and http 429
        // retry while http 400 does not.
        if (message == null) return true;
        final String normalized = message.toLowerCase(Locale.ROOT);
        return normalized.startsWith("network:") || normalized.contains("timeout")
                || normalized.startsWith("http 429") || normalized.startsWith("http 5");
    }

    public static int indexOf(ArrayList<SyncAck> entries, SyncAck target) {
        for (int index = 0; index < entries.size(); index++) {
            final SyncAck entry = entries.get(index);
            if (entry.userId == target.userId
                    && entry.clientId.equals(target.clientId)
                    && entry.digest.equals(target.digest)) return index;
        }
        return -1;
    }

    public synchronized void discardForUser(long userId) {
        // Non-positive user ids are ignored, and the store is written only when something was
        // removed.
        if (userId <= 0) return;
        final List<SyncAck> loaded = loadEntries();
        if (loaded == null) return;
        final ArrayList<SyncAck> next = new ArrayList<>(loaded);
        next.removeIf(item -> item.userId == userId);
        if (next.size() != loaded.size()) store.saveEntries(next);
    }

    /**
     * Object keys come out sorted with no whitespace and arrays keep their order, so
     * {"b":1,"a":"x"} becomes {"a":"x","b":1} and key order never changes the digest.
     */
    public static String canonicalJson(Object value) {
        if (value == null || value == JSONObject.NULL) return "null";
        if (value instanceof JSONObject) {
            final JSONObject object = (JSONObject) value;
            final TreeSet<String> names = new TreeSet<>();
            object.keys().forEachRemaining(names::add);
            final StringBuilder output = new StringBuilder("{");
            boolean first = true;
            for (String name : names) {
                if (!first) output.append(',');
                first = false;
                output.append(JSONObject.quote(name)).append(':')
                        .append(canonicalJson(object.opt(name)));
            }
            return output.append('}').toString();
        }
        if (value instanceof JSONArray) {
            final JSONArray array = (JSONArray) value;
            final StringBuilder output = new StringBuilder("[");
            for (int index = 0; index < array.length(); index++) {
                if (index > 0) output.append(',');
                output.append(canonicalJson(array.opt(index)));
            }
            return output.append(']').toString();
        }
        if (value instanceof String) return JSONObject.quote((String) value);
        return String.valueOf(value);
    }

    public static String sha256Hex(String input) {
        try {
            final byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder output = new StringBuilder();
            for (byte item : hash) {
                // %02x renders a negative byte as its unsigned value, so each of the 32 bytes
                // gives exactly two lowercase digits.
                output.append(String.format(Locale.ROOT, "%02x", item));
            }
            return output.toString();
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
