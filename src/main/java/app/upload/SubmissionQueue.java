/*
 * Keeps a persistent queue of run-completion uploads, capped at 100 entries and stored as a JSON
 * string under the entries_v1 preference of a TrainingSessionOutbox. Each mutating method is
 * synchronized on the queue, reloads and validates the whole list through loadEntries, edits a
 * copy, then writes it back with saveEntries. Because of this, one invalid stored entry makes
 * every mutator give up. Entries are matched by user, execution id and digest, where the digest is
 * the SHA-256 of the payload's canonical JSON. The static helpers are also used to validate stage
 * results.
 */
package app.upload;

import app.plan.IdMatcher;
import app.plan.RunSubmission;
import app.plan.ValueConsumer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SubmissionQueue {
    /**
     * The ps_ and stg_ ids need exactly 24 lowercase hex characters after the prefix, and a digest
     * is 64 lowercase hex characters. Client ids are 8 to 80 characters drawn from letters, digits
     * and . _ : -.
     */
    public static final Pattern psIdPattern = Pattern.compile("^ps_[0-9a-f]{24}$");
    public static final Pattern stgIdPattern = Pattern.compile("^stg_[0-9a-f]{24}$");
    public static final Pattern sha256Pattern = Pattern.compile("^[0-9a-f]{64}$");
    public static final Pattern clientIdPattern = Pattern.compile("^[A-Za-z0-9._:-]{8,80}$");
    public static final Set activityTypes;
    public static final Set runStatuses;
    public static final Set stageStatuses;
    /**
     * Reads go straight to store.prefs, and writes go through store.saveEntries.
     */
    public final training.TrainingSessionOutbox store;

    static {
        String[] activityTypeNames = {"outdoor", "stationary"};
        TreeSet activityTypeSet = new TreeSet<>();
        Collections.addAll(activityTypeSet, activityTypeNames);
        activityTypes = Collections.unmodifiableSet(activityTypeSet);
        String[] runStatusNames = {"completed", "partial", "aborted"};
        TreeSet runStatusSet = new TreeSet<>();
        Collections.addAll(runStatusSet, runStatusNames);
        runStatuses = Collections.unmodifiableSet(runStatusSet);
        String[] stageStatusNames = {"completed", "partial", "skipped"};
        TreeSet stageStatusSet = new TreeSet<>();
        Collections.addAll(stageStatusSet, stageStatusNames);
        stageStatuses = Collections.unmodifiableSet(stageStatusSet);
    }

    public SubmissionQueue(training.TrainingSessionOutbox store) {
        this.store = store;
    }

    /**
     * A null value passes, so optional fields can be checked directly. Bounds are inclusive: with
     * 20 to 240, a value of 240 passes and 241 throws "<name> is out of range".
     */
    public static void checkRange(Integer value, int min, int max, String name) {
        if (value != null && (value.intValue() < min || value.intValue() > max)) {
            throw new IllegalArgumentException(name.concat(" is out of range"));
        }
    }

    /**
     * Renders JSON with object keys in sorted String order and no whitespace, so equal content
     * always gives the same text. For example, {"b":1,"a":[true,"x"]} becomes
     * {"a":[true,"x"],"b":1}. Strings are quoted by JSONObject.quote, and Java null and
     * JSONObject.NULL both print as null. Any other value prints through String.valueOf, so
     * Integer 5 gives 5 and Double 5.0 gives 5.0.
     */
    public static String canonicalJson(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return "null";
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            TreeSet treeSet = new TreeSet();
            object.keys().forEachRemaining(new ValueConsumer(0, treeSet));
            StringBuilder sb = new StringBuilder("{");
            boolean first = true;
            Iterator it = treeSet.iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                if (!first) {
                    sb.append(',');
                }
                sb.append(JSONObject.quote(key));
                sb.append(':');
                sb.append(canonicalJson(object.opt(key)));
                first = false;
            }
            sb.append('}');
            return sb.toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder sb2 = new StringBuilder("[");
            for (int i = 0; i < array.length(); i++) {
                if (i > 0) {
                    sb2.append(',');
                }
                sb2.append(canonicalJson(array.opt(i)));
            }
            sb2.append(']');
            return sb2.toString();
        }
        if (value instanceof String) {
            return JSONObject.quote((String) value);
        }
        return String.valueOf(value);
    }

    /**
     * Forces distance_m to a double before canonicalizing, so an integer 5000 and a double 5000.0
     * both print as 5000.0 and produce the same digest. A missing or non-numeric distance, NaN or
     * an infinite value is rejected.
     */
    public static String canonicalCompletionJson(JSONObject payload) {
        Object distance = payload.opt("distance_m");
        if (!(distance instanceof Number) || !Double.isFinite(((Number) distance).doubleValue())) {
            throw new IllegalArgumentException("invalid completion distance");
        }
        try {
            // Reparsing the payload's text yields a separate object, so the caller's payload keeps
            // its original distance value.
            JSONObject canonical = new JSONObject(payload.toString());
            canonical.put("distance_m", ((Number) distance).doubleValue());
            return canonicalJson(canonical);
        } catch (JSONException error) {
            throw new IllegalArgumentException("invalid completion payload", error);
        }
    }

    /**
     * Returns null, which callers treat as unusable, when nothing parses, when more than 100
     * entries are stored, or when any single entry fails isValidEntry. The whole list is rejected
     * rather than filtered.
     */
    public final List loadEntries() {
        training.TrainingSessionOutbox store = this.store;
        List entries;
        // The read holds the store's monitor, while the mutating methods below hold this queue's
        // lock.
        synchronized (store) {
            entries = training.TrainingSessionOutbox.parseEntries(store.prefs.getString("entries_v1", null));
        }
        if (entries != null && entries.size() <= 100) {
            Iterator it = entries.iterator();
            while (it.hasNext()) {
                if (!isValidEntry((AckRequest) it.next())) {
                    return null;
                }
            }
            return entries;
        }
        return null;
    }

    /**
     * An entry matches only when user id, execution id and digest all match. Returns -1 when
     * nothing matches, for example after the entry was evicted or pruned.
     */
    public static int indexOfEntry(ArrayList entries, AckRequest entry) {
        for (int i = 0; i < entries.size(); i++) {
            AckRequest current = (AckRequest) entries.get(i);
            if (current.userId == entry.userId && current.executionId.equals(entry.executionId) && current.digest.equals(entry.digest)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A null error counts as retryable. Matching ignores case: "Network: reset", "read timeout",
     * "HTTP 429" and "HTTP 503" are retryable, while "HTTP 404" is not.
     */
    public static boolean isRetryable(String error) {
        if (error == null) {
            return true;
        }
        String lower = error.toLowerCase(Locale.ROOT);
        return lower.startsWith("network:") || lower.contains("timeout") || lower.startsWith("http 429") || lower.startsWith("http 5");
    }

    /**
     * Rejects a null entry, a non-positive user id, status 0, negative attempts or a negative
     * next-attempt time, and ids or a digest that fail their patterns.
     */
    public static boolean isValidEntry(AckRequest entry) {
        if (entry == null || entry.userId <= 0 || entry.status == 0) {
            return false;
        }
        JSONObject payload = entry.payload;
        if (entry.attempts < 0 || entry.nextAttemptAtMs < 0) {
            return false;
        }
        String executionId = entry.executionId;
        if (executionId == null || !clientIdPattern.matcher(executionId).matches()) {
            return false;
        }
        String runId = entry.clientRunId;
        if (runId == null || !clientIdPattern.matcher(runId).matches()) {
            return false;
        }
        String digest = entry.digest;
        // Both ids must also equal the payload's client_execution_id and client_run_id. A missing
        // field reads as "", which can never match an id that already passed the 8-character
        // minimum.
        if (digest == null || !sha256Pattern.matcher(digest).matches() || !executionId.equals(payload.optString("client_execution_id", "")) || !runId.equals(payload.optString("client_run_id", ""))) {
            return false;
        }
        try {
            // Recomputes the digest from the stored payload, so an edited payload is caught. Any
            // IllegalArgumentException from canonicalization, such as a bad distance, counts as
            // invalid.
            return digest.equals(sha256Hex(canonicalCompletionJson(payload)));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Hashes the UTF-8 bytes and returns 64 lowercase hex characters, the form sha256Pattern
     * requires.
     */
    public static String sha256Hex(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            int length = hash.length;
            for (int i = 0; i < length; i++) {
                byte b = hash[i];
                Locale locale = Locale.ROOT;
                // For a Byte, %02x prints negative values unsigned, so -1 becomes "ff" and every
                // byte yields exactly two characters.
                hex.append(String.format(locale, "%02x", Byte.valueOf(b)));
            }
            return hex.toString();
        } catch (Exception ignored) {
            throw new IllegalStateException("SHA-256 unavailable", ignored);
        }
    }

    public final synchronized void pruneExpired(long nowMs) {
        // A non-positive clock value leaves the queue untouched.
        if (nowMs <= 0) {
            return;
        }
        List entries = loadEntries();
        if (entries == null) {
            return;
        }
        ArrayList kept = new ArrayList(entries);
        // Entries accepted by the IdMatcher built from 2 and nowMs are removed from the copy. The
        // store is rewritten only when the count changed.
        kept.removeIf(new IdMatcher(2, nowMs));
        if (kept.size() != entries.size()) {
            this.store.saveEntries(kept);
        }
    }

    /**
     * Returns 2 when the same user and execution id are already queued with the same digest, and 3
     * when the digest differs. Returns 4 when the stored list is unusable, no room can be made, or
     * the save fails. Otherwise returns 1 after saving.
     */
    public final synchronized int enqueue(RunSubmission submission) {
        List existing = loadEntries();
        if (existing == null) {
            return 4;
        }
        Iterator it = existing.iterator();
        while (it.hasNext()) {
            AckRequest current = (AckRequest) it.next();
            // Duplicates are detected on user and execution id only; the digest just decides
            // between 2 and 3.
            if (current.userId == submission.userId && current.executionId.equals(submission.clientId)) {
                return !current.digest.equals(submission.digest) ? 3 : 2;
            }
        }
        ArrayList next = new ArrayList(existing);
        // New entries start in status 1, with zero attempts, a next-attempt time of 0 and no
        // error.
        next.add(new AckRequest(submission.userId, submission.clientId, submission.runId, submission.digest, submission.payload, 1, 0, 0L, null));
        // The cap of 100 matches the limit in loadEntries. With 100 stored entries, adding makes
        // 101, and removing one status-2 entry brings it back to 100. If no such entry exists,
        // nothing is saved.
        while (next.size() > 100) {
            // Drop the first entry in status 2, never the one just added.
            int oldestConfirmed = -1;
            for (int i = 0; i < next.size() - 1; i++) {
                if (((AckRequest) next.get(i)).status == 2) {
                    oldestConfirmed = i;
                    break;
                }
            }
            if (oldestConfirmed < 0) {
                return 4;
            }
            next.remove(oldestConfirmed);
        }
        return this.store.saveEntries(next) ? 1 : 4;
    }

    /**
     * Records a failed upload on the stored copy of the entry, located through indexOfEntry. The
     * method does nothing if the list is unusable or the entry is no longer present.
     */
    public final synchronized void markFailed(AckRequest entry, String error, long now) {
        List failures = loadEntries();
        if (failures == null) {
            return;
        }
        ArrayList next = new ArrayList(failures);
        int index = indexOfEntry(next, entry);
        if (index < 0) {
            return;
        }
        AckRequest updated;
        if (isRetryable(error)) {
            AckRequest current = (AckRequest) next.get(index);
            // Attempts stop counting at 30, and the shift is limited to 5, so the multiplier never
            // exceeds 32. Worked delays: attempt 1 waits 30000 ms, attempt 2 waits 60000 ms, and
            // attempt 3 waits 120000 ms. Attempt 6 computes 960000 ms, which the cap lowers to
            // 900000 ms.
            int attempts = Math.min(current.attempts + 1, 30);
            // Exponential backoff: 30 s doubling per attempt, capped at 15 minutes.
            long nextAttemptAtMs = now + Math.min(900000L, (1L << Math.min(attempts - 1, 5)) * 30000L);
            updated = new AckRequest(current.userId, current.executionId, current.clientRunId, current.digest, current.payload, 1, attempts, nextAttemptAtMs, error);
        } else {
            AckRequest current = (AckRequest) next.get(index);
            // A non-retryable error moves the entry to status 2, with a next-attempt time of
            // Long.MAX_VALUE so it never comes due. Status 2 is also what makes the entry eligible
            // for eviction in enqueue.
            updated = new AckRequest(current.userId, current.executionId, current.clientRunId, current.digest, current.payload, 2, current.attempts + 1, Long.MAX_VALUE, error);
        }
        next.set(index, updated);
        this.store.saveEntries(next);
    }
}
