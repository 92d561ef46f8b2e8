/*
 * Stores training-agent state as JSON in private SharedPreferences files, reached through a
 * PostRunFeedbackOutbox wrapper. It keeps pending coach chats and sync events as one JSON array
 * per owner, session-to-domain bindings, and an accepted-plan record that lasts 24 hours. Writers
 * read the current array, check that an entry with the same id has exactly the same JSON, then
 * rewrite the whole array, so a conflicting record is rejected rather than overwritten. Chat
 * methods lock the static lock, event methods lock the instance, and session-binding methods lock
 * AgentStore.class, so these are three separate monitors. Most failures are caught and returned as
 * false or null.
 */
package app.plan;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.account.AccountActions;
import app.relay.Utils;
import app.session.AgentSessionManager;

public final class AgentStore {
    /**
     * Held as Object, and each persistence method casts it to PostRunFeedbackOutbox to reach its
     * prefs. An instance built by buildAdviceNote holds the note String here instead.
     */
    public final Object store;

    public AgentStore(Object store) {
        this.store = store;
    }

    /**
     * This default store uses the "fpsr_accepted_plan" file, which the accepted-plan methods read
     * and clear. The application context is used so that the store does not keep the passed
     * context alive.
     */
    public AgentStore(Context context) {
        this(new PostRunFeedbackOutbox(
                context.getApplicationContext()
                        .getSharedPreferences("fpsr_accepted_plan",
                                Context.MODE_PRIVATE),
                0));
    }

    /**
     * Each factory opens its own preferences file, so pending chats and fact-authority bindings
     * never share keys with the accepted-plan file. The second outbox argument differs for each
     * file.
     */
    public static AgentStore pendingChatStore(Context context) {
        SharedPreferences p = context.getApplicationContext()
                .getSharedPreferences("sport_agent_pending_chat_v1",
                        Context.MODE_PRIVATE);
        return new AgentStore(new PostRunFeedbackOutbox(p, 4));
    }

    public static AgentStore factAuthorityStore(Context context) {
        SharedPreferences p = context.getApplicationContext()
                .getSharedPreferences("sport_agent_fact_authority_v1",
                        Context.MODE_PRIVATE);
        return new AgentStore(new PostRunFeedbackOutbox(p, 2));
    }

    /**
     * Being static, this lock serializes pending-chat reads and writes across all AgentStore
     * instances in the process. It does not exclude the event methods or the session-binding
     * methods, which use other monitors.
     */
    public static final Object lock = new Object();

    /**
     * Reads the owner's chat array stored under "owner:<id>", and a missing key gives an empty
     * array. Each element is parsed as a PendingCoachChat only to check it, so one malformed entry
     * throws. The callers' catch blocks then turn the whole load into false or null. This method
     * takes no lock, so callers must hold lock.
     */
    public JSONArray loadRecords(long owner) throws JSONException {
        String key = "owner:" + owner;
        String raw = ((PostRunFeedbackOutbox) store).prefs.getString(key, null);
        JSONArray a = raw == null ? new JSONArray() : new JSONArray(raw);
        for (int i = 0; i < a.length(); i++) PendingCoachChat.fromJson(a.getJSONObject(i));
        return a;
    }

    /**
     * Upserts by id. An existing entry with the same id is kept only if its JSON string equals
     * record.toJson() exactly: saving the same record twice succeeds, while a changed record with
     * a reused id returns false. A new id is appended, and the result is whatever setOwner
     * returns.
     */
    public boolean savePendingChat(PendingCoachChat record) {
        synchronized (lock) {
            try {
                JSONArray a = loadRecords(record.owner);
                boolean replaced = false;
                for (int i = 0; i < a.length(); i++) {
                    JSONObject old = a.getJSONObject(i);
                    if (!record.id.equals(old.optString("id"))) continue;
                    if (!old.toString().equals(record.toJson().toString())) return false;
                    a.put(i, record.toJson());
                    replaced = true;
                    break;
                }
                if (!replaced) a.put(record.toJson());
                return ((PostRunFeedbackOutbox) store).setOwner(record.owner, a.toString());
            } catch (Exception ignored) {
                return false;
            }
        }
    }

