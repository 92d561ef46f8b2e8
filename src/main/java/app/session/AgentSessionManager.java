package app.session;

import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import app.agent.AgentReceipts;
import app.workout.IndoorChatContext;
import app.workout.VoiceCoachSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Opens, reuses and closes agent sessions scoped to the signed-in owner and client epoch. */
public final class AgentSessionManager {
    /**
     * Receipts and cached entries are accepted only when their schema_version equals this value.
     */
    private static final int SCHEMA = 1;
    private static final long CLOSE_RETRY_MILLIS = 30_000L;
    public static final k4.x_2 JSON;
    public static final Map<AgentSessionManager, Boolean> managers;
    // Owner keys that may no longer send agent requests.
    public static final ConcurrentHashMap.KeySetView<String, Boolean> revokedOwners;
    /**
     * Shared across all managers, so two managers with the same baseUrl and key serialize on the
     * same lock.
     */
    public static final ConcurrentHashMap<String, Object> sessionLocks;
    public final ConcurrentHashMap<String, String> sessionIds = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<k4.i, k4.i> pendingCalls = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<k4.i, IdentitySnapshot> pendingOwners = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Long> closeAttempts = new ConcurrentHashMap<>();
    public final String baseUrl;
    public final k4.B_2 httpClient;
    public final IdentitySource identity;
    public final androidx.appcompat.app.u_2 cache;

    static {
        JSON = k4.E_2.j("application/json; charset=utf-8");
        // Weak keys let a registered manager be garbage-collected once nothing else refers to it.
        managers = Collections.synchronizedMap(new WeakHashMap<>());
        revokedOwners = ConcurrentHashMap.newKeySet();
        sessionLocks = new ConcurrentHashMap<>();
    }

    public AgentSessionManager(String baseUrl, k4.B_2 httpClient, IdentitySource identity, androidx.appcompat.app.u_2 cache) {
        this.baseUrl = baseUrl; this.httpClient = httpClient; this.identity = identity; this.cache = cache;
        managers.put(this, Boolean.TRUE);
    }

    /**
     * For example, owner 42, instance "abc" and epoch "3" give "42:abc:3".
     */
    public static String sessionKey(IdentitySnapshot snapshot) { return snapshot.userId + ":" + snapshot.clientInstanceId + ":" + snapshot.clientEpoch; }

    public static boolean isActivityType(String type) {
        return Arrays.asList(new String[]{"running", "cycling", "rowing", "hiking", "mountaineering", "trail_running",
                "citywalk"}).contains(type);
    }

    public static JSONObject buildCacheEntry(IdentitySnapshot snapshot, String sessionId) throws JSONException {
        return new JSONObject().put("owner", snapshot.userId).put("client_instance_id", snapshot.clientInstanceId)
                .put("client_epoch", snapshot.clientEpoch).put("session_id", sessionId);
    }

    public static boolean isSchemaVersionOne(JSONObject value) {
        Object version = value.opt("schema_version");
        // Only integral JSON numbers count, so 1.0 or "1" is rejected.
        return (version instanceof Integer || version instanceof Long) && ((Number) version).longValue() == SCHEMA;
    }

    /** Derives a stable id from the first client-supplied id field, or a random one when none is set. */
    public static String deriveRequestId(String prefix, JSONObject value) {
        String[] fields = {"client_request_id", "client_action_id", "client_execution_id", "client_checkin_id", "event_id",
                "retry_message_id"};
        // Fields are checked in the fixed order above, and the first non-empty one wins.
        for (int index = 0; index < 6; index++) {
            String field = fields[index];
            String id = value.optString(field, "");
            if (!id.isEmpty()) {
                // This is a name-based UUID, so the same prefix, field and id always give the same
                // request id across retries.
                return UUID.nameUUIDFromBytes((prefix + ":" + field + ":" + id).getBytes(StandardCharsets.UTF_8)).toString();
            }
        }
        return UUID.randomUUID().toString();
    }

