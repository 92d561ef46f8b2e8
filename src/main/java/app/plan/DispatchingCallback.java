/*
 * Routes asynchronous results back to the screen or HUD manager that started a request, choosing
 * behaviour by the kind each constructor sets. The JSON callbacks hand results to UI-thread tasks
 * on an activity or fragment, passing along the id and sequence so those tasks can tell whether
 * they are still current. The custom-view callbacks act on a HudSessionManager. Each one first
 * confirms through its LinkSessionGuard that the event belongs to this callback's link and
 * generation, then updates the manager's flags, retry counters and handler queue. matchesResult
 * compares a plan session with an expected session and digest.
 */
package app.plan;

import app.ble.ResultTask;
import app.ble.ViewUpdateTask;
import app.ble2.GattTask;
import app.device.HudSessionManager;
import app.device.LinkEventTask;
import app.device.LinkSessionGuard;
import app.device.RetryGate;
import app.device.RouteState;
import app.journey.BackgroundTask;
import app.journey.TextJoiner;
import app.session.Account;
import app.session.EverMeState;
import app.session.JsonCallback2;
import app.session.SessionManager;
import app.task.SessionCallback;
import app.ui4.CoachChatFragment;
import app.ui4.CoachPlanFragment;
import app.ui4.MainThreadTask;
import app.ui4.MemoryStatusTask;
import aiui.util.BindingSupport;
import tianditu.DeviceHolder;

import android.os.Handler;
import android.os.SystemClock;
import android.widget.TextView;

import com.example.relay_apk.ui.ActionRunnable2;
import com.example.relay_apk.ui.DispatchRunnable;
import com.example.relay_apk.ui.EditProfileActivity;
import com.example.relay_apk.ui.GrowthActivity;
import com.example.relay_apk.ui.GrowthRunnable2;
import com.example.relay_apk.ui.GrowthState;
import com.qualerix.cxr.link.CXRLink;
import com.qualerix.cxr.link.callbacks.ICustomViewCbk;

import org.json.JSONObject;

public final class DispatchingCallback implements JsonCallback2, ICustomViewCbk {
    /**
     * Selects the branch in onError and onSuccess; kinds 1 and 5 both come from the TextView
     * constructor, and the other constructors fix it at 0, 2, 3, 4 or 6.
     */
    public final int kind;
    /**
     * target, id, sequence and context are untyped slots whose meaning depends on kind, and each
     * method casts them to what its kind's constructor stored.
     */
    public final Object target;
    public final long id;
    public final long sequence;
    public final Object context;

    public DispatchingCallback(Object context, long id, long sequence, TextView target, int kind) {
        this.kind = kind;
        this.context = context;
        this.id = id;
        this.sequence = sequence;
        this.target = target;
    }

    /**
     * Used by matchesResult: body is the expected SHA-256 hex digest of the accepted plan's JSON,
     * which is compared with a freshly computed digest.
     */
    public DispatchingCallback(PlanSession session, long generation, long expectedGeneration, String body) {
        this.kind = 0;
        this.target = session;
        this.id = generation;
        this.sequence = expectedGeneration;
        this.context = body;
    }

    public DispatchingCallback(String cursor, String userId, long budget, long generation) {
        this.kind = 3;
        // A null cursor throws here, because trim is called on it directly.
        this.context = cursor.trim();
        this.target = BindingSupport.normalizeCode(userId);
        this.id = budget;
        this.sequence = generation;
    }

    public DispatchingCallback(GrowthActivity activity, long generation, Account account, long expectedGeneration) {
        this.kind = 2;
        this.context = activity;
        this.id = generation;
        this.target = account;
        this.sequence = expectedGeneration;
    }

    public DispatchingCallback(HudSessionManager manager, CXRLink link, long generation, long expectedGeneration) {
        this.kind = 4;
        this.target = manager;
        this.context = link;
        this.id = generation;
        this.sequence = expectedGeneration;
    }

    public DispatchingCallback(CoachPlanFragment fragment, AdaptationRequest request, long generation, long expectedGeneration) {
        this.kind = 6;
        this.context = fragment;
        this.id = generation;
        this.target = request;
        this.sequence = expectedGeneration;
    }