    /**
     * Scans from oldest to newest, and the first entry matching owner, epoch (the scope argument)
     * and id wins. A parse failure returns null, the same as not found.
     */
    public PendingCoachChat findRecordByKey(String scope, long owner, String id) {
        synchronized (lock) {
            try {
                JSONArray a = loadRecords(owner);
                for (int i = 0; i < a.length(); i++) {
                    PendingCoachChat record = PendingCoachChat.fromJson(a.getJSONObject(i));
                    if (record.owner == owner && record.epoch.equals(scope)
                            && record.id.equals(id)) return record;
                }
            } catch (Exception ignored) {
            }
            return null;
        }
    }

    /**
     * Scans newest first, so the latest matching chat is returned. A null text or a null
     * retryMessageId matches anything. A payload without retry_message_id reads as -1, so it never
     * matches a given positive id.
     */
    public PendingCoachChat findPendingChat(long owner, String scope, CoachContext context,
                                            String text, Long retryMessageId) {
        synchronized (lock) {
            try {
                JSONArray a = loadRecords(owner);
                for (int i = a.length() - 1; i >= 0; i--) {
                    PendingCoachChat candidate = PendingCoachChat.fromJson(a.getJSONObject(i));
                    if (candidate.matches(owner, scope, context)
                            && (text == null || candidate.text.equals(text))
                            && (retryMessageId == null || candidate.payloadJson()
                            .optLong("retry_message_id", -1L) == retryMessageId)) return candidate;
                }
            } catch (Exception ignored) {
            }
            return null;
        }
    }

    /**
     * Rebuilds the array without entries whose id equals record.id. If such an entry differs from
     * record.toJson(), it returns false, so a stale copy cannot delete a newer record. Nothing is
     * written when no entry matched.
     */
    public boolean removePendingChat(PendingCoachChat record) {
        synchronized (lock) {
            try {
                JSONArray old = loadRecords(record.owner), next = new JSONArray();
                boolean removed = false;
                for (int i = 0; i < old.length(); i++) {
                    JSONObject item = old.getJSONObject(i);
                    if (!record.id.equals(item.optString("id"))) {
                        next.put(item);
                        continue;
                    }
                    if (!item.toString().equals(record.toJson().toString())) return false;
                    removed = true;
                }
                return removed && ((PostRunFeedbackOutbox) store).setOwner(record.owner, next.toString());
            } catch (Exception ignored) {
                return false;
            }
        }
    }

    /**
     * Returns the first unblocked event whose clientEpoch equals r. An entry whose owner differs
     * from the bucket, or whose blocked field exists but is not a boolean, throws
     * IllegalStateException instead of being skipped. Unlike the write methods, JSON errors reach
     * the caller.
     */
    public synchronized SyncEvent findEvent(long o, String r) throws JSONException {
        JSONArray a = loadEvents(o);
        for (int i = 0; i < a.length(); i++) {
            JSONObject item = a.getJSONObject(i);
            SyncEvent event = SyncEvent.fromJson(item);
            if (event.ownerId != o) throw new IllegalStateException("event owner bucket mismatch");
            if (item.has("blocked") && !(item.opt("blocked") instanceof Boolean))
                throw new IllegalStateException("invalid delivery state");
            if (event.clientEpoch.equals(r) && !item.optBoolean("blocked", false)) return event;
        }
        return null;
    }