    public final void closeSessions(IdentitySnapshot snapshot, boolean superseded) {
        // A full close (not superseded) also reaches calls still in flight for exactly this owner,
        // instance and epoch.
        if (!superseded) {
            for (Map.Entry<k4.i, IdentitySnapshot> pending : pendingOwners.entrySet()) {
                if (sessionKey(snapshot).equals(sessionKey(pending.getValue()))) {
                    k4.i slot = pending.getKey();
                    k4.i call = pendingCalls.get(slot);
                    if (call != null) ((o4.i) call).d();
                }
            }
        }
        Map<String, String> loaded = new HashMap<>();
        androidx.appcompat.app.u_2 saved = cache;
        if (saved != null) loaded.putAll(saved.H());
        String instanceId = snapshot.clientInstanceId;
        long owner = snapshot.userId;
        for (Map.Entry<String, String> entry : sessionIds.entrySet()) {
            try {
                // The prefix omits the epoch, so sessions from every epoch of this owner and
                // instance are candidates.
                if (entry.getKey().startsWith(owner + ":" + instanceId + ":")) {
                    // Stored entries win over in-memory ones for the same key.
                    loaded.putIfAbsent(entry.getKey(), buildCacheEntry(snapshot, entry.getValue()).toString());
                }
            } catch (Exception ignored) {}
        }
        for (Map.Entry<String, String> entry : loaded.entrySet()) {
            String sessionId;
            long now;
            try {
                JSONObject stored = new JSONObject(entry.getValue());
                // When superseded, the current epoch's sessions are kept and only older epochs are
                // closed.
                if (stored.optLong("owner") != owner || !instanceId.equals(stored.optString("client_instance_id"))
                        || superseded && snapshot.clientEpoch.equals(stored.optString("client_epoch"))) continue;
                sessionId = stored.getString("session_id");
                // Entries with a session_id that is not a UUID are skipped and never sent in a
                // URL.
                UUID.fromString(sessionId);
                now = System.currentTimeMillis();
            } catch (Exception ignored) {
                continue;
            }
            try {
                // A key is closed at most once per 30 s: attempts at 0 and 20000 ms send only one
                // request, and a third at 31000 ms sends again.
                Long old = closeAttempts.putIfAbsent(entry.getKey(), now);
                if (old != null) { if (now - old < CLOSE_RETRY_MILLIS) continue; closeAttempts.put(entry.getKey(), now); }
                E4.c_2 builder = new E4.c_2(9);
                builder.D(baseUrl + "/coach/agent/sessions/" + sessionId + "/close");
                builder.t("Authorization", "Bearer " + snapshot.token);
                builder.v("POST", k4.b_2.c("", JSON));
                D1.h closeRequest = builder.g();
                String key = entry.getKey();
                k4.A_2 clientBuilder = httpClient.a();
                clientBuilder.b(5L, TimeUnit.SECONDS);
                k4.B_2 closeClient = new k4.B_2(clientBuilder);
                new o4.i(closeClient, closeRequest, false).e(new androidx.appcompat.app.u_2(this, 19, key));
            } catch (Exception ignored) {}
        }
    }

    public final k4.G_2 execute(D1.h request, AgentAction action, IdentitySnapshot snapshot, k4.i slot) throws IOException {
        // Registered before sending so that closeSessions can find this slot's call while it runs.
        if (slot != null) pendingOwners.put(slot, snapshot);
        try { return sendCommand(request, action, snapshot, slot); } finally {
            // Always unregistered, even on failure, so no stale call stays reachable.
            if (slot != null) { pendingCalls.remove(slot); pendingOwners.remove(slot); }
        }
    }

