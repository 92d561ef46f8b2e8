package app.ui4;

import android.os.Handler;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.ble.PlanStore;
import app.cache.PendingRequest;
import app.coach.GuidePlan;
import app.http.RequestBuilder;
import app.intercom.DelayedAction;
import app.lock.UpdatePromptManager;
import app.plan.BookingRecord;
import app.plan.JourneyStep;
import app.plan.PendingCoachChat;
import app.plan.PlanAction;
import app.plan.PlanException;
import app.plan.PlanJson;
import app.session.Account;
import app.session.JsonCallback2;
import app.session.TokenCallback;
import app.workout.SwitchRunnable;
import work.scheduler.TimedCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Multi-purpose callback: {@code kind} selects the role it plays and
 * {@code target} holds the object that role works on.
 */
public final class CallbackWrapper implements JsonCallback2, k4.j_2, TokenCallback, O.r_2, N.o_2 {
    public final int kind;
    public final Object target;

    public CallbackWrapper(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Kind 3: target is the client built here, which checkForUpdate needs. Other kinds get their
     * target from the two-argument constructor.
     */
    public CallbackWrapper() {
        this.kind = 3;
        k4.A_2 builder = new k4.A_2();
        TimeUnit unit = TimeUnit.SECONDS;
        builder.c(5L, unit);
        builder.d(5L, unit);
        builder.b(5L, unit);
        builder.f = false;
        builder.h = false;
        builder.i_2 = false;
        k4.B_2 client = new k4.B_2(builder);
        this.target = client;
    }

    /**
     * Target must be a SwipeDismissBehavior. A dismissable view is moved one full width aside and
     * made transparent. It goes left when d is 0 in right-to-left layout or 1 in left-to-right.
     * Otherwise returns false.
     */
    @Override
    public boolean a(View view) {
        SwipeDismissBehavior behavior = (SwipeDismissBehavior) target;
        if (behavior.canSwipeDismissView(view)) {
            int direction;
            WeakHashMap tags = N.M_2.a;
            boolean rtl = view.getLayoutDirection() == 1;
            direction = behavior.d;
            boolean leftSwipe = direction == 0 && rtl || direction == 1 && !rtl;
            view.offsetLeftAndRight(leftSwipe ? -view.getWidth() : view.getWidth());
            view.setAlpha(0.0f);
            return true;
        }
        return false;
    }

    /**
     * Works only on a kind-3 wrapper. The reply goes to a kind-2 wrapper around action, which runs
     * action on any failure.
     */
    public void checkForUpdate(DelayedAction action) {
        RequestBuilder requestBuilder = new RequestBuilder(9);
        requestBuilder.url("https://updates.example/downloads/app-update.json");
        requestBuilder.header("Accept", "application/json");
        requestBuilder.header("Cache-Control", "no-cache");
        requestBuilder.prepare();
        GuidePlan httpRequest = requestBuilder.build();
        k4.B_2 callTarget = (k4.B_2) target;
        o4.i call = new o4.i(callTarget, httpRequest, false);
        call.e(new CallbackWrapper(2, action));
    }

    /**
     * Target must be a LeaderboardFragment; the request uses the captured account's id and key.
     */
    public void sendRequest(String path, Account captured, JsonCallback2 handler) {
        ((LeaderboardFragment) target).repository.get(path, captured.accountId, captured.accountKey, handler);
    }

    /**
     * Kind 7 removes its old listener before registering one for the new insets, and adds it only
     * if absent, so at most one stays registered. Other kinds update the layout only when the
     * insets differ.
     */
    @Override
    public N.t0_2 f(View view, N.t0_2 insets) {
        Object closureThis = target;
        switch (this.kind) {
            case 7: {
                sheet.SheetDialog self = (sheet.SheetDialog) closureThis;
                y2.c_2 insetsListener = self.q;
                if (insetsListener != null) {
                    self.f.W.remove(insetsListener);
                }
                self.q = new y2.c_2(self.i, insets);
                self.q.e(self.getWindow());
                BottomSheetBehavior bottomSheetBehavior = self.f;
                y2.c_2 insetsListener2 = self.q;
                ArrayList callbacks = bottomSheetBehavior.W;
                if (!callbacks.contains(insetsListener2)) {
                    callbacks.add(insetsListener2);
                }
                return insets;
            }
            default: {
                CoordinatorLayout layout = (CoordinatorLayout) closureThis;
                if (!Objects.equals(layout.r, insets)) {
                    layout.r = insets;
                    layout.s = insets.d() > 0;
                    layout.setWillNotDraw(!layout.s && layout.getBackground() == null);
                    N.r0_2 impl = insets.a;
                    if (!impl.m()) {
                        int childCount = layout.getChildCount();
                        for (int i = 0; i < childCount; i++) {
                            View child = layout.getChildAt(i);
                            WeakHashMap tags = N.M_2.a;
                            boolean fits = child.getFitsSystemWindows();
                            if (fits && ((z.d_2) child.getLayoutParams()).a != null && impl.m()) {
                                break;
                            }
                        }
                    }
                    layout.requestLayout();
                }
                return insets;
            }
        }
    }

    /**
     * Completes only when the reply's id equals routeId and insights holds an entry with a
     * positive id. Any other reply, a routeId of 0 or less, null text or bad JSON polls again
     * after 15 seconds while the request is active.
     */
    @Override
    public void onToken(String commandText) {
        PendingRequest owner = (PendingRequest) ((CallbackWrapper) target).target;
        if (!owner.isActive()) {
            return;
        }
        long targetId = owner.routeId;
        if (targetId > 0L && commandText != null) {
            try {
                JSONObject object = new JSONObject(commandText);
                if (object.optLong("id", -1L) == targetId) {
                    JSONArray activities = object.optJSONArray("insights");
                    if (activities != null) {
                        for (int i = 0; i < activities.length(); ++i) {
                            JSONObject node = activities.optJSONObject(i);
                            if (node == null || node.optLong("id", 0L) <= 0L) continue;
                            // compareAndSet runs onComplete once, even if several matching replies
                            // arrive.
                            if (owner.completed.compareAndSet(false, true)) {
                                owner.onComplete.run();
                            }
                            return;
                        }
                    }
                }
            } catch (JSONException ignored) {
                if (owner.isActive()) {
                    SwitchRunnable task = new SwitchRunnable(19, owner);
                    ((Handler) owner.timer.handler).postDelayed(task, 15000L);
                }
                return;
            }
        }
        // No insight yet: poll again later.
        if (owner.isActive()) {
            SwitchRunnable task = new SwitchRunnable(19, owner);
            ((Handler) owner.timer.handler).postDelayed(task, 15000L);
        }
    }

    /**
     * Kind 1 forwards the error. Other kinds treat it as not ready yet and poll again after 15
     * seconds.
     */
    @Override
    public void onError(String error) {
        switch (this.kind) {
            case 1:
                ((TimedCallback) target).onError(error);
                return;
            default: {
                PendingRequest owner = (PendingRequest) ((CallbackWrapper) target).target;
                if (owner.isActive()) {
                    SwitchRunnable task = new SwitchRunnable(19, owner);
                    ((Handler) owner.timer.handler).postDelayed(task, 15000L);
                }
                return;
            }
        }
    }

    /**
     * Any transport failure runs the fallback action.
     */
    @Override
    public void onFailure(k4.i call, IOException e) {
        ((DelayedAction) target).run();
    }

    /**
     * The response is closed on every path. A failed status or a missing body runs action, as does
     * a c() above 65536.
     */
    @Override
    public void onResponse(k4.i call, k4.G_2 response) {
        DelayedAction action = (DelayedAction) target;
        try (k4.G_2 closing = response) {
            k4.I body = closing.g;
            if (!closing.isSuccessful() || body == null || body.c() > 65536L) {
                action.run();
                return;
            }
            // Reads at most 64 KiB; a larger body counts as a failure.
            InputStream in = body.a();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int read;
            // Each read asks for at most 65537 minus what is buffered. After 65536 bytes the next
            // read asks for 1 byte, and getting it exceeds the limit.
            while ((read = in.read(buf, 0, Math.min(buf.length, 65536 + 1 - out.size()))) != -1) {
                out.write(buf, 0, read);
                if (out.size() <= 65536) continue;
                action.run();
                return;
            }
            String json = new String(out.toByteArray(), StandardCharsets.UTF_8);
            MainThreadTask task = new MainThreadTask(action, json, action.owner, 11);
            ((UpdatePromptManager) action.manager).runOnMain(task);
        } catch (IOException | RuntimeException e) {
            action.run();
        }
    }

    /**
     * The response is checked against the pending action first. A mismatch only logs and reports,
     * leaving the store untouched.
     */
    @Override
    public void onSuccess(JSONObject result) {
        TimedCallback owner = (TimedCallback) target;
        BookingRecord serverRecord;
        JourneyStep cloudStep;
        JSONObject authoritativePlan = result;
        PlanAction pendingAction = (PlanAction) owner.host;
        try {
            cloudStep = PlanJson.verifyActionResponse(authoritativePlan, pendingAction);
        } catch (PlanException e) {
            PendingCoachChat.logError((PendingCoachChat) owner.owner, (BookingRecord) owner.payload, "响应校验失败: " + e.getMessage());
            ((PendingCoachChat) owner.owner).notifyError(owner.delayMillis, (ScreenState) owner.extra, "服务器返回了旧的或不匹配的计划，请刷新");
            return;
        }
        // The record is reloaded under the lock. If the slot changed meanwhile, the reply is
        // dropped silently.
        synchronized (((PendingCoachChat) owner.owner).contextJson) {
            serverRecord = ((PlanStore) ((PendingCoachChat) owner.owner).epoch)
                    .load(((BookingRecord) owner.payload).key);
            if (!PendingCoachChat.sameSlot(serverRecord, (BookingRecord) owner.payload)) {
                return;
            }
            // Copies the stored record with state 2, 0L, the server plan text and null. The result
            // is dispatched only after this save succeeds.
            BookingRecord authoritative = new BookingRecord(
                    serverRecord.key,
                    serverRecord.planId,
                    serverRecord.revision,
                    serverRecord.planDate,
                    serverRecord.action,
                    serverRecord.scheduledDate,
                    2,
                    serverRecord.clientActionId,
                    0L,
                    authoritativePlan.toString(),
                    null);
            if (!((PlanStore) ((PendingCoachChat) owner.owner).epoch).save(authoritative)) {
                ((PendingCoachChat) owner.owner).notifyError(
                        owner.delayMillis,
                        (ScreenState) owner.extra,
                        "操作已完成，但本地回执保存失败，请刷新");
                return;
            }
        }
        ((PendingCoachChat) owner.owner).dispatchResult(owner.delayMillis, (ScreenState) owner.extra, cloudStep);
    }
}
