/*
 * Checks an entitlements JSON response strictly and turns it into an EntitlementResult for one
 * feature. Any failed check or thrown exception gives "unconfirmed" with allowed false.
 * isPaidRequired separately recognizes a 402 error message that names a known feature.
 */
package app.entitlement;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONObject;

public abstract class EntitlementParser {
    public static final HashSet knownFeatures = new HashSet(Arrays.asList("ai_coach", "ai_training", "realtime_companion"));
    public static final HashSet knownReasons = new HashSet(Arrays.asList("allowed", "paid_required", "expired", "revoked", "not_configured"));

    /**
     * A denial with ttlMillis 0 and the given reason.
     */
    public static EntitlementResult reasonResult(String reason) {
        return new EntitlementResult(0, reason, false);
    }

    /**
     * For example, HTTP 402: {"detail":{"code":"paid_ai_required","feature":"ai_coach"}} gives
     * true; bad JSON, an unknown feature or another status gives false.
     */
    public static boolean isPaidRequired(String message) {
        boolean bl = false;
        if (message != null && message.startsWith("HTTP 402:")) {
            // 123 is '{', where the JSON body starts
            int indexOf = message.indexOf(123);
            if (indexOf < 0) return false;
            try {
                JSONObject detail = new JSONObject(message.substring(indexOf)).optJSONObject("detail");
                if (detail != null && "paid_ai_required".equals(detail.optString("code")) && knownFeatures.contains(detail.optString("feature"))) {
                    bl = true;
                }
            }
            catch (Exception exception) {
            }
        }
        return bl;
    }

    public static EntitlementResult parse(long l, String feature, JSONObject jSONObject) {
        // The first argument is the signed-in user's id; any non-positive id is rejected before
        // the JSON is looked at.
        if (l <= 0) {
            return EntitlementParser.reasonResult("unconfirmed");
        }
        try {
            if (!knownFeatures.contains(feature)) return EntitlementParser.reasonResult("unconfirmed");
            if (jSONObject == null) {
                return EntitlementParser.reasonResult("unconfirmed");
            }
            // opt gives Integer or Long only for integral JSON numbers, so 1.0 or "1" fails these
            // checks.
            if (!(jSONObject.opt("schema_version") instanceof Integer || jSONObject.opt("schema_version") instanceof Long) || jSONObject.getLong("schema_version") != 1) return EntitlementParser.reasonResult("unconfirmed");
            if (!(jSONObject.opt("user_id") instanceof Integer || jSONObject.opt("user_id") instanceof Long) || jSONObject.getLong("user_id") != l) return EntitlementParser.reasonResult("unconfirmed");
            if (!(jSONObject.opt("token_version") instanceof Integer || jSONObject.opt("token_version") instanceof Long) || jSONObject.getLong("token_version") <= 0) return EntitlementParser.reasonResult("unconfirmed");
            // server_time must be an ISO-8601 instant; it is also the base from which the lifetime
            // of a grant is measured below.
            Instant serverTime = Instant.parse(jSONObject.getString("server_time"));
            if (!jSONObject.has("expires_at")) {
                return EntitlementParser.reasonResult("unconfirmed");
            }
            // Only validates the timestamp; a malformed value ends in the catch below
            if (!jSONObject.isNull("expires_at")) {
                Instant.parse(jSONObject.getString("expires_at"));
            }
            JSONObject features = jSONObject.getJSONObject("features");
            HashSet keys = new HashSet();
            Iterator iterator = features.keys();
            while (iterator.hasNext()) {
                keys.add(iterator.next());
            }
            // The feature keys must match exactly: any extra or missing key rejects the whole
            // response.
            if (!keys.equals(knownFeatures)) {
                return EntitlementParser.reasonResult("unconfirmed");
            }
            // Every feature is checked for consistency, not only the requested one, so one bad
            // entry rejects all.
            for (Object name : knownFeatures) {
                JSONObject entry = features.getJSONObject((String) name);
                if (!(entry.opt("allowed") instanceof Boolean) || !(entry.opt("available") instanceof Boolean) || !knownReasons.contains(entry.optString("reason")) || !entry.has("expires_at")) {
                    return EntitlementParser.reasonResult("unconfirmed");
                }
                if (!entry.isNull("expires_at")) {
                    Instant.parse(entry.getString("expires_at"));
                }
                boolean allowed = entry.getBoolean("allowed");
                boolean available = entry.getBoolean("available");
                // allowed true requires available true and reason "allowed"; allowed false may not
                // carry reason "allowed".
                if (allowed && (!available || !"allowed".equals(entry.getString("reason")))) {
                    return EntitlementParser.reasonResult("unconfirmed");
                }
                if (!allowed && "allowed".equals(entry.getString("reason"))) {
                    return EntitlementParser.reasonResult("unconfirmed");
                }
            }
            JSONObject requested = features.getJSONObject(feature);
            if (!requested.getBoolean("allowed")) {
                // A denied feature reports the server's reason, which is one of knownReasons other
                // than "allowed".
                return EntitlementParser.reasonResult(requested.getString("reason"));
            }
            // The lifetime uses server time, not the local clock, and is capped at 60000 ms. An
            // expiry 30 seconds after server_time gives 30000, and 5 minutes after gives 60000.
            long ttl = requested.isNull("expires_at") ? 60000L : Math.min(60000L, Duration.between(serverTime, Instant.parse(requested.getString("expires_at"))).toMillis());
            // An expiry at or before server_time gives a result of "expired".
            if (ttl <= 0) return EntitlementParser.reasonResult("expired");
            return new EntitlementResult(ttl, "allowed", true);
        }
        catch (Exception exception) {
            return EntitlementParser.reasonResult("unconfirmed");
        }
    }
}