    public final k4.G_2 sendCommand(D1.h request, AgentAction action, IdentitySnapshot snapshot, k4.i slot) throws IOException {
        // The identity is rechecked after every blocking step, so a sign-out or epoch change
        // mid-request discards the result.
        checkEpoch(snapshot);
        String epoch = snapshot.clientEpoch;
        // Sessions from earlier epochs are closed before a session for the current epoch is
        // resolved.
        if (cache != null) closeSessions(snapshot, true);
        String sessionId;
        try {
            sessionId = resolveSessionId(action, snapshot, slot);
        } catch (HttpStatusException e) {
            ArrayList<String> headers = new ArrayList<>(20);
            k4.H_2 rejectedBody = k4.I.h(e.body, JSON);
            int code = e.statusCode;
            if (code < 0) throw new IllegalStateException("code < 0: " + code);
            k4.u_2 emptyHeaders = new k4.u_2(headers.toArray(new String[0]));
            return new k4.G_2(request, k4.C_2.HTTP_1_1, "Agent session rejected", code, null, emptyHeaders, rejectedBody, null, null, null, 0L, 0L, null);
        }
        String phase = action.phase, domain = action.domain, requestId = action.requestId;
        JSONObject payload = new JSONObject();
        try {
            // The receipt check below compares against these same epoch, domain, phase and request
            // id values.
            payload.put("schema_version", 1).put("client_request_id", requestId).put("client_epoch", epoch).put("action", action.action).put("domain", domain).put("phase", phase).put("payload", action.payload).put("context", action.extras);
            AgentConfirmation confirmation = action.confirmation;
            if (confirmation != null) payload.put("confirmation", new JSONObject().put("explicit", true).put("client_action_id", confirmation.actionId).put("expected_revision", confirmation.expectedRevision));
            else payload.put("confirmation", JSONObject.NULL);
            if (action.locale != null) payload.put("locale", action.locale);
        } catch (Exception e) { throw new IOException("invalid agent command", e); }
        checkEpoch(snapshot);
        boolean event = action.event;
        D1.h command = postAgentRequest("/coach/agent/sessions/" + sessionId + (event ? "/events" : "/turns"), payload, snapshot);
        IndoorChatContext indoor = (IndoorChatContext) ((Map<?, ?>) request.f).get(IndoorChatContext.class);
        if (indoor != null) {
            // The request fails if the indoor scope changed after its context was captured.
            if (!indoor.scopeSource.matches(indoor.scope)) throw new IOException("chat_scope_changed");
            try {
                y4.i buffer = new y4.i();
                k4.E_2 commandBody = (k4.E_2) command.e;
                if (commandBody == null) throw new IOException("chat_body_missing");
                commandBody.r(buffer);
                JSONObject patched = new JSONObject(buffer.r());
                JSONObject context = new JSONObject(indoor.contextJson);
                // Elapsed time uses the monotonic clock, so wall-clock changes do not affect it.
                VoiceCoachSession.stampElapsed(SystemClock.elapsedRealtime() - indoor.capturedAt, context);
                patched.getJSONObject("payload").put("indoor_experience", context);
                // The context section gets its own copy instead of sharing one JSONObject with the
                // payload.
                patched.getJSONObject("context").put("indoor_experience", new JSONObject(context.toString()));
                E4.c_2 builder = command.m();
                builder.v("POST", k4.b_2.c(patched.toString(), VoiceCoachSession.jsonMediaType));
                command = builder.g();
            } catch (JSONException e) { throw new IOException("chat_context_invalid", e); }
            checkEpoch(snapshot);
        }
        k4.G_2 response = runCall(command, slot);
        try (response) {
            k4.I responseBody = response.g;
            String body = responseBody == null ? "" : responseBody.l();
            checkEpoch(snapshot);
            if (!response.isSuccessful()) {
                k4.F_2 failed = response.c();
                failed.a = request;
                failed.g = k4.I.h(body, JSON);
                return failed.a();
            }
            JSONObject receipt;
            try {
                receipt = new JSONObject(body);
                // A receipt must echo the session, epoch, domain, phase and request id of this
                // command, or it is rejected.
                if (!isSchemaVersionOne(receipt) || !sessionId.equals(receipt.optString("session_id"))
                        || !epoch.equals(receipt.optString("client_epoch")) || !domain.equals(receipt.optString("domain"))
                        || !phase.equals(receipt.optString("phase")) || !requestId.equals(receipt.optString("client_request_id")))
                    throw new IllegalArgumentException("identity");
                String status = receipt.optString("status");
                if (!"completed".equals(status) && !"degraded".equals(status) && !"queued".equals(status) && !"awaiting_confirmation".equals(status)) throw new IllegalArgumentException("status");
                String engine = receipt.optString("engine");
                if (!"dsh_agent".equals(engine) && !"domain_rules".equals(engine)) throw new IllegalArgumentException("engine");
                // "queued" and "awaiting_confirmation" are valid statuses but surface as errors,
                // e.g. "agent_turn_pending:queued".
                if (!"completed".equals(status) && !"degraded".equals(status)) throw new IOException((event ? "agent_event_pending:" : "agent_turn_pending:") + status);
                AgentReceipts.checkLocale(action.locale, receipt);
                if (!receipt.has("data") || receipt.isNull("data")) throw new IllegalArgumentException("data");
            } catch (IOException e) { throw e; } catch (Exception e) { throw new IOException("agent_invalid_receipt", e); }
            Object data = receipt.opt("data");
            if (!(data instanceof JSONObject) && !(data instanceof JSONArray)) throw new IOException("agent_invalid_receipt: data must be object or array");
            String dataJson = data.toString();
            checkEpoch(snapshot);
            k4.F_2 rewrite = response.c();
            rewrite.a = request;
            rewrite.c("X-Sport-Agent-Session", sessionId);
            rewrite.c("X-Sport-Agent-Engine", receipt.optString("engine", "unknown"));
            rewrite.c("X-Sport-Agent-Status", receipt.optString("status"));
            // Any server-sent locale header is dropped, so the header appears only when the action
            // carries a locale.
            rewrite.f.r("X-Sport-Agent-Response-Locale");
            // The caller sees only the receipt's data as the body, with session, engine and status
            // moved into headers.
            rewrite.g = k4.I.h(dataJson, JSON);
            if (action.locale != null) rewrite.c("X-Sport-Agent-Response-Locale", action.locale);
            return rewrite.a();
        }
    }

