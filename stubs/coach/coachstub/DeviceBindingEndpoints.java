// Stand-in for the coach service's glasses-agent bindings: one AIUI ID bound to one account, unbind
// requests that wait for review, and the glasses status the app reports for its binding.
package coachstub;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeviceBindingEndpoints implements CoachStub.Endpoints {
    static final String BINDINGS = "/coach/device-bindings";
    static final String REQUESTS = "/coach/device-bindings/unbind-requests";
    /** AIUI ID -> owner, across users: an ID is bound to one account at a time. */
    static final Map<String, Long> holders = new HashMap<>();

    @Override
    public void register(Routes r) {
        r.get(BINDINGS, c -> list(c.owner()));
        r.post(BINDINGS + "/install-sync", c -> list(c.owner()));
        r.post(BINDINGS + "/claim", c -> claim(c.owner(), c.json()));
        r.get(REQUESTS, c -> new JSONObject().put("requests", Store.list(c.owner(), REQUESTS)));
        r.delete(REQUESTS + "/{id}", c -> cancel(c.owner(), c.param("id")));
        r.post(BINDINGS + "/glasses-status", c -> Store.putDoc(c.owner(), BINDINGS + "/glasses-status",
                c.json().put("received_at", Store.now())));
        r.get(BINDINGS + "/glasses-status", c -> Store.hasDoc(c.owner(), BINDINGS + "/glasses-status")
                ? Store.doc(c.owner(), BINDINGS + "/glasses-status") : Reply.error(404, "no glasses status"));
        r.post(BINDINGS + "/{binding}/unbind-requests", c -> requestUnbind(c.owner(), c.param("binding"), c.json()));
        r.post("/coach/apk-installation-credential", c -> installation(c.owner()));
    }

    /** The installation identity the app sends with its binding calls: issued once per account, then the same. */
    static synchronized JSONObject installation(long uid) throws Exception {
        String name = "/coach/apk-installation-credential";
        if (!Store.hasDoc(uid, name)) {
            Store.putDoc(uid, name, new JSONObject().put("installation_id", "apk-" + java.util.UUID.randomUUID())
                    .put("installation_credential", java.util.UUID.randomUUID().toString().replace("-", "")
                            + java.util.UUID.randomUUID().toString().replace("-", "")));
        }
        return new JSONObject().put("installation", Store.doc(uid, name));
    }

    static JSONObject list(long uid) throws Exception {
        return new JSONObject().put("bindings", Store.list(uid, BINDINGS));
    }

    /** Binds an 8-character AIUI ID of letters and digits; 409 when the account or the ID is already bound. */
    static Object claim(long uid, JSONObject body) throws Exception {
        String aiuiId = body.optString("aiui_id", "").trim().toUpperCase();
        if (!aiuiId.matches("[A-Z0-9]{8}") || !aiuiId.matches(".*[A-Z].*") || !aiuiId.matches(".*[0-9].*")) {
            return Reply.error(400, "invalid aiui_id");
        }
        synchronized (holders) {
            if (Store.list(uid, BINDINGS).length() > 0) return Reply.error(409, "account already has a binding");
            if (holders.containsKey(aiuiId)) return Reply.error(409, "aiui_id already bound");
            String alias = body.optString("agent_alias", "").trim();
            long id = Store.nextId();
            JSONObject binding = new JSONObject()
                    .put("id", "binding-" + id)
                    .put("binding_id", "binding-" + id)
                    .put("aiui_id", aiuiId)
                    .put("agent_id", "agent-" + id)
                    .put("device_name", alias.isEmpty() ? "SmartRun" : alias)
                    .put("note", "")
                    .put("revision", 1)
                    .put("bound_at", Store.now());
            Store.add(uid, BINDINGS, binding);
            holders.put(aiuiId, uid);
            return new JSONObject().put("binding", binding);
        }
    }

    /** An unbind request for the caller's binding, naming its current AIUI ID; one pending request at a time. */
    static Object requestUnbind(long uid, String bindingId, JSONObject body) throws Exception {
        JSONObject binding = Store.find(uid, BINDINGS, bindingId);
        if (binding == null) return Reply.error(404, "binding not found");
        if (!binding.getString("aiui_id").equalsIgnoreCase(body.optString("aiui_id", "").trim())) {
            return Reply.error(409, "aiui_id changed");
        }
        JSONArray requests = Store.list(uid, REQUESTS);
        for (int i = 0; i < requests.length(); i++) {
            JSONObject r = requests.getJSONObject(i);
            if (bindingId.equals(r.optString("binding_id")) && "pending".equals(r.optString("status"))) {
                return Reply.error(409, "pending unbind request already exists");
            }
        }
        return Store.add(uid, REQUESTS, new JSONObject()
                .put("binding_id", bindingId)
                .put("aiui_id", binding.getString("aiui_id"))
                .put("status", "pending")
                .put("reason", body.optString("reason", ""))
                .put("requested_at", Store.now()));
    }

    static Object cancel(long uid, String requestId) throws Exception {
        JSONObject request = Routes.found(Store.find(uid, REQUESTS, requestId));
        if (!"pending".equals(request.optString("status"))) return Reply.error(409, "request is not pending");
        return Store.update(uid, REQUESTS, requestId, new JSONObject().put("status", "cancelled"), true);
    }

    /**
     * The back-office review of an unbind request (status "approved" or "rejected"); an approval
     * releases the binding and its AIUI ID. There is no review endpoint: only test code calls this.
     */
    public static void review(long uid, String requestId, String status) throws Exception {
        JSONObject request = Routes.found(Store.find(uid, REQUESTS, requestId));
        Store.update(uid, REQUESTS, requestId, new JSONObject().put("status", status)
                .put("reviewed_at", Store.now()), true);
        if ("approved".equals(status)) {
            synchronized (holders) {
                Store.remove(uid, BINDINGS, request.getString("binding_id"));
                holders.remove(request.getString("aiui_id"));
            }
        }
    }
}
