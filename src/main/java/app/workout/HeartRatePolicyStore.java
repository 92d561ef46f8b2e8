/*
 * Persists one serialized policy per user id in a private SharedPreferences file. Each policy is
 * wrapped in a record holding a version and the owner id, under a key built from that id.
 * storePolicy parses the response, writes it with commit, then calls loadPolicy to read the record
 * back and compares every field. loadPolicy validates both the wrapper and the policy again on
 * every read. A validation failure, a mismatch or a failed write calls forgetOwner, which adds the
 * id to cachedOwners before removing the key. loadPolicy then returns null for that id until a
 * later successful write removes it from the set.
 */
package app.workout;

import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Persists the latest heart-rate policy per user.
 */
public final class HeartRatePolicyStore {
    /**
     * The exact top-level keys of a stored record; loadPolicy treats any other key set as a
     * mismatch and forgets the owner.
     */
    public static final Set<String> recordKeys;
    public final PolicyPrefs prefs;
    // Owners invalidated in this process; they stay hidden even if removing
    // their stored record could not be committed.
    public final ConcurrentHashMap.KeySetView<Long, Boolean> cachedOwners =
        ConcurrentHashMap.newKeySet();

    static {
        String[] keys = {"record_version", "owner_user_id", "policy"};
        HashSet<String> set = new HashSet<String>(3);
        for (String key : keys) {
            Objects.requireNonNull(key);
            if (!set.add(key)) {
                throw new IllegalArgumentException("duplicate element: " + key);
            }
        }
        recordKeys = Collections.unmodifiableSet(set);
    }

    /**
     * Opens the preferences through the application context; MODE_PRIVATE limits the file to this
     * app.
     */
    public HeartRatePolicyStore(Context context) {
        prefs = new PolicyPrefs(context.getApplicationContext()
            .getSharedPreferences("fpsr_heart_rate_policy", Context.MODE_PRIVATE));
    }

    public static long readLong(String key, JSONObject node) {
        Object value = node.opt(key);
        if (value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long)
            return ((Number) value).longValue();
        throw new IllegalArgumentException(key + " must be an integer");
    }

    public HeartRatePolicy loadPolicy(long currentUserId, long nowMs) {
        // Non-positive user ids or clock values are never looked up.
        if (currentUserId <= 0L || nowMs <= 0L) return null;
        // An id in cachedOwners reads as absent even if its key is still in the file.
        if (cachedOwners.contains(currentUserId)) return null;

        String serialized;
        try {
            serialized = prefs.prefs.getString("heart_rate_policy_owner_" + currentUserId, null);
        } catch (Throwable ignored) {
            return null;
        }
        if (serialized == null || serialized.trim().isEmpty()) return null;

        try {
            JSONObject record = new JSONObject(serialized);
            boolean keysMatch;
            // Checking the key count first skips building the key set when the sizes already
            // differ.
            if (record.length() != recordKeys.size()) {
                keysMatch = false;
            } else {
                Set<String> observed = new HashSet<String>();
                for (Iterator<String> keys = record.keys(); keys.hasNext(); ) observed.add(keys.next());
                keysMatch = observed.equals(recordKeys);
            }
            if (keysMatch) {
                long recordVersion = readLong("record_version", record);
                if (recordVersion < Integer.MIN_VALUE || recordVersion > Integer.MAX_VALUE)
                    throw new IllegalArgumentException("record_version is outside int range");
                // The owner id inside the record must equal the requested id, so a record under
                // one key cannot serve another user.
                if ((int) recordVersion == 1 && readLong("owner_user_id", record) == currentUserId) {
                    // parse re-checks the timestamps against nowMs, so an expired record throws
                    // here and the catch forgets the owner.
                    HeartRatePolicy policy = HeartRatePolicy.parse(nowMs, record.getJSONObject("policy"));
                    if (!policy.isUsable()) { forgetOwner(currentUserId); return null; }
                    return policy;
                }
            }
            forgetOwner(currentUserId); return null;
        } catch (Throwable ignored) {
            forgetOwner(currentUserId);
            return null;
        }
    }

    /**
     * Stores the response's heart_rate_policy for the owner while its source is
     * usable and it has not expired. A failed write or a mismatching read-back
     * forgets the owner.
     */
    public void storePolicy(long ownerUserId, long nowMs, JSONObject attestation) {
        if (ownerUserId <= 0L) return;
        HeartRatePolicy policy;
        try {
            JSONObject node = attestation.optJSONObject("heart_rate_policy");
            if (node == null) throw new IllegalArgumentException("heart_rate_policy missing");
            policy = HeartRatePolicy.parse(nowMs, node);
        } catch (Throwable ignored) {
            // A malformed response leaves the stored policy untouched.
            return;
        }
        // A policy that parses but is not usable erases the owner's previous record, whereas a
        // parse failure leaves it in place.
        if (!policy.isUsable()) { forgetOwner(ownerUserId); return; }
        if (ownerUserId <= 0L || nowMs <= 0L || !policy.isUsable() || nowMs >= policy.expiresAtMs) {
            return;
        }

        boolean stored;
        try {
            JSONObject wrapper = new JSONObject()
                .put("record_version", 1)
                .put("owner_user_id", ownerUserId)
                .put("policy", policy.toJson());
            // commit() is synchronous and reports whether the write was persisted.
            stored = prefs.prefs.edit().putString("heart_rate_policy_owner_" + ownerUserId,
                wrapper.toString()).commit();
            if (!stored) { forgetOwner(ownerUserId); return; }
            // The id leaves cachedOwners only after a committed write, and this must happen before
            // the read-back, or loadPolicy would return null.
            cachedOwners.remove(ownerUserId);
        } catch (Throwable ignored) {
            forgetOwner(ownerUserId); return;
        }
        // The read-back goes through the same validation a later load uses; a null result or any
        // differing field forgets the owner.
        HeartRatePolicy roundTrip = loadPolicy(ownerUserId, nowMs);
        if (roundTrip == null || roundTrip.schemaVersion != policy.schemaVersion
            || roundTrip.maxHrBpm != policy.maxHrBpm || !roundTrip.source.equals(policy.source)
            || roundTrip.issuedAtMs != policy.issuedAtMs
            || roundTrip.expiresAtMs != policy.expiresAtMs) {
            forgetOwner(ownerUserId);
        }
    }

    public void forgetOwner(long ownerUserId) {
        if (ownerUserId <= 0L) return;
        // Hide the owner in memory even if the removal cannot be committed.
        cachedOwners.add(ownerUserId);
        try {
            // The commit result and any exception are ignored; cachedOwners alone keeps the id
            // hidden for the rest of this process.
            prefs.prefs.edit().remove("heart_rate_policy_owner_" + ownerUserId).commit();
        } catch (Throwable ignored) {}
    }

}