    public final String resolveSessionId(AgentAction action, IdentitySnapshot snapshot, k4.i slot) throws IOException {
        // An id in extras takes precedence over one in the payload, and having neither means a
        // general scope.
        String domainId = action.extras.optString("activity_session_id", action.payload.optString("activity_session_id", ""));
        String scopeType = domainId.isEmpty() ? "general" : "workout";
        // The key includes the epoch, domain and subject, e.g. "42:abc:3:coach:workout:run-7".
        String key = snapshot.userId + ":" + snapshot.clientInstanceId + ":" + snapshot.clientEpoch + ":" + action.domain + ":" + scopeType + ":" + domainId;
        // Lock-free fast path; the lookup is repeated under the lock so concurrent callers open
        // only one session per key.
        String cached = sessionIds.get(key); if (cached != null) return cached;
        Object lock = sessionLocks.computeIfAbsent(baseUrl + ":" + key, k -> new Object());
        synchronized (lock) {
            checkEpoch(snapshot);
            cached = sessionIds.get(key); if (cached != null) return cached;
            try {
                androidx.appcompat.app.u_2 saved = cache;
                if (saved != null) {
                    String storedValue = saved.H().get(key);
                    if (storedValue != null) {
                        JSONObject stored = new JSONObject(storedValue);
                        String storedSession = stored.getString("session_id");
                        UUID.fromString(storedSession);
                        // A stored entry for another owner, instance or epoch fails the request
                        // rather than being reused.
                        if (stored.optLong("owner") != snapshot.userId || !snapshot.clientInstanceId.equals(stored.optString("client_instance_id")) || !snapshot.clientEpoch.equals(stored.optString("client_epoch"))) throw new IOException("agent_invalid_session_cache");
                        sessionIds.put(key, storedSession);
                        return storedSession;
                    }
                }
                // The client_request_id comes from the key, so repeated opens for the same key
                // send the same id.
                k4.G_2 opened = runCall(postAgentRequest("/coach/agent/sessions", new JSONObject().put("schema_version", 1).put("client_instance_id", snapshot.clientInstanceId).put("client_epoch", snapshot.clientEpoch).put("domain", action.domain).put("phase", "before").put("subject_type", scopeType).put("subject_id", domainId.isEmpty() ? JSONObject.NULL : domainId).put("client_request_id", UUID.nameUUIDFromBytes(("session:" + key).getBytes(StandardCharsets.UTF_8)).toString()), snapshot), slot);
                try (opened) {
                    k4.I responseBody = opened.g;
                    String body = responseBody == null ? "" : responseBody.l();
                    checkEpoch(snapshot);
                    if (!opened.isSuccessful()) throw new HttpStatusException(opened.d, body);
                    JSONObject value = new JSONObject(body);
                    String sessionId = value.optString("session_id");
                    UUID.fromString(sessionId);
                    // The opened session must match the requested epoch and domain before it is
                    // stored.
                    if (!isSchemaVersionOne(value) || sessionId.isEmpty() || !snapshot.clientEpoch.equals(value.optString("client_epoch")) || !action.domain.equals(value.optString("domain"))) throw new IOException("agent_invalid_session_receipt");
                    androidx.appcompat.app.u_2 writing = cache;
                    if (writing != null) {
                        String entry = buildCacheEntry(snapshot, sessionId).toString();
                        // commit() writes synchronously, and on failure the session is kept
                        // neither on disk nor in memory.
                        if (!((SharedPreferences) writing.b).edit().putString((String) writing.c + key, entry).commit()) throw new IOException("agent_session_not_stored");
                    }
                    sessionIds.put(key, sessionId);
                    return sessionId;
                }
            } catch (IOException e) { throw e; } catch (Exception e) { throw new IOException("agent_invalid_session_receipt", e); }
        }
    }

