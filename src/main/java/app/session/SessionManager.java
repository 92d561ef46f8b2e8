/*
 * Keeps the account token, user id, phone and a per-login client epoch in the "fpsr_session"
 * preferences, and carries out the side effects of a change of account. login and logout both
 * first call notifySessionChanged, which closes agent sessions for the identity still stored, then
 * cancel alarms and background work and clear account-bound preference files before writing the
 * new state. LOCK serialises creation of the client epoch and the installation instance id, and
 * the static helpers clear per-owner and shared preference files.
 */
package app.session;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.example.relay_apk.run.RunRecordingService;
import com.example.relay_apk.sync.PendingRunUploader;
import com.example.relay_apk.workouts.TrainingSessionUploadWorker;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stores the signed-in account's token, user id and phone, and clears account data on logout or account switch.
 */
public final class SessionManager {
    public static final Object LOCK = new Object();
    /** LOCK under the name the request interceptor uses. */
    public static final Object lock = LOCK;
    public final Context context;
    /** The application context under the name the request interceptor uses. */
    public final Context ctx;
    public final SharedPreferences prefs;
    /**
     * Keeps only the application context, so the manager never holds the caller's activity or
     * service.
     */
    public SessionManager(Context context) {
        this.context = context.getApplicationContext();
        this.ctx = this.context;
        prefs = this.context.getSharedPreferences("fpsr_session", Context.MODE_PRIVATE);
        synchronized (LOCK) {
            // The epoch is created only when absent and written with commit, so a failed write
            // throws instead of leaving the session without an epoch.
            if (!prefs.contains("client_epoch")
                    && !prefs.edit().putString("client_epoch", UUID.randomUUID().toString()).commit())
                throw new IllegalStateException("agent login epoch not stored");
        }
    }

    /**
     * Removes only data tied to one positive userId; a value of 0 or below returns at once.
     */
    public static void clearOwnerData(Context context, long userId) {
        if (userId <= 0) return;
        context.getSharedPreferences("sport_agent_events_v1", Context.MODE_PRIVATE)
            .edit().remove("owner:" + userId).commit();
        var authority = context.getSharedPreferences("sport_agent_fact_authority_v1", Context.MODE_PRIVATE);
        var authorityEdit = authority.edit();
        // The prefix includes the colon, so for userId 42 a key "42:pace" is removed while
        // "420:pace" is kept.
        for (var key : authority.getAll().keySet())
            if (key.startsWith(userId + ":")) authorityEdit.remove(key);
        authorityEdit.commit();
        var sessions = context.getSharedPreferences("sport_agent_sessions_v1", Context.MODE_PRIVATE);
        var sessionsEdit = sessions.edit();
        for (var entry : sessions.getAll().entrySet()) {
            try {
                // Only string values that parse as JSON with an owner equal to userId are removed;
                // other values, unparsable ones included, are kept, and a missing owner reads as
                // 0, so it never matches a positive id.
                if (entry.getValue() instanceof String serialized
                        && new JSONObject(serialized).optLong("owner") == userId)
                    sessionsEdit.remove(entry.getKey());
            } catch (Exception ignored) {}
        }
        sessionsEdit.commit();
    }

    /**
     * Clears ten fixed preference files; each clear and the HUD reset is wrapped on its own, so
     * one failure does not stop the rest. Mode 0 is the same as MODE_PRIVATE.
     */
    public static void clearAllPrefs(Context context) {
        String[] names = {"fpsr_events", "fpsr_achievements", "fpsr_newbie", "fpsr_shoes", "fpsr_workouts", "fpsr_qualerix",
                "fpsr_theme", "fpsr_watch_cache", "fpsr_accepted_plan", "fpsr_heart_rate_policy"};
        Context applicationContext = context.getApplicationContext();
        for (var name : names) {
            try { applicationContext.getSharedPreferences(name, 0).edit().clear().commit(); }
            catch (Exception ignored) {}
        }
        try { app.device.HudSessionManager.PROVIDER.get(applicationContext).reset(); } catch (Exception ignored) {}
    }

    /** After a sign-out: the prefs of the signed-out account go too. */
    public static void onLoggedOut(Context context) { clearAllPrefs(context); }