    /**
     * Only the four listed error codes can block an event; any other code returns false without
     * reading storage. Each entry with the same client_request_id must round-trip through fromJson
     * and toJson to event's JSON, or the method returns false. Matching entries stay in the queue,
     * marked blocked with the error code, and findEvent then skips them.
     */
    public synchronized boolean blockEvent(SyncEvent event, String e) {
        if (!"HTTP_403".equals(e) && !"HTTP_409".equals(e) && !"HTTP_422".equals(e)
                && !"PAID_AI_REQUIRED".equals(e)) return false;
        try {
            JSONArray a = loadEvents(event.ownerId);
            boolean changed = false;
            for (int i = 0; i < a.length(); i++) {
                JSONObject item = a.getJSONObject(i);
                if (!event.requestId.equals(item.getString("client_request_id"))) continue;
                if (!SyncEvent.fromJson(item).toJson().toString().equals(event.toJson().toString()))
                    return false;
                item.put("blocked", true).put("delivery_error", e);
                changed = true;
            }
            return changed && ((PostRunFeedbackOutbox) store).setOwner(event.ownerId, a.toString());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The stored entry is compared in its stored form, not after a fromJson and toJson round trip
     * as blockEvent does. Its string must equal event.toJson() for removal to go ahead, and
     * nothing is written when no entry matched.
     */
    public synchronized boolean removeEvent(SyncEvent event) {
        try {
            JSONArray old = loadEvents(event.ownerId), next = new JSONArray();
            boolean removed = false;
            for (int i = 0; i < old.length(); i++) {
                JSONObject item = old.getJSONObject(i);
                if (!event.requestId.equals(item.getString("client_request_id"))) {
                    next.put(item);
                    continue;
                }
                if (!item.toString().equals(event.toJson().toString())) return false;
                removed = true;
            }
            return removed && ((PostRunFeedbackOutbox) store).setOwner(event.ownerId, next.toString());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * A messageId of zero or less returns null before any storage access. A chat that already
     * matches owner, scope, context, text and this message id is saved again and returned, so
     * retries keep the same record id. Otherwise a new record gets a random UUID and a payload
     * built from messageId and context.sport. The lock is re-entrant, so the nested find and save
     * calls can take it again.
     */
    public PendingCoachChat createPendingChat(long owner, String scope, CoachContext context,
                                              String text, long messageId, String language) {
        AccountActions.requireNonNull(language);
        if (messageId <= 0) return null;
        synchronized (lock) {
            try {
                PendingCoachChat record = messageId > 0
                        ? findPendingChat(owner, scope, context, text, messageId) : null;
                if (record == null) record = new PendingCoachChat(owner, scope,
                        UUID.randomUUID().toString(), text, context,
                        TrainingPlanUtils.buildCoachPayload(messageId, context.sport, null, null),
                        language);
                return savePendingChat(record) ? record : null;
            } catch (Exception ignored) {
                return null;
            }
        }
    }

    /**
     * Handles an entry that has the same client_request_id in one of three ways. A different body
     * returns false. An identical one counts as already stored, and the queue is rewritten only
     * when a start proof p is given. For snapshot events, earlier snapshots with the same action,
     * epoch, nonce, locale and activity_session_id are dropped before the new event is appended.
     */
    public synchronized boolean storeEvent(SyncEvent e, String p) {
        try {
            JSONArray a = loadEvents(e.ownerId), next = new JSONArray();
            JSONObject nextJson = e.toJson();
            // A new snapshot of the same activity replaces the queued one.
            boolean mergeSnapshot = "workout.observe".equals(e.action)
                    && "snapshot".equals(((JSONObject) e.payload).optString("event_kind"));
            // Example: the queue holds snapshot A for activity_1 and snapshot B for activity_2. A
            // new activity_1 snapshot drops A, keeps B and is appended, so the length stays 2.
            for (int i = 0; i < a.length(); i++) {
                JSONObject old = a.getJSONObject(i);
                if (e.requestId.equals(old.getString("client_request_id"))) {
                    if (!nextJson.toString().equals(SyncEvent.fromJson(old).toJson().toString()))
                        return false;
                    // With no proof, nothing is written and true is returned, because the
                    // identical entry is already stored.
                    return p == null || saveEvents(e, a.toString(), p);
                }
                SyncEvent prior = SyncEvent.fromJson(old);
                boolean replaceableSnapshot = mergeSnapshot
                        && prior.action.equals(e.action)
                        && prior.clientEpoch.equals(e.clientEpoch)
                        && prior.activeNonce.equals(e.activeNonce)
                        && Objects.equals(prior.locale, e.locale)
                        && "snapshot".equals(((JSONObject) prior.payload).optString("event_kind"))
                        && ((JSONObject) prior.payload).optString("activity_session_id")
                        .equals(((JSONObject) e.payload).optString("activity_session_id"));
                if (!replaceableSnapshot) next.put(old);
            }
            // The cap is checked after replaced snapshots are dropped. A full queue of 256 that
            // holds one replaceable snapshot drops to 255 and accepts the new event.
            if (next.length() >= 256) return false;
            next.put(nextJson);
            return saveEvents(e, next.toString(), p);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Reads the binding under "<owner>:<id>" and returns its domain only when owner, id and
     * client_epoch all match and AgentSessionManager.isActivityType accepts the domain. A
     * mismatch, a missing key or a parse error gives null.
     */
    public String domainFor(String id, long owner, String epoch) {
        synchronized (AgentStore.class) {
            try {
                String raw = ((PostRunFeedbackOutbox) store).prefs.getString(
                        owner + ":" + id, null);
                if (raw == null) return null;
                JSONObject o = new JSONObject(raw);
                if (o.getLong("owner") != owner || !id.equals(o.getString("id"))
                        || !epoch.equals(o.getString("client_epoch"))) return null;
                String domain = o.getString("domain");
                return AgentSessionManager.isActivityType(domain) ? domain : null;
            } catch (Exception ignored) {
                return null;
            }
        }
    }

    /**
     * Bindings are written once. The first call commits the JSON, and later calls never overwrite
     * it: they return true only when the new JSON string equals the stored one. Repeating a
     * registration therefore succeeds, while a different domain or epoch returns false.
     */
    public boolean rememberSession(String id, String epoch, String domain,
                                   String activitySessionId, long owner) {
        synchronized (AgentStore.class) {
            if (owner <= 0 || id == null || id.isEmpty() || epoch == null || epoch.isEmpty()
                    || !AgentSessionManager.isActivityType(domain)) return false;
            try {
                String key = owner + ":" + id, raw = ((PostRunFeedbackOutbox) store)
                        .prefs.getString(key, null);
                JSONObject o = new JSONObject().put("owner", owner).put("id", id)
                        .put("client_epoch", epoch).put("domain", domain);
                if (activitySessionId != null) {
                    // activity_42 passes, while activity_0 and activity_042 fail, because the
                    // first digit must be 1 to 9.
                    if (!activitySessionId.matches("activity_[1-9][0-9]*")) return false;
                    o.put("activity_session_id", activitySessionId);
                }
                return raw == null
                        ? ((PostRunFeedbackOutbox) store).prefs.edit()
                        .putString(key, o.toString()).commit()
                        : o.toString().equals(new JSONObject(raw).toString());
            } catch (Exception ignored) {
                return false;
            }
        }
    }

    /**
     * Returns an empty object unless domainFor accepts the binding. It then copies
     * activity_session_id only if that value matches the same pattern rememberSession enforces.
     * The nested domainFor call takes the class monitor again, which is allowed because it is
     * re-entrant.
     */
    public JSONObject activitySessionFor(String id, long owner, String epoch) {
        synchronized (AgentStore.class) {
            JSONObject o = new JSONObject();
            if (domainFor(id, owner, epoch) == null) return o;
            try {
                JSONObject source = new JSONObject(((PostRunFeedbackOutbox) store).prefs.getString(
                        owner + ":" + id, null));
                String activitySessionId = source.optString("activity_session_id");
                if (!activitySessionId.isEmpty()
                        && activitySessionId.matches("activity_[1-9][0-9]*")) {
                    o.put("activity_session_id", activitySessionId);
                }
            } catch (Exception ignored) {
            }
            return o;
        }
    }

    /**
     * Writes JSONObject.NULL for a null value so the key is always present. In org.json, putting
     * plain null removes the key instead.
     */
    public static void putOptional(JSONObject o, String k, Integer v)
            throws JSONException {
        o.put(k, v == null ? JSONObject.NULL : v);
    }

    /**
     * loadAcceptedPlan hashes this output, so changing these keys or the order they are put in can
     * change the hash and invalidate stored plans. target is JSON null when settings is null. Each
     * target and stage number key is present, possibly as null. plan_id comes from sessionKey,
     * plan_session_id from planId, sport_type from summary, title from description, and day from
     * source.
     */
    public static JSONObject toPlanJson(PlanSession session) throws JSONException {
        Object target = JSONObject.NULL;
        if (session.settings != null) {
            target = new JSONObject();
            PlanSource p = session.settings;
            putOptional(((JSONObject) target), "duration_sec", p.durationSec);
            putOptional(((JSONObject) target), "distance_m", p.distanceM);
            putOptional(((JSONObject) target), "pace_min_sec_per_km", p.paceMin);
            putOptional(((JSONObject) target), "pace_max_sec_per_km", p.paceMax);
            putOptional(((JSONObject) target), "heart_zone_min", p.heartZoneMin);
            putOptional(((JSONObject) target), "heart_zone_max", p.heartZoneMax);
            putOptional(((JSONObject) target), "cadence_min_spm", p.cadenceMin);
            putOptional(((JSONObject) target), "cadence_max_spm", p.cadenceMax);
        }
        JSONArray stages = new JSONArray();
        // A stage element of another type throws ClassCastException. loadAcceptedPlan catches it
        // and treats the plan as invalid.
        for (PlanStage s : (List<PlanStage>) session.stages) {
            JSONObject o = new JSONObject().put("stage_id", s.id)
                    .put("order", s.index)
                    .put("type", s.type)
                    .put("title", s.title);
            putOptional(o, "duration_sec", s.durationS);
            putOptional(o, "distance_m", s.distanceM);
            putOptional(o, "pace_min_sec_per_km", s.paceMin);
            putOptional(o, "pace_max_sec_per_km", s.paceMax);
            putOptional(o, "heart_zone_min", s.heartZoneMin);
            putOptional(o, "heart_zone_max", s.heartZoneMax);
            putOptional(o, "cadence_min_spm", s.cadenceMin);
            putOptional(o, "cadence_max_spm", s.cadenceMax);
            stages.put(o);
        }
        return new JSONObject().put("schema_version", session.version)
                .put("plan_id", session.sessionKey)
                .put("plan_session_id", session.planId)
                .put("revision", session.revision)
                .put("scheduled_date", session.planDate.toString())
                .put("status", session.status)
                .put("type", session.kind)
                .put("sport_type", session.summary)
                .put("title", session.description)
                .put("rationale", session.rationale)
                .put("day", session.source)
                .put("target", target)
                .put("stages", stages);
    }

    /**
     * Encodes the text as UTF-8 and hex-encodes the 32-byte digest as 64 lowercase characters. b &
     * 0xff gives the value 0 to 255, so byte -1 prints as ff.
     */
    public static String sha256Hex(String text) throws NoSuchAlgorithmException {
        byte[] h = MessageDigest.getInstance("SHA-256")
                .digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder(h.length * 2);
        for (byte b : h) result.append(String.format("%02x", b & 0xff));
        return result.toString();
    }

    /**
     * Returns null when an adaptation exists with a scope other than advisory, or when there is
     * neither an adaptation nor a reason. Otherwise the trimmed reason is used, or a fixed notice
     * when it is empty. The note is wrapped as the store of a new AgentStore.
     */
    public static AgentStore buildAdviceNote(String recommendedTarget, JSONObject readiness) {
        JSONObject adaptation = readiness.optJSONObject("adaptation");
        String reason = readiness.optString("reason", "");
        String note = reason == null ? "" : reason.trim();
        readiness.optInt("body_battery", 0);
        if (adaptation != null && !"advisory".equals(
                adaptation.optString("scope", "").trim())) return null;
        if (adaptation == null && note.isEmpty()) return null;
        String recommended = adaptation != null
                ? adaptation.optString("recommended_target", "") : "";
        recommended = recommended == null ? "" : recommended.trim();
        String target = recommendedTarget == null ? "" : recommendedTarget.trim();
        if (note.isEmpty()) {
            note = "当前状态建议仅供参考，正式训练计划未改变";
        }
        // With an adaptation, a suffix is added unless the note already contains either marker
        // word. For example, reason " tired " gives "tired · 正式训练计划未改变".
        if (adaptation != null && !note.contains("正式") && !note.contains("计划")) {
            note = note + " · 正式训练计划未改变";
        }
        return new AgentStore(note);
    }

    /**
     * Returns the owner's accepted plan only if every check passes: record_version 1 and a
     * matching owner, the 24-hour window, validity of the session for currentDate, and finally the
     * prescription hash. Any failure after the read deletes the stored record, so a bad record is
     * not checked again on the next call.
     */
    public DispatchingCallback loadAcceptedPlan(long ownerId, long nowMs, LocalDate currentDate) {
        if (ownerId <= 0 || nowMs <= 0 || currentDate == null) return null;
        String raw;
        try {
            raw = ((PostRunFeedbackOutbox) store).prefs.getString(
                    "accepted_plan_owner_" + ownerId, null);
        } catch (Throwable ignored) {
            // A failing read returns null without clearing, unlike every later check.
            return null;
        }
        if (raw == null || raw.trim().isEmpty()) return null;
        try {
            JSONObject root = new JSONObject(raw);
            if (root.optInt("record_version", 0) != 1
                    || root.getLong("owner_user_id") != ownerId) {
                clearAcceptedPlan(ownerId);
                return null;
            }
            long acceptedMs = root.getLong("accepted_at_ms");
            long expiresMs = root.getLong("expires_at_ms");
            // An accepted plan stays valid for 24 hours after acceptance.
            if (acceptedMs <= 0 || expiresMs != Math.addExact(acceptedMs, 24L * 60 * 60 * 1000)
                    || acceptedMs > nowMs + 60_000 || nowMs > expiresMs) {
                clearAcceptedPlan(ownerId);
                return null;
            }
            PlanSession session = PlanJson.parseSession(root.getJSONObject("session"));
            if (!isAcceptedPlanValid(ownerId, acceptedMs, session, currentDate)) {
                clearAcceptedPlan(ownerId);
                return null;
            }
            String expectedHash = root.getString("prescription_sha256");
            // The hash is recomputed from the parsed session, so a change to any field that
            // toPlanJson writes breaks the match.
            String actualHash = sha256Hex(toPlanJson(session).toString());
            if (!actualHash.equals(expectedHash)) {
                clearAcceptedPlan(ownerId);
                return null;
            }
            return new DispatchingCallback(session, acceptedMs, expiresMs, actualHash);
        } catch (Throwable ignored) {
            clearAcceptedPlan(ownerId);
            return null;
        }
    }

    /**
     * Removes only this owner's key with a synchronous commit. A non-positive id or an exception
     * returns false.
     */
    public boolean clearAcceptedPlan(long ownerId) {
        if (ownerId <= 0) return false;
        try {
            return ((PostRunFeedbackOutbox) store).prefs.edit()
                    .remove("accepted_plan_owner_" + ownerId).commit();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Requires schema version 2, at least one stage, not a slow jog without a target, not a rest
     * day, status "accepted", and planDate equal to date. A plan dated yesterday is therefore
     * rejected.
     */
    public static boolean isAcceptedPlanValid(long ownerId, long acceptedAtMs,
                                              PlanSession session, LocalDate date) {
        return ownerId > 0 && acceptedAtMs > 0 && date != null && session != null
                && session.version == 2 && session.hasStages()
                && !TrainingPlanUtils.isSlowJogWithoutTarget(session)
                && !"rest".equals(session.kind) && "accepted".equals(session.status)
                && date.equals(session.planDate);
    }

    /**
     * The key comes from Utils.concatLongString(o, "owner:"), and a missing key gives an empty
     * array. Unlike loadRecords, this method does not check the entries; callers parse them.
     */
    public JSONArray loadEvents(long o) throws JSONException {
        String raw = ((PostRunFeedbackOutbox) store).prefs.getString(Utils.concatLongString(o, "owner:"), null);
        return raw == null ? new JSONArray() : new JSONArray(raw);
    }

    // Persists the event queue, together with the start proof when one is given.
    public synchronized boolean saveEvents(SyncEvent e, String a, String p) {
        // Without a proof, the queue is written through setOwner alone. With one, p must be JSON
        // whose eventJson string holds a client_request_id, or the method returns false before
        // writing.
        if (p == null) return ((PostRunFeedbackOutbox) store).setOwner(e.ownerId, a);
        String r;
        try {
            r = new JSONObject(new JSONObject(p).getString("eventJson"))
                    .getString("client_request_id");
        } catch (Exception ignored) {
            return false;
        }
        // sentRequestIds holds request ids for each owner. Once 256 ids are held, a new id is
        // refused, but an id already in the set may try again. The set is removed only after a
        // checked write, so ids from failed attempts stay and count toward the cap.
        Set<String> pending = (Set<String>) TrainingEventSync.sentRequestIds.get(e.ownerId);
        if (pending == null) TrainingEventSync.sentRequestIds.put(
                e.ownerId, pending = new HashSet<>());
        if (pending.size() >= 256 && !pending.contains(r)) return false;
        pending.add(r);
        SharedPreferences prefs = ((PostRunFeedbackOutbox) store).prefs;
        // The queue and the proof go in one editor commit, and both are then read back and
        // compared. ok is true only when both stored values are exactly the ones given.
        boolean ok = prefs.edit().putString("owner:" + e.ownerId, a)
                .putString(TrainingEventSync.startProofKey(e.ownerId), p).commit()
                && a.equals(prefs.getString("owner:" + e.ownerId, null))
                && p.equals(prefs.getString(TrainingEventSync.startProofKey(
                e.ownerId), null));
        if (ok) TrainingEventSync.sentRequestIds.remove(e.ownerId);
        return ok;
    }
}