    public boolean matchesResult(PlanSession session) {
        if (session != null) {

            // Requires the kind-0 constructor; any other target type fails this cast before the
            // try block is reached.
            PlanSession expected = (PlanSession) target;

            if (expected.planId.equals(session.planId)
                    && expected.revision == session.revision
                    && expected.planDate.equals(session.planDate)) {

                // Only accepted sessions can match; a session with the same id, revision and date
                // but another status returns false.
                if ("accepted".equals(session.status)) {
                    try {

                        String payload =
                                AgentStore.toPlanJson(session).toString();

                        return ((String) context).equals(
                                AgentStore.sha256Hex(payload)
                        );

                    } catch (Exception ignored) {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onCustomViewClosed() {
        HudSessionManager hud = (HudSessionManager) this.target;
        // False means the close belongs to an older generation or another link, so the event is
        // ignored.
        if (!hud.viewState.detachIfGeneration(this.id, (CXRLink) this.context)) {
            return;
        }

        hud.needsRestart = true;

        // The trip and route ids, token and client epoch are read before the reset below and
        // handed to the posted task, so that task works from the values current at close time.
        String locKey = hud.dataStore.getTripId();
        String locValue = hud.dataStore.getRouteId();

        SessionManager session = new SessionManager(hud.context);
        String token = session.getToken();
        String clientEpoch = session.getClientEpoch();
        hud.cancelPowerPost();
        hud.customViewOpened = false;
        hud.hintRequested = false;
        hud.hintShown = false;
        hud.timing.reset();
        hud.routeMapState.current = null;
        RouteState state = hud.routeMapState;
        // Clears the route state only if it still holds the id read here.
        state.clearIfMatches(state.getCurrentId());
        hud.cancelPending();
        hud.cancelRefresh();
        Handler handler = hud.mainHandler;
        handler.post(new ActionRunnable2(hud, (CXRLink) this.context, this.id, locKey, locValue, token, clientEpoch, 3));
    }

    @Override
    public void onCustomViewError(int error, String message) {
        HudSessionManager hud = (HudSessionManager) this.target;
        CXRLink link = (CXRLink) this.context;
        // Captured before detaching, so the retry decision below reflects whether the view was
        // ready when the error arrived.
        boolean wasReady = hud.viewState.isReady(link);
        if (!hud.viewState.detachIfGeneration(this.id, link)) {
            return;
        }
        hud.hintRequested = false;
        hud.hintShown = false;
        hud.cancelPowerPost();
        // Messages longer than 80 characters are cut to their first 80; a null message adds no
        // detail, leaving only the error code in the status.
        String detail = message == null ? "" : ": ".concat(message.length() > 80 ? message.substring(0, 80) : message);
        String status = "SDK 拒绝 HUD（" + error + detail + "）";
        // In icon mode the HUD falls back to its text form with the status plus a note; otherwise
        // only the status message is set.
        if (hud.iconMode) {
            hud.fallBackToText(status + "，已改用文字 HUD");
        } else {
            hud.statusMessage = status;
        }

        hud.customViewOpened = false;
        hud.cancelRefresh();
        hud.cancelPending();
        // A view that had been ready gets no automatic reconnect once the retry gate refuses; in
        // every other case the link is reconnected.
        if (wasReady && !hud.hudState.shouldRetry()) {
            hud.statusMessage = TextJoiner.join(status, "；自动重试已停止，请重连或重新授权");
        } else {
            hud.reconnectLink(link, true, false);
        }
    }

    @Override
    public void onCustomViewIconsSent() {
        HudSessionManager hud = (HudSessionManager) this.target;
        CXRLink link = (CXRLink) this.context;
        long sequence = this.sequence;
        // A non-negative sequence continues a tracked step on the main thread. A negative one only
        // triggers the text HUD, and only when that is allowed and the link is still current.
        if (sequence >= 0L) {
            hud.mainHandler.post(new GattTask(hud, link, this.id, sequence, 9));
            return;
        }
        if (hud.textHudAllowed && hud.link == link) {
            hud.mainHandler.post(new LinkEventTask(hud, link, 0));
        }
    }

    @Override
    public void onCustomViewOpened() {
        HudSessionManager hud = (HudSessionManager) this.target;
        if (hud.hudState.isReady()) {
            LinkSessionGuard guard = hud.viewState;
            CXRLink link = (CXRLink) this.context;
            boolean opened = false;
            // The check and the setting of sent share one lock, so only the first open for this
            // generation and link proceeds.
            synchronized (guard) {
                if (guard.matchesGeneration(this.id, link) && guard.active && !guard.sent) {
                    guard.sent = true;
                    opened = true;
                }
            }
            if (opened) {
                hud.customViewOpened = true;
                hud.hintRequested = hud.hintShown;
                RetryGate gate = hud.hudState;
                // A successful open resets the retry gate's attempt count and window.
                synchronized (gate) {
                    gate.attempts = 0;
                    gate.windowStart = 0L;
                }
                hud.initialConnect = false;
                hud.cancelPending();
                // recoveryScheduled keeps the refresh task from being posted more than once.
                if (!hud.recoveryScheduled) {
                    hud.recoveryScheduled = true;
                    hud.mainHandler.post(hud.refreshTask);
                }
            }
        }
    }

    @Override
    public void onCustomViewUpdated() {
        HudSessionManager hud = (HudSessionManager) this.target;
        CXRLink link = (CXRLink) this.context;
        LinkSessionGuard guard = hud.viewState;
        synchronized (guard) {
            if (!guard.matchesGeneration(this.id, link) || !guard.isReady(link)) {
                return;
            }
            // While an update is pending, the acknowledgement is only marked as queued, and the
            // pending check further down then leaves the retry state untouched.
            if (guard.updatePending) {
                guard.updateQueued = true;
            } else if (guard.awaitingUpdate) {
                guard.updateReceived = true;
                guard.updateCount += 1L;
            } else {
                return;
            }
        }

        LinkSessionGuard receivedGuard = hud.viewState;
        boolean received;
        // Each block takes the guard's lock separately, so its state can change between them.
        synchronized (receivedGuard) {
            received = receivedGuard.isReady(link) && receivedGuard.updateReceived;
        }
        if (received) {
            LinkSessionGuard pendingGuard = hud.viewState;
            boolean idle = true;
            synchronized (pendingGuard) {
                if (pendingGuard.isCurrentLink(link) && pendingGuard.updatePending) {
                    idle = false;
                }
            }
            // Only settle the retry state when no further update is in flight.
            if (idle) {
                hud.timing.markUpdated(SystemClock.elapsedRealtime());
                RetryGate gate = hud.hudState;
                synchronized (gate) {
                    gate.retryCount = 0;
                }
                DeviceHolder retryState = hud.retryState;
                String locKey = hud.dataStore.getTripId();
                String locValue = hud.dataStore.getRouteId();
                synchronized (retryState) {
                    // Failure history is cleared only when it belongs to the current trip and
                    // route.
                    if (retryState.matches(locKey, locValue)) {
                        retryState.lastFailureAt = -1L;
                        retryState.firstFailureAt = -1L;
                        retryState.failureCount = 0;
                    }
                }
            }
        }
    }

    @Override
    public void onError(String message) {
        // Kind 1 passes the error message on, kinds 2 and 5 only signal failure, and every other
        // kind goes to the plan fragment with the message.
        switch (this.kind) {
            case 1: {
                TextView view = (TextView) this.target;
                ResultTask task = new ResultTask(this, this.id, view, message, 12);
                ((EditProfileActivity) this.context).runOnUiThread(task);
                return;
            }
            case 2: {
                GrowthRunnable2 task = new GrowthRunnable2(this, this.id, (Account) this.target, 0);
                ((GrowthActivity) this.context).runOnUiThread(task);
                return;
            }
            case 5: {
                TextView view = (TextView) this.target;
                // Chat-fragment tasks use the sequence as their own id and pass this.id to
                // runOnUi.
                MemoryStatusTask task = new MemoryStatusTask(this, this.sequence, view, 1);
                ((CoachChatFragment) this.context).runOnUi(task, this.id);
                return;
            }
            default: {
                MainThreadTask task = new MainThreadTask(this, this.id, message, 2);
                ((CoachPlanFragment) this.context).runOnUi(task);
                return;
            }
        }
    }

    @Override
    public void onSuccess(JSONObject json) {
        switch (this.kind) {
            case 1: {
                GattTask task = new GattTask(this, this.id, this.sequence, json, 6);
                ((EditProfileActivity) this.context).runOnUiThread(task);
                return;
            }
            case 2: {
                GrowthActivity activity = (GrowthActivity) this.context;
                GrowthState state;
                try {
                    // A growth response that fails to parse posts the failure-style task with code
                    // 1 instead of a state.
                    state = GrowthState.fromJson(json);
                } catch (IllegalArgumentException ignored) {
                    activity.runOnUiThread(new GrowthRunnable2(this, this.id, (Account) this.target, 1));
                    return;
                }
                activity.runOnUiThread(new BackgroundTask(this, this.id, (Account) this.target, this.sequence, state));
                return;
            }
            case 5: {
                TextView view = (TextView) this.target;
                CoachChatFragment fragment = (CoachChatFragment) this.context;
                String status;
                try {
                    status = EverMeState.parse(json).describeStatus();
                } catch (IllegalArgumentException ignored) {
                    fragment.runOnUi(new MemoryStatusTask(this, this.sequence, view, 0), this.id);
                    return;
                }
                fragment.runOnUi(new DispatchRunnable(this, this.sequence, view, status, 6), this.id);
                return;
            }
            default: {
                CoachPlanFragment fragment = (CoachPlanFragment) this.context;
                SessionCallback result;
                try {
                    // Any kind not listed is handled as a plan adaptation, with target as the
                    // AdaptationRequest and context as the CoachPlanFragment; a PlanException
                    // posts a failure task instead.
                    result = AdaptationParser.parseAdaptationResponse(json, (AdaptationRequest) this.target);
                } catch (PlanException ignored) {
                    fragment.runOnUi(new ViewUpdateTask(this, this.id, 26));
                    return;
                }
                fragment.runOnUi(new GattTask(this, this.id, this.sequence, result, 11));
                return;
            }
        }
    }
}
