// Stand-in for the coach service's account paths: profile (/me), goals, AI entitlements (always
// unpaid here) and the app update manifest (https://updates.example/downloads/app-update.json).
package coachstub;

import org.json.JSONObject;

final class AccountEndpoints implements CoachStub.Endpoints {
    @Override
    public void register(Routes r) {
        r.get("/me", c -> me(c.owner()));
        // The app PUTs partial profiles (e.g. only share_location), so PUT merges like PATCH.
        r.put("/me", c -> { Store.mergeDoc(c.owner(), "/me", c.json()); return me(c.owner()); });
        r.patch("/me", c -> { Store.mergeDoc(c.owner(), "/me", c.json()); return me(c.owner()); });
        r.collection("/goals", "goals");
        r.get("/me/ai-entitlements", c -> entitlements(c.owner()));
    }

    static JSONObject me(long uid) throws Exception {
        return Store.doc(uid, "/me").put("id", uid);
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