    /**
     * Signs out: notifySessionChanged runs while the old identity is still stored, the old user's
     * owner-keyed schedule and reminder entries are removed, uploads and alarms are cancelled,
     * then the session prefs are cleared; only the result of that clearing commit is returned, and
     * every other failure is ignored.
     */
    public boolean logout() {
        try {
            push.RemotePushManager.disable(context);
        } catch (RuntimeException ignored) {}
        notifySessionChanged();
        app.backup.OwnerPreferences.migrateLegacyPreferences(context);
        // Read before the prefs are cleared; with 0, meaning no stored user, the owner-key
        // removals below are skipped.
        long oldUserId = prefs.getLong("user_id", 0);
        app.workout.WorkoutAppointments.cancelAppointmentAlarm(context);
        app.workout.WorkoutAppointments.cancelReminderNotification(context);
        var scheduleStore = app.workout.WorkoutAppointments.openAppointmentStore(context);
        try {
            if (oldUserId > 0) {
                var ownerStore = (app.workout.PolicyPrefs) scheduleStore.getStore();
                String ownerKey = app.workout.OwnerScheduleStore.legacyOwnerKey(oldUserId);
                ownerStore.prefs.edit().remove(ownerKey).commit();
            }
        } catch (Exception ignored) {}
        try { PendingRunUploader.cancelAccountBound(context); }
        catch (Exception ignored) {}
        try {
            // Cancels the post-run feedback upload work.
            var worker = app.task.BindingWorker.getInstance(context.getApplicationContext());
            var cancelTask = new app.jobs.CancelWorkTask(worker, "fpsr.post-run-feedback-uploader", true);
            worker.taskExecutor.execute(cancelTask);
            TrainingSessionUploadWorker.cancel(context);
        }
        catch (Exception ignored) {}
        try {
            app.workout.CoachHelpers.cancelSlowJogAlarm(context);
            if (oldUserId > 0) {
                var ownerStore = app.workout.CoachHelpers.getScheduleStore(context).prefs;
                String ownerKey = app.workout.ReminderStore.key(oldUserId);
                ownerStore.prefs.edit().remove(ownerKey).commit();
            }
        } catch (Exception ignored) {}
        // Clearing and writing a fresh epoch happen in one commit, so the token, user id and phone
        // are removed while client_epoch is never left absent.
        boolean cleared = prefs.edit()
                .clear()
                .putString("client_epoch", UUID.randomUUID().toString())
                .commit();
        try {
            new app.plan.PostRunFeedbackOutbox(context.getApplicationContext().getSharedPreferences(
                    "fpsr_watch_cache", Context.MODE_PRIVATE),
                    3).prefs.edit().clear().commit();
        } catch (Exception ignored) {}
        try {
            new app.plan.PostRunFeedbackOutbox(context.getApplicationContext().getSharedPreferences("fpsr_accepted_plan",
                    Context.MODE_PRIVATE), 0).prefs.edit().clear().commit();
        } catch (Exception ignored) {}
        try {
            new app.workout.HeartRatePolicyStore(context).prefs.prefs.edit().clear().commit();
        } catch (Exception ignored) {}
        try { app.relay.support.ExperienceRenderer.clearApiCache(context); }
        catch (Exception ignored) {}
        return cleared;
    }

    /**
     * The guest token counts as logged in here; isSignedIn excludes it.
     */
    public boolean isLoggedIn() { return getToken() != null; }
    public String getToken() { return prefs.getString("token", null); }
    public long getUserId() { return prefs.getLong("user_id", 0); }

    /**
     * Returns an empty string when no epoch is stored.
     */
    public String getClientEpoch() { return prefs.getString("client_epoch", ""); }

    // The same values under the names the API client reads them by.
    public String authToken() { return getToken(); }
    /** The token, as the voice-coach reply cache keys an account's replies by it. */
    public String accountId() { return getToken(); }
    public long userId() { return getUserId(); }
    public String agentEpoch() { return getClientEpoch(); }
    public String clientEpoch() { return getClientEpoch(); }
    /**
     * Returns the installation instance id, not anything from the signed-in account.
     */
    public String accountScope() { return getInstanceId(); }
    /** The id the sign-in screen sends for this device: the installation's instance id. */
    public String getDeviceId() { return getInstanceId(); }
    /** Stores a signed-in account (or the "guest-local" token) the way login does. */
    public void saveAccount(String token, long userId, String phone) { login(token, userId, phone); }
    public boolean isGuest() { return "guest-local".equals(getToken()); }
    public long getOwnerId() { return getUserId(); }
    public String getEpoch() { return getClientEpoch(); }
    /** A real account is signed in: a token that is not the guest one. */
    public boolean isSignedIn() { return isLoggedIn() && !isGuest(); }
    /** The service refused the last account's token (a 401), so its local data waits for recovery. */
    public boolean isExpired() {
        // Read from the recovery preferences, not the session file, so logout's clear leaves the
        // flag set; login clears it for a real account.
        return context.getSharedPreferences("sport_master_local_data_recovery_v1", Context.MODE_PRIVATE)
                .getBoolean("expired_account", false);
    }

    /**
     * Created lazily under LOCK so that concurrent first calls agree on one id; it lives in its
     * own preferences file, which logout and clearAllPrefs do not touch, so it survives sign-outs.
     */
    public String getInstanceId() {
        synchronized (LOCK) {
            var identity = context.getSharedPreferences("sport_agent_installation_v1", Context.MODE_PRIVATE);
            String value = identity.getString("instance_id", null);
            if (value == null) {
                value = UUID.randomUUID().toString();
                if (!identity.edit().putString("instance_id", value).commit())
                    throw new IllegalStateException("agent identity not stored");
            }
            return value;
        }
    }

