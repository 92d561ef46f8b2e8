// Stand-in for the coach service's account paths: profile (/me), goals, AI entitlements (always
// unpaid here) and the app update manifest (https://updates.example/downloads/app-update.json).
package coachstub;

import org.json.JSONObject;

final class AccountEndpoints implements CoachStub.Endpoints {
    @Override
    public void register(Routes r) {
        r.get("/me", c -> me(c.owner()));
        // The app PUTs partial profiles (e.g. only share_location), so PUT merges like PATCH.
        r.put("/me", c -> updateMe(c.owner(), c.json()));
        r.patch("/me", c -> updateMe(c.owner(), c.json()));
        r.collection("/goals", null);
        r.get("/me/ai-entitlements", c -> entitlements(c.owner()));
        // The update manifest lists the releases published on the stand-in (none unless a test
        // publishes one), so the app sees no newer version by default.
        r.get("/downloads/app-update.json", c -> new JSONObject().put("schema_version", 1)
                .put("releases", Store.list(0, "releases")));
    }

    /** Body fields live under "profile" in the reply; the others (nickname, city, ...) at the top. */
    static final java.util.Set<String> PROFILE_KEYS = java.util.Set.of(
            "gender", "height_cm", "weight_kg", "birth_date", "training_intent", "resting_hr", "max_hr");

    static JSONObject updateMe(long uid, JSONObject body) throws Exception {
        JSONObject doc = Store.doc(uid, "/me");
        JSONObject profile = doc.optJSONObject("profile");
        if (profile == null) profile = new JSONObject();
        JSONObject top = new JSONObject();
        for (java.util.Iterator<String> it = body.keys(); it.hasNext(); ) {
            String key = it.next();
            if (key.equals("id") || key.equals("phone")) continue;
            if (PROFILE_KEYS.contains(key)) profile.put(key, body.get(key));
            else top.put(key, body.get(key));
        }
        Store.mergeDoc(uid, "/me", top.put("profile", profile));
        return me(uid);
    }

    static JSONObject me(long uid) throws Exception {
        // An account that has not accepted the AI data sharing holds version 0 of it.
        JSONObject me = Store.doc(uid, "/me").put("id", uid);
        return me.has("accepted_ai_sharing_v") ? me : me.put("accepted_ai_sharing_v", 0);
    }

    /** The refusal of an AI answer (coach chat, meal estimates) until the account allows AI data sharing (v1); else null. */
    static Reply withoutAiConsent(long uid) throws Exception {
        return Store.doc(uid, "/me").optInt("accepted_ai_sharing_v") == 1 ? null : Reply.error(403, "ai_data_sharing_consent_required");
    }

    /** Every feature denied as not paid: the stand-in sells nothing. */
    static JSONObject entitlements(long uid) throws Exception {
        JSONObject features = new JSONObject();
        for (String f : new String[] {"ai_coach", "ai_training", "realtime_companion"}) {
            features.put(f, new JSONObject().put("allowed", false).put("available", false)
                    .put("reason", "paid_required").put("expires_at", JSONObject.NULL));
        }
        return new JSONObject().put("schema_version", 1).put("user_id", uid)
                .put("token_version", AuthEndpoints.tokenVersion(uid)).put("server_time", Store.now())
                .put("expires_at", JSONObject.NULL).put("features", features);
    }
}
