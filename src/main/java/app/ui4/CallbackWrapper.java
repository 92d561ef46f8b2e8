/*
 * One class stands in for many callbacks. The constructor's kind and target decide which interface
 * method applies and how target is cast, so a method called on a wrapper with the wrong target
 * fails with a ClassCastException. The no-argument constructor builds a short-timeout
 * OkHttpClient, and checkForUpdate enqueues a call on it whose handler is a new kind-2 wrapper
 * around a DelayedAction, so onFailure and onResponse both end in that action. The leaderboard
 * methods forward to the fragment's repository. The insets methods serve a sheet dialog (kind 7)
 * or a CoordinatorLayout, and onToken and most of onError poll a PendingTask through a nested
 * wrapper, retrying every 15 seconds.
 */
package app.ui4;

import android.os.Handler;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.accessibility.AccessibilityViewCommand;

import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.ble.PlanStore;
import app.tasks.PendingTask;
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
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Multi-purpose callback: {@code kind} selects the role it plays and
 * {@code target} holds the object that role works on.
 */
public final class CallbackWrapper implements JsonCallback2, okhttp3.Callback, TokenCallback, AccessibilityViewCommand, OnApplyWindowInsetsListener {
    /**
     * Only f and onError branch on this value; every other method assumes its own target type
     * whatever the kind is.
     */
    public final int kind;
    /**
     * Object the chosen role acts on, cast at each use, so it must match the method being called.
     */
    public final Object target;