    /** Passes the current signed-in identity to every live agent session manager. */
    public void notifySessionChanged() {
        // Builds the snapshot from this manager through SessionInfoAdapter; sessions are closed
        // only when its user id is positive and its token is neither null nor the guest token.
        IdentitySnapshot snapshot = new IdentitySnapshot(new SessionInfoAdapter(this));
        if (snapshot.userId > 0L) {
            String token = snapshot.token;
            if (token != null && !"guest-local".equals(token)) {
                // The identity's session key is added to revokedOwners before any manager closes
                // its sessions.
                AgentSessionManager.revokedOwners.add(AgentSessionManager.sessionKey(snapshot));
                Map instances = AgentSessionManager.managers;
                AgentSessionManager[] managers;
                synchronized (instances) {
                    // The managers are copied under the map's lock and closed outside it, so
                    // closeSessions never runs while that lock is held.
                    managers = (AgentSessionManager[]) instances.keySet().toArray(new AgentSessionManager[0]);
                }
                for (AgentSessionManager manager : managers) {
                    manager.closeSessions(snapshot, false);
                }
            }
        }
    }

    /**
     * Switches accounts: sessions of the outgoing identity are closed first, the previous id and
     * token are read before they are overwritten, and the cleanup steps below depend on what
     * changed.
     */
    public void login(String token, long userId, String phone) {
        notifySessionChanged();
        app.backup.OwnerPreferences.migrateLegacyPreferences(context);
        long previousUserId = prefs.getLong("user_id", 0);
        String previousToken = prefs.getString("token", null);
        try {
            push.RemotePushManager.disable(context);
        } catch (RuntimeException ignored) {}
        String previousKey = app.achievements.AppSupport.resolveUserKey(previousUserId, previousToken);
        String nextKey = app.achievements.AppSupport.resolveUserKey(userId, token);
        // Run recording is stopped and account-bound uploads are cancelled only when the previous
        // key exists and differs from the new one; failures are ignored.
        if (previousKey != null && !previousKey.equals(nextKey)) {
            try {
                if (app.workout.CoachHelpers.isRunRecording())
                    context.startService(new Intent(context, RunRecordingService.class)
                        .setAction("fpsr.run.STOP"));
            } catch (Exception ignored) {}
            try {
                PendingRunUploader.cancelAccountBound(context);
                var worker = app.task.BindingWorker.getInstance(context.getApplicationContext());
                var cancelTask = new app.jobs.CancelWorkTask(worker, "fpsr.post-run-feedback-uploader", true);
                worker.taskExecutor.execute(cancelTask);
                TrainingSessionUploadWorker.cancel(context);
            }
            catch (Exception ignored) {}
        }
        // Cached plan, watch and heart-rate data are cleared only when a different positive user
        // id was stored before; a first login after user 0 keeps them.
        if (previousUserId > 0 && previousUserId != userId) {
            if (previousUserId != userId) {
                try { app.workout.CoachHelpers.cancelSlowJogAlarm(context); }
                catch (Exception ignored) {}
            }
            try {
                new app.plan.PostRunFeedbackOutbox(context.getApplicationContext().getSharedPreferences(
                        "fpsr_watch_cache", Context.MODE_PRIVATE),
                        3).prefs.edit().clear().commit();
            } catch (Exception ignored) {}
            try {
                new app.plan.PostRunFeedbackOutbox(context.getApplicationContext().getSharedPreferences("fpsr_accepted_plan",
                        Context.MODE_PRIVATE), 0).prefs.edit().clear().commit();
            } catch (Exception ignored) {}
                try {
                    new app.workout.HeartRatePolicyStore(context).prefs.prefs.edit().clear().commit();
                } catch (Exception ignored) {}
        }
        // Any change in id or token, even a token refresh for the same user, clears the API cache
        // and the appointment alarms.
        if (previousUserId != userId || !Objects.equals(previousToken, token)) {
            app.relay.support.ExperienceRenderer.clearApiCache(context);
            app.workout.WorkoutAppointments.cancelAppointmentAlarm(context);
            app.workout.WorkoutAppointments.cancelReminderNotification(context);
        }
        // Every login writes a fresh client epoch; a failed commit throws after the cleanup above
        // has already run.
        if (!prefs.edit()
                .putString("token", token)
                .putLong("user_id", userId)
                .putString("phone", phone)
                .putString("client_epoch", UUID.randomUUID().toString())
                .commit())
            throw new IllegalStateException("authenticated session not stored");
        // Signing in a real account clears the expired flag, so isExpired then returns false; the
        // guest token leaves the flag as it is.
        if (userId > 0 && !"guest-local".equals(token))
            context.getSharedPreferences("sport_master_local_data_recovery_v1", 0)
                    .edit().remove("expired_account").commit();
    }
}