    public final D1.h postAgentRequest(String path, JSONObject payload, IdentitySnapshot snapshot) throws IOException {
        checkEpoch(snapshot);
        E4.c_2 builder = new E4.c_2(9);
        builder.D(baseUrl + path);
        builder.t("Authorization", "Bearer " + snapshot.token);
        builder.v("POST", k4.b_2.c(payload.toString(), JSON));
        return builder.g();
    }

    /** Fails unless the snapshot still matches the signed-in owner, token, instance and epoch. */
    public final void checkEpoch(IdentitySnapshot snapshot) throws IOException {
        // Passing requires a key that is not revoked, a positive owner, a non-null token, and all
        // four values equal to the current identity.
        if (!revokedOwners.contains(sessionKey(snapshot))) {
            long owner = snapshot.userId;
            if (owner > 0L) {
                String token = snapshot.token;
                if (token != null) {
                    IdentitySource current = this.identity;
                    if (token.equals(current.getToken()) && owner == current.getOwnerId() && snapshot.clientEpoch.equals(current.getClientEpoch()) && snapshot.clientInstanceId.equals(current.getClientInstanceId())) {
                        return;
                    }
                }
            }
        }
        throw new IOException("agent_epoch_changed: authenticated owner changed");
    }

    public final k4.G_2 runCall(D1.h request, k4.i slot) throws IOException {
        k4.B_2 client = this.httpClient;
        o4.i call = new o4.i(client, request, false);
        if (slot != null) {
            // The call is registered before the slot's flag is read, so a concurrent closeSessions
            // cannot miss it.
            pendingCalls.put(slot, call);
            if (((o4.i) slot).t) call.d();
        }
        return call.f();
    }
}