    public CallbackWrapper(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /** Kind 0: reads path for the leaderboard's account; callback hears the answer. */
    public void request(String path, Account account, JsonCallback2 callback) {
        ((LeaderboardFragment) target).repository.getWithOwner(path, account.userId, account.token, callback);
    }

    /**
     * Kind 3 holds an OkHttpClient with 5-second connect, read and write timeouts, no retry and no
     * redirects. A stalled server therefore ends in onFailure within seconds, and a 3xx reply
     * comes back as a response that onResponse treats as unsuccessful.
     */
    public CallbackWrapper() {
        this.kind = 3;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        builder.connectTimeout(5L, unit);
        builder.readTimeout(5L, unit);
        builder.writeTimeout(5L, unit);
        builder.retryOnConnectionFailure(false);
        builder.followRedirects(false);
        builder.followSslRedirects(false);
        OkHttpClient client = builder.build();
        this.target = client;
    }

    /**
     * Target must be a SwipeDismissBehavior. A dismissable view is moved one full width aside and
     * made transparent. It goes left when d is 0 in right-to-left layout or 1 in left-to-right.
     * Otherwise returns false. The behavior's direction is not readable through its API, so its
     * default (any direction) is assumed.
     */
    @Override
    public boolean perform(View view, AccessibilityViewCommand.CommandArguments arguments) {
        // The command arguments are ignored; the result is whatever a returns.
        return a(view);
    }

    public boolean a(View view) {
        SwipeDismissBehavior behavior = (SwipeDismissBehavior) target;
        if (behavior.canSwipeDismissView(view)) {
            int direction;
            boolean rtl = view.getLayoutDirection() == 1;
            direction = SwipeDismissBehavior.SWIPE_DIRECTION_ANY;
            // Layout direction 1 is View.LAYOUT_DIRECTION_RTL. SWIPE_DIRECTION_ANY equals neither
            // 0 nor 1, so leftSwipe is false in both layouts and the view is shifted right by its
            // own width.
            boolean leftSwipe = direction == 0 && rtl || direction == 1 && !rtl;
            view.offsetLeftAndRight(leftSwipe ? -view.getWidth() : view.getWidth());
            view.setAlpha(0.0f);
            // Returning true tells the accessibility framework that the dismiss command was
            // handled.
            return true;
        }
        return false;
    }

    /**
     * Must be called on a kind-3 wrapper, because target is cast to OkHttpClient. Nothing is
     * returned: the outcome reaches action later, on OkHttp's callback thread, through a kind-2
     * wrapper.
     */
    public void checkForUpdate(DelayedAction action) {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url("https://updates.example/downloads/app-update.json");
        requestBuilder.header("Accept", "application/json");
        // no-cache makes any HTTP cache revalidate with the server instead of serving a stored
        // copy.
        requestBuilder.header("Cache-Control", "no-cache");
        Request httpRequest = requestBuilder.build();
        OkHttpClient callTarget = (OkHttpClient) target;
        Call call = callTarget.newCall(httpRequest);
        call.enqueue(new CallbackWrapper(2, action));
    }

    /**
     * Forwards exactly as request does, but passes the account's accountId and accountKey instead
     * of userId and token.
     */
    public void sendRequest(String path, Account captured, JsonCallback2 handler) {
        ((LeaderboardFragment) target).repository.getWithOwner(path, captured.accountId, captured.accountKey, handler);
    }

    /** Posts body for the given owner and session, as request does for reads. */
    public void post(String path, JSONObject body, long owner, String session, JsonCallback2 handler) {
        ((LeaderboardFragment) target).repository.post(path, body, owner, session, handler);
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // All inset handling lives in f, so callers may invoke f directly with the same effect.
        return f(view, insets);
    }

    /**
     * Kind 7 handles a sheet dialog. Every other kind treats target as a CoordinatorLayout and
     * offers the insets to its children's behaviors.
     */
    public WindowInsetsCompat f(View view, WindowInsetsCompat insets) {
        Object closureThis = target;
        switch (this.kind) {
            case 7: {
                // The app's sheet dialog keeps its sheet inside the window's insets itself: the
                // library's edge-to-edge callback is internal to its own dialog.
                sheet.SheetDialog self = (sheet.SheetDialog) closureThis;
                self.ensureBehavior();
                BottomSheetBehavior bottomSheetBehavior = self.behavior;
                // The expanded sheet stops below the top system-window inset, so a 63 px status
                // bar keeps the expanded sheet 63 px from the window top. The insets are returned
                // unchanged.
                bottomSheetBehavior.setExpandedOffset(insets.getSystemWindowInsetTop());
                return insets;
            }
            default: {
                CoordinatorLayout layout = (CoordinatorLayout) closureThis;
                // All work is skipped when the insets equal the layout's last recorded insets.
                if (!Objects.equals(layout.getLastWindowInsets(), insets)) {
                    boolean drawStatusBar = insets.getSystemWindowInsetTop() > 0;
                    // The layout is marked will-not-draw only when the top inset is 0 and it has
                    // no background. A 48 px top inset keeps drawing on, even with a null
                    // background.
                    layout.setWillNotDraw(!drawStatusBar && layout.getBackground() == null);
                    // Insets that are already consumed are not offered to any child, though the
                    // layout is still re-laid out.
                    if (!insets.isConsumed()) {
                        int childCount = layout.getChildCount();
                        for (int i = 0; i < childCount; i++) {
                            View child = layout.getChildAt(i);
                            boolean fits = child.getFitsSystemWindows();
                            CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) child.getLayoutParams()).getBehavior();
                            // Only children that fit system windows and have a behavior take part.
                            // Each one receives the insets left by the one before it, and the loop
                            // stops as soon as one consumes them.
                            if (fits && behavior != null) {
                                insets = behavior.onApplyWindowInsets(layout, child, insets);
                                if (insets.isConsumed()) {
                                    break;
                                }
                            }
                        }
                    }
                    // Any change in insets triggers a layout pass, whether or not a child consumed
                    // them.
                    layout.requestLayout();
                }
                return insets;
            }
        }
    }

    @Override
    public void onToken(String commandText) {
        // Target is another CallbackWrapper whose own target is the PendingTask being polled. Once
        // that task is inactive, polling stops here without rescheduling.
        PendingTask owner = (PendingTask) ((CallbackWrapper) target).target;
        if (!owner.isActive()) {
            return;
        }
        long targetId = owner.routeId;
        // A missing routeId, meaning 0 or less, or a null reply skips parsing and falls through to
        // the retry. A reply counts only if its id equals routeId. For example, with routeId 42
        // and insights [{id:0},{id:7}], the first entry is skipped and the second completes the
        // task.
        if (targetId > 0L && commandText != null) {
            try {
                JSONObject object = new JSONObject(commandText);
                if (object.optLong("id", -1L) == targetId) {
                    JSONArray activities = object.optJSONArray("insights");
                    if (activities != null) {
                        for (int i = 0; i < activities.length(); ++i) {
                            JSONObject node = activities.optJSONObject(i);
                            if (node == null || node.optLong("id", 0L) <= 0L) continue;
                            // compareAndSet lets onComplete run at most once, even if several
                            // replies arrive. The method returns after the first valid entry
                            // whether or not it won the flag.
                            if (owner.completed.compareAndSet(false, true)) {
                                owner.onComplete.run();
                            }
                            return;
                        }
                    }
                }
            } catch (JSONException ignored) {
                // Unparseable text schedules the same 15-second retry, then returns so the retry
                // at the end is not posted a second time.
                if (owner.isActive()) {
                    SwitchRunnable task = new SwitchRunnable(19, owner);
                    ((Handler) owner.timer.handler).postDelayed(task, 15000L);
                }
                return;
            }
        }
        // No insight yet: poll again later.
        if (owner.isActive()) {
            // Reached when the id differs, or when insights is missing, empty or has no positive
            // id. The kind-19 SwitchRunnable bound to owner is posted on the task's timer handler
            // after 15000 ms.
            SwitchRunnable task = new SwitchRunnable(19, owner);
            ((Handler) owner.timer.handler).postDelayed(task, 15000L);
        }
    }

    @Override
    public void onError(String error) {
        // Kind 1 passes the error on to its TimedCallback target. Any other kind treats the error
        // like an empty poll and retries in 15 seconds while the task is active.
        switch (this.kind) {
            case 1:
                ((TimedCallback) target).onError(error);
                return;
            default: {
                PendingTask owner = (PendingTask) ((CallbackWrapper) target).target;
                if (owner.isActive()) {
                    SwitchRunnable task = new SwitchRunnable(19, owner);
                    ((Handler) owner.timer.handler).postDelayed(task, 15000L);
                }
                return;
            }
        }
    }

    /**
     * Any network failure, timeouts included, runs the action just as a bad response does.
     */
    @Override
    public void onFailure(Call call, IOException e) {
        ((DelayedAction) target).run();
    }

    /**
     * The response is closed on every path. A failed status or a missing body runs action, as does
     * a content length above 65536.
     */
    @Override
    public void onResponse(Call call, Response response) {
        // Target is the DelayedAction that checkForUpdate wrapped, and it is run on every failure
        // path below.
        DelayedAction action = (DelayedAction) target;
        try (Response closing = response) {
            ResponseBody body = closing.body();
            // contentLength is -1 when the size is unknown, which passes this test, so the read
            // loop enforces the same limit itself.
            if (!closing.isSuccessful() || body == null || body.contentLength() > 65536L) {
                action.run();
                return;
            }
            // Reads at most 64 KiB; a larger body counts as a failure.
            InputStream in = body.byteStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int read;
            // Each read asks for no more bytes than reach 65537 in total, so out can exceed the
            // limit by one byte at most. For example, with 65000 bytes held, the next read is
            // capped at 537.
            while ((read = in.read(buf, 0, Math.min(buf.length, 65536 + 1 - out.size()))) != -1) {
                out.write(buf, 0, read);
                // A body of exactly 65536 bytes is accepted; the 65537th byte runs action and
                // stops reading.
                if (out.size() <= 65536) continue;
                action.run();
                return;
            }
            // The bytes are decoded as UTF-8 and handed to the UpdatePromptManager to continue on
            // the main thread. The kind-11 MainThreadTask carries the action, the text and the
            // action's owner.
            String json = new String(out.toByteArray(), StandardCharsets.UTF_8);
            MainThreadTask task = new MainThreadTask(action, json, action.owner, 11);
            ((UpdatePromptManager) action.manager).runOnMain(task);
        } catch (IOException | RuntimeException e) {
            // Read errors and runtime errors inside the try also run action, and the response is
            // still closed.
            action.run();
        }
    }

    @Override
    public void onSuccess(JSONObject result) {
        // Target is a TimedCallback: its host is the PlanAction that was sent, its owner the
        // PendingCoachChat, its payload the BookingRecord and its extra the ScreenState. The reply
        // is verified against the action, then saved, and only then posted as a result.
        TimedCallback owner = (TimedCallback) target;
        BookingRecord serverRecord;
        JourneyStep cloudStep;
        JSONObject authoritativePlan = result;
        PlanAction pendingAction = (PlanAction) owner.getHost();
        try {
            // A plan that fails verification marks the record for retry with the reason and shows
            // a "stale or mismatched plan, please refresh" message instead of applying the plan.
            cloudStep = PlanJson.verifyActionResponse(authoritativePlan, pendingAction);
        } catch (PlanException e) {
            PendingCoachChat.markForRetry((PendingCoachChat) owner.getOwner(), (BookingRecord) owner.getPayload(), "响应校验失败: " + e.getMessage());
            ((PendingCoachChat) owner.getOwner()).postFailure(owner.getDelayMillis(), (ScreenState) owner.getExtra(), "服务器返回了旧的或不匹配的计划，请刷新");
            return;
        }
        // Locking the chat's contextJson makes the load, the pending check and the save one step
        // for any code that locks the same object. postResult runs after the lock is released.
        synchronized (((PendingCoachChat) owner.getOwner()).contextJson) {
            serverRecord = ((PlanStore) ((PendingCoachChat) owner.getOwner()).epoch)
                    .load(((BookingRecord) owner.getPayload()).sessionId);
            // If the stored record no longer matches the payload this request was made for, the
            // reply is dropped without posting a result or a failure.
            if (!PendingCoachChat.isStillPending(serverRecord, (BookingRecord) owner.getPayload())) {
                return;
            }
            // The new record is built from the stored record, not from the payload. The reply's
            // full JSON is kept as text next to the stored identity fields.
            BookingRecord authoritative = new BookingRecord(
                    serverRecord.sessionId,
                    serverRecord.expectedRevision,
                    serverRecord.action,
                    serverRecord.scheduledDate,
                    serverRecord.clientActionId,
                    serverRecord.semanticKey,
                    2,
                    serverRecord.sentAtMs,
                    0L,
                    authoritativePlan.toString(),
                    null);
            // A failed save reports that the action completed but its local receipt was not
            // stored, and no result is posted.
            if (!((PlanStore) ((PendingCoachChat) owner.getOwner()).epoch).save(authoritative)) {
                ((PendingCoachChat) owner.getOwner()).postFailure(
                        owner.getDelayMillis(),
                        (ScreenState) owner.getExtra(),
                        "操作已完成，但本地回执保存失败，请刷新");
                return;
            }
        }
        ((PendingCoachChat) owner.getOwner()).postResult(owner.getDelayMillis(), (ScreenState) owner.getExtra(), cloudStep);
    }
}
