/*
 * Routes agent commands through server-side sessions scoped to owner, instance, epoch, domain and
 * subject: sendCommand resolves or opens a session, posts a turn or event, validates the receipt
 * against what was sent, and returns a response carrying only the receipt's data. Session ids live
 * in sessionIds and, when a cache is given, in SharedPreferences under the same key. checkEpoch
 * runs between steps, so a change of signed-in owner, token, instance or epoch aborts the work
 * with an IOException. closeSessions posts throttled close calls for stored sessions and can
 * cancel in-flight calls tracked through pendingCalls and pendingOwners.
 */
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
     * Only receipts whose schema_version is exactly this number pass isSchemaVersionOne.
     */
    private static final int SCHEMA = 1;
    /**
     * Minimum gap between close attempts for one session key: a key tried 10 seconds ago is
     * skipped, one tried 31 seconds ago is sent again.
     */
    private static final long CLOSE_RETRY_MILLIS = 30_000L;
    public static final okhttp3.MediaType JSON;
    /**
     * Weakly keyed registry of constructed managers, so an entry does not keep a manager alive
     * once nothing else refers to it.
     */
    public static final Map<AgentSessionManager, Boolean> managers;
    // Owner keys that may no longer send agent requests.
    public static final ConcurrentHashMap.KeySetView<String, Boolean> revokedOwners;
    /**
     * Shared across managers: one monitor per baseUrl plus session key, so concurrent
     * resolveSessionId calls for the same scope open at most one session; entries are not removed
     * in this class.
     */
    public static final ConcurrentHashMap<String, Object> sessionLocks;
    /**
     * Session id per full scope key of the form owner:instance:epoch:domain:scope:subject, filled
     * from the store or from an open call.
     */
    public final ConcurrentHashMap<String, String> sessionIds = new ConcurrentHashMap<>();
    /**
     * Maps a caller-supplied slot Call to the real Call currently running for it, so cancelling
     * through the slot reaches the live request.
     */
    public final ConcurrentHashMap<okhttp3.Call, okhttp3.Call> pendingCalls = new ConcurrentHashMap<>();
    /**
     * Identity each slot's request runs under; closeSessions uses it to find calls of the owner
     * being closed.
     */
    public final ConcurrentHashMap<okhttp3.Call, IdentitySnapshot> pendingOwners = new ConcurrentHashMap<>();
    /**
     * Wall-clock millis of the last close attempt per stored key, cleared by forgetSession.
     */
    public final ConcurrentHashMap<String, Long> closeAttempts = new ConcurrentHashMap<>();
    public final String baseUrl;
    public final okhttp3.OkHttpClient httpClient;
    public final IdentitySource identity;
    public final androidx.appcompat.app.u_2 cache;

    static {
        JSON = okhttp3.MediaType.get("application/json; charset=utf-8");
        managers = Collections.synchronizedMap(new WeakHashMap<>());
        revokedOwners = ConcurrentHashMap.newKeySet();
        sessionLocks = new ConcurrentHashMap<>();
    }

    public AgentSessionManager(String baseUrl, okhttp3.OkHttpClient httpClient, IdentitySource identity, androidx.appcompat.app.u_2 cache) {
        this.baseUrl = baseUrl; this.httpClient = httpClient; this.identity = identity; this.cache = cache;
        managers.put(this, Boolean.TRUE);
    }

    /**
     * Joins owner, instance and epoch with colons, e.g. 42, dev-a and e7 give 42:dev-a:e7;
     * revokedOwners holds keys of this form and closeSessions matches pending calls by it.
     */
    public static String sessionKey(IdentitySnapshot snapshot) { return snapshot.userId + ":" + snapshot.clientInstanceId + ":" + snapshot.clientEpoch; }

    /**
     * Exact, case-sensitive membership test; null or an unlisted type such as walking returns
     * false.
     */
    public static boolean isActivityType(String type) {
        return Arrays.asList(new String[]{"running", "cycling", "rowing", "hiking", "mountaineering", "trail_running",
                "citywalk"}).contains(type);
    }

    /**
     * Record stored per session key; resolveSessionId and closeSessions check each field against
     * the snapshot before reusing or closing the session.
     */
    public static JSONObject buildCacheEntry(IdentitySnapshot snapshot, String sessionId) throws JSONException {
        return new JSONObject().put("owner", snapshot.userId).put("client_instance_id", snapshot.clientInstanceId)
                .put("client_epoch", snapshot.clientEpoch).put("session_id", sessionId);
    }

    /**
     * Accepts only integral values equal to SCHEMA; a string or a floating-point value fails
     * because the type check runs first.
     */
    public static boolean isSchemaVersionOne(JSONObject value) {
        Object version = value.opt("schema_version");
        return (version instanceof Integer || version instanceof Long) && ((Number) version).longValue() == SCHEMA;
    }

    /** Derives a stable id from the first client-supplied id field, or a random one when none is set. */
    public static String deriveRequestId(String prefix, JSONObject value) {
        // Fields are tried in this order and the first non-empty one wins, so client_request_id
        // outranks event_id when both are set.
        String[] fields = {"client_request_id", "client_action_id", "client_execution_id", "client_checkin_id", "event_id",
                "retry_message_id"};
        for (int index = 0; index < 6; index++) {
            String field = fields[index];
            String id = value.optString(field, "");
            if (!id.isEmpty()) {
                // Name-based UUID over prefix, field and value, so the same input always yields
                // the same id; including the field name keeps equal values in different fields
                // apart.
                return UUID.nameUUIDFromBytes((prefix + ":" + field + ":" + id).getBytes(StandardCharsets.UTF_8)).toString();
            }
        }
        // With none of the fields set, each call gets a fresh id, so repeats of that input share
        // no id.
        return UUID.randomUUID().toString();
    }

    /** Forgets the session stored under key, in memory and in the store, once it is closed. */
    public final void forgetSession(String key) {
        sessionIds.remove(key);
        closeAttempts.remove(key);
        androidx.appcompat.app.u_2 saved = cache;
        // Removes the stored entry with commit, which writes synchronously; the store key is
        // saved.c followed by the session key, the same form resolveSessionId writes.
        if (saved != null) ((SharedPreferences) saved.b).edit().remove((String) saved.c + key).commit();
    }

    /**
     * With superseded false, first cancels running calls whose pending identity has the same
     * owner, instance and epoch; with superseded true nothing is cancelled and sessions of the
     * snapshot's own epoch are kept, so only other epochs are closed.
     */
    public final void closeSessions(IdentitySnapshot snapshot, boolean superseded) {
        if (!superseded) {
            for (Map.Entry<okhttp3.Call, IdentitySnapshot> pending : pendingOwners.entrySet()) {
                if (sessionKey(snapshot).equals(sessionKey(pending.getValue()))) {
                    // Pending identities are keyed by slot, so the live call is looked up through
                    // pendingCalls; it is absent until runCall has registered one.
                    okhttp3.Call slot = pending.getKey();
                    okhttp3.Call call = pendingCalls.get(slot);
                    if (call != null) call.cancel();
                }
            }
        }
        // Stored entries are loaded first, so they win on a shared key because the in-memory pass
        // only fills gaps with putIfAbsent.
        Map<String, String> loaded = new HashMap<>();
        androidx.appcompat.app.u_2 saved = cache;
        if (saved != null) loaded.putAll(saved.H());
        String instanceId = snapshot.clientInstanceId;
        long owner = snapshot.userId;
        for (Map.Entry<String, String> entry : sessionIds.entrySet()) {
            try {
                // Prefix match on owner and instance covers every epoch of this device, e.g.
                // 42:dev-a: matches keys for both e6 and e7.
                if (entry.getKey().startsWith(owner + ":" + instanceId + ":")) {
                    loaded.putIfAbsent(entry.getKey(), buildCacheEntry(snapshot, entry.getValue()).toString());
                }
            } catch (Exception ignored) {}
        }
        for (Map.Entry<String, String> entry : loaded.entrySet()) {
            String sessionId;
            long now;
            try {
                JSONObject stored = new JSONObject(entry.getValue());
                // Skips entries of another owner or instance, and under superseded those of the
                // current epoch; unparsable JSON or a session_id that is not a UUID also skips the
                // entry.
                if (stored.optLong("owner") != owner || !instanceId.equals(stored.optString("client_instance_id"))
                        || superseded && snapshot.clientEpoch.equals(stored.optString("client_epoch"))) continue;
                sessionId = stored.getString("session_id");
                UUID.fromString(sessionId);
                now = System.currentTimeMillis();
            } catch (Exception ignored) {
                continue;
            }
            try {
                // Per-key throttle: the first attempt records now, a later one within
                // CLOSE_RETRY_MILLIS is skipped, otherwise the timestamp is refreshed and the
                // close is sent again.
                Long old = closeAttempts.putIfAbsent(entry.getKey(), now);
                if (old != null) { if (now - old < CLOSE_RETRY_MILLIS) continue; closeAttempts.put(entry.getKey(), now); }
                okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
                builder.url(baseUrl + "/coach/agent/sessions/" + sessionId + "/close");
                builder.header("Authorization", "Bearer " + snapshot.token);
                builder.method("POST", okhttp3.RequestBody.create("", JSON));
                okhttp3.Request closeRequest = builder.build();
                String key = entry.getKey();
                okhttp3.OkHttpClient.Builder clientBuilder = httpClient.newBuilder();
                // Close calls run on a client derived from the shared one with a 5 second total
                // call timeout.
                clientBuilder.callTimeout(5L, TimeUnit.SECONDS);
                okhttp3.OkHttpClient closeClient = clientBuilder.build();
                // Sent asynchronously; the outcome goes to the callback built with this manager
                // and the session key.
                new okhttp3.internal.connection.RealCall(closeClient, closeRequest, false).enqueue(new androidx.appcompat.app.u_2(this, 19, key));
            } catch (Exception ignored) {}
        }
    }

    /**
     * Records the slot's identity for the duration of the command and removes both slot entries
     * afterward, even when sendCommand throws, so closeSessions only sees calls still running.
     */
    public final okhttp3.Response execute(okhttp3.Request request, AgentAction action, IdentitySnapshot snapshot, okhttp3.Call slot) throws IOException {
        if (slot != null) pendingOwners.put(slot, snapshot);
        try { return sendCommand(request, action, snapshot, slot); } finally {
            if (slot != null) { pendingCalls.remove(slot); pendingOwners.remove(slot); }
        }
    }

    public final okhttp3.Response sendCommand(okhttp3.Request request, AgentAction action, IdentitySnapshot snapshot, okhttp3.Call slot) throws IOException {
        checkEpoch(snapshot);
        String epoch = snapshot.clientEpoch;
        // Before resolving, closes sessions this owner and instance left under other epochs; no
        // in-flight calls are cancelled on this path.
        if (cache != null) closeSessions(snapshot, true);
        String sessionId;
        try {
            sessionId = resolveSessionId(action, snapshot, slot);
        } catch (HttpStatusException e) {
            ArrayList<String> headers = new ArrayList<>(20);
            okhttp3.ResponseBody rejectedBody = okhttp3.ResponseBody.create(e.body, JSON);
            int code = e.statusCode;
            if (code < 0) throw new IllegalStateException("code < 0: " + code);
            okhttp3.Headers emptyHeaders = okhttp3.Headers.of(headers.toArray(new String[0]));
            return new okhttp3.Response(request, okhttp3.Protocol.HTTP_1_1, "Agent session rejected", code, null, emptyHeaders, rejectedBody, null, null, null, 0L, 0L, null);
        }
        String phase = action.phase, domain = action.domain, requestId = action.requestId;
        JSONObject payload = new JSONObject();
        try {
            payload.put("schema_version", 1).put("client_request_id", requestId).put("client_epoch", epoch).put("action", action.action).put("domain", domain).put("phase", phase).put("payload", action.payload).put("context", action.extras);
            // Confirmation is sent as an explicit object or as JSON null, and locale only when
            // set.
            Confirmation confirmation = action.confirmation;
            if (confirmation != null) payload.put("confirmation", new JSONObject().put("explicit", true).put("client_action_id", confirmation.identity).put("expected_revision", confirmation.issuedAt));
            else payload.put("confirmation", JSONObject.NULL);
            if (action.locale != null) payload.put("locale", action.locale);
        } catch (Exception e) { throw new IOException("invalid agent command", e); }
        // Re-checks identity after building the payload, before anything is sent.
        checkEpoch(snapshot);
        boolean event = action.event;
        // Events go to the session's /events path, everything else to /turns.
        okhttp3.Request command = postAgentRequest("/coach/agent/sessions/" + sessionId + (event ? "/events" : "/turns"), payload, snapshot);
        IndoorChatContext indoor = request.tag(IndoorChatContext.class);
        // When the caller's request carries an indoor chat context tag, the command body is
        // rebuilt with that context, failing with chat_scope_changed if its scope is no longer
        // current.
        if (indoor != null) {
            if (!indoor.scopeSource.isSessionCurrent(indoor.scope)) throw new IOException("chat_scope_changed");
            try {
                okio.Buffer buffer = new okio.Buffer();
                okhttp3.RequestBody commandBody = command.body();
                if (commandBody == null) throw new IOException("chat_body_missing");
                commandBody.writeTo(buffer);
                JSONObject patched = new JSONObject(buffer.readUtf8());
                JSONObject context = new JSONObject(indoor.contextJson);
                // Passes the context's age in elapsed-realtime millis, e.g. captured at 10000 and
                // now 12500 gives 2500, together with the context object to update.
                indoor.scopeSource.updatePowerAge(SystemClock.elapsedRealtime() - indoor.capturedAt, context);
                patched.getJSONObject("payload").put("indoor_experience", context);
                // The context entry gets a separate copy parsed from text, so the payload and
                // context objects do not share one instance.
                patched.getJSONObject("context").put("indoor_experience", new JSONObject(context.toString()));
                okhttp3.Request.Builder builder = command.newBuilder();
                builder.method("POST", okhttp3.RequestBody.create(patched.toString(), VoiceCoachSession.Companion.getJsonMediaType()));
                command = builder.build();
            } catch (JSONException e) { throw new IOException("chat_context_invalid", e); }
            checkEpoch(snapshot);
        }
        okhttp3.Response response = runCall(command, slot);
        // try-with-resources closes the server response once its body has been read into a string.
        try (response) {
            okhttp3.ResponseBody responseBody = response.body();
            String body = responseBody == null ? "" : responseBody.string();
            checkEpoch(snapshot);
            // Non-2xx replies pass through with the caller's request attached and the already-read
            // body re-wrapped, because the original body stream is consumed.
            if (!response.isSuccessful()) {
                okhttp3.Response.Builder failed = response.newBuilder();
                failed.request(request);
                failed.body(okhttp3.ResponseBody.create(body, JSON));
                return failed.build();
            }
            JSONObject receipt;
            try {
                receipt = new JSONObject(body);
                // The receipt must carry schema 1 and echo exactly the session, epoch, domain,
                // phase and request id that were sent; any mismatch becomes agent_invalid_receipt.
                if (!isSchemaVersionOne(receipt) || !sessionId.equals(receipt.optString("session_id"))
                        || !epoch.equals(receipt.optString("client_epoch")) || !domain.equals(receipt.optString("domain"))
                        || !phase.equals(receipt.optString("phase")) || !requestId.equals(receipt.optString("client_request_id")))
                    throw new IllegalArgumentException("identity");
                String status = receipt.optString("status");
                if (!"completed".equals(status) && !"degraded".equals(status) && !"queued".equals(status) && !"awaiting_confirmation".equals(status)) throw new IllegalArgumentException("status");
                String engine = receipt.optString("engine");
                if (!"dsh_agent".equals(engine) && !"domain_rules".equals(engine)) throw new IllegalArgumentException("engine");
                // queued and awaiting_confirmation pass validation but surface as a pending
                // IOException such as agent_turn_pending:queued, not as data.
                if (!"completed".equals(status) && !"degraded".equals(status)) throw new IOException((event ? "agent_event_pending:" : "agent_turn_pending:") + status);
                AgentReceipts.checkLocale(action.locale, receipt);
                if (!receipt.has("data") || receipt.isNull("data")) throw new IllegalArgumentException("data");
            } catch (IOException e) { throw e; } catch (Exception e) { throw new IOException("agent_invalid_receipt", e); }
            Object data = receipt.opt("data");
            // Only an object or array data value is returned; a string or number fails here.
            if (!(data instanceof JSONObject) && !(data instanceof JSONArray)) throw new IOException("agent_invalid_receipt: data must be object or array");
            String dataJson = data.toString();
            checkEpoch(snapshot);
            okhttp3.Response.Builder rewrite = response.newBuilder();
            rewrite.request(request);
            rewrite.header("X-Sport-Agent-Session", sessionId);
            rewrite.header("X-Sport-Agent-Engine", receipt.optString("engine", "unknown"));
            rewrite.header("X-Sport-Agent-Status", receipt.optString("status"));
            // Any locale header from the server is dropped and replaced by the requested locale,
            // so the header is present only when action.locale is set.
            rewrite.removeHeader("X-Sport-Agent-Response-Locale");
            // The body becomes the data value alone, without the receipt envelope.
            rewrite.body(okhttp3.ResponseBody.create(dataJson, JSON));
            if (action.locale != null) rewrite.header("X-Sport-Agent-Response-Locale", action.locale);
            return rewrite.build();
        }
    }

    /**
     * Looks up the session for this scope in memory, then under a per-key lock in the store, and
     * only then opens one on the server, storing the new id in both places.
     */
    public final String resolveSessionId(AgentAction action, IdentitySnapshot snapshot, okhttp3.Call slot) throws IOException {
        // Subject id comes from extras first, then payload; empty means general scope, e.g.
        // payload abc with no extras entry gives a key ending :workout:abc.
        String domainId = action.extras.optString("activity_session_id", action.payload.optString("activity_session_id", ""));
        String scopeType = domainId.isEmpty() ? "general" : "workout";
        String key = snapshot.userId + ":" + snapshot.clientInstanceId + ":" + snapshot.clientEpoch + ":" + action.domain + ":" + scopeType + ":" + domainId;
        String cached = sessionIds.get(key); if (cached != null) return cached;
        Object lock = sessionLocks.computeIfAbsent(baseUrl + ":" + key, k -> new Object());
        synchronized (lock) {
            checkEpoch(snapshot);
            // Checked again inside the lock because another thread may have opened the session
            // while this one waited.
            cached = sessionIds.get(key); if (cached != null) return cached;
            try {
                androidx.appcompat.app.u_2 saved = cache;
                if (saved != null) {
                    String storedValue = saved.H().get(key);
                    if (storedValue != null) {
                        JSONObject stored = new JSONObject(storedValue);
                        String storedSession = stored.getString("session_id");
                        UUID.fromString(storedSession);
                        // A stored entry whose owner, instance or epoch disagrees with the
                        // snapshot fails the command rather than being replaced.
                        if (stored.optLong("owner") != snapshot.userId || !snapshot.clientInstanceId.equals(stored.optString("client_instance_id")) || !snapshot.clientEpoch.equals(stored.optString("client_epoch"))) throw new IOException("agent_invalid_session_cache");
                        sessionIds.put(key, storedSession);
                        return storedSession;
                    }
                }
                // The open request's client_request_id is a name-based UUID of the session key, so
                // repeating the open for one key sends the same id.
                okhttp3.Response opened = runCall(postAgentRequest("/coach/agent/sessions", new JSONObject().put("schema_version", 1).put("client_instance_id", snapshot.clientInstanceId).put("client_epoch", snapshot.clientEpoch).put("domain", action.domain).put("phase", "before").put("subject_type", scopeType).put("subject_id", domainId.isEmpty() ? JSONObject.NULL : domainId).put("client_request_id", UUID.nameUUIDFromBytes(("session:" + key).getBytes(StandardCharsets.UTF_8)).toString()), snapshot), slot);
                try (opened) {
                    okhttp3.ResponseBody responseBody = opened.body();
                    String body = responseBody == null ? "" : responseBody.string();
                    checkEpoch(snapshot);
                    // A non-2xx open becomes HttpStatusException, which sendCommand turns into a
                    // response.
                    if (!opened.isSuccessful()) throw new HttpStatusException(opened.code(), body);
                    JSONObject value = new JSONObject(body);
                    String sessionId = value.optString("session_id");
                    // Throws on an empty or malformed id, which the outer catch wraps as
                    // agent_invalid_session_receipt.
                    UUID.fromString(sessionId);
                    if (!isSchemaVersionOne(value) || sessionId.isEmpty() || !snapshot.clientEpoch.equals(value.optString("client_epoch")) || !action.domain.equals(value.optString("domain"))) throw new IOException("agent_invalid_session_receipt");
                    androidx.appcompat.app.u_2 writing = cache;
                    if (writing != null) {
                        String entry = buildCacheEntry(snapshot, sessionId).toString();
                        // The id enters memory only after the store commit succeeds; a failed
                        // commit aborts with agent_session_not_stored.
                        if (!((SharedPreferences) writing.b).edit().putString((String) writing.c + key, entry).commit()) throw new IOException("agent_session_not_stored");
                    }
                    sessionIds.put(key, sessionId);
                    return sessionId;
                }
            } catch (IOException e) { throw e; } catch (Exception e) { throw new IOException("agent_invalid_session_receipt", e); }
        }
    }

    /**
     * Every agent POST re-checks identity first and authenticates with the snapshot's token.
     */
    public final okhttp3.Request postAgentRequest(String path, JSONObject payload, IdentitySnapshot snapshot) throws IOException {
        checkEpoch(snapshot);
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
        builder.url(baseUrl + path);
        builder.header("Authorization", "Bearer " + snapshot.token);
        builder.method("POST", okhttp3.RequestBody.create(payload.toString(), JSON));
        return builder.build();
    }

    /** Fails unless the snapshot still matches the signed-in owner, token, instance and epoch. */
    public final void checkEpoch(IdentitySnapshot snapshot) throws IOException {
        // Passes only when the key is not revoked, the owner id is positive, a token exists, and
        // token, owner, epoch and instance id equal what the identity source reports now, the
        // instance id being compared with getPhone().
        if (!revokedOwners.contains(sessionKey(snapshot))) {
            long owner = snapshot.userId;
            if (owner > 0L) {
                String token = snapshot.token;
                if (token != null) {
                    IdentitySource current = this.identity;
                    if (token.equals(current.getToken()) && owner == current.getUserId() && snapshot.clientEpoch.equals(current.getClientEpoch()) && snapshot.clientInstanceId.equals(current.getPhone())) {
                        return;
                    }
                }
            }
        }
        throw new IOException("agent_epoch_changed: authenticated owner changed");
    }

    /**
     * Executes synchronously on the calling thread using the shared client.
     */
    public final okhttp3.Response runCall(okhttp3.Request request, okhttp3.Call slot) throws IOException {
        okhttp3.OkHttpClient client = this.httpClient;
        okhttp3.internal.connection.RealCall call = new okhttp3.internal.connection.RealCall(client, request, false);
        if (slot != null) {
            pendingCalls.put(slot, call);
            // Cancels at once when the slot was cancelled before registration, a cancel that
            // closeSessions could not yet reach.
            if (slot.isCanceled()) call.cancel();
        }
        return call.execute();
    }
}
