/*
 * Implements a multi-purpose callback: the int kind picks the behaviour, and eight untyped slots
 * are read as different types for each kind. For kind 2, the JSON callbacks write into an
 * AtomicBoolean whether a coach chat should count as offline, then release a CountDownLatch. Kind
 * 3 hands results to the UI thread. Any other kind settles an upload acknowledgement in a
 * SubmissionQueue and ends the sync through RunUploads. get assembles a RelayTaskRunner from
 * providers, and showDataNotice reworks a confirmation dialog. Callers must fill each slot with
 * the type their kind casts it to, or the casts throw ClassCastException.
 */
package app.relay.poll;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.i18n.LanguageText;
import app.journey.TextJoiner;
import app.plan.AgentStore;
import app.plan.PendingCoachChat;
import app.plan.TrainingPlanUtils;
import app.relay.support.RelayHelpers;
import app.session.Account;
import app.session.JsonCallback2;
import app.session.SessionManager;
import app.upload.AckRequest;
import app.upload.CacheEntryState;
import app.upload.ErrorSink;
import app.upload.RunUploads;
import app.upload.SubmissionQueue;

import com.example.relay_apk.ui.AiSharingUtils;
import com.example.relay_apk.ui.UiActionRunnable;
import com.example.relay_apk.ui.UiUpdateTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Holds the state of one of several callbacks; {@code kind} selects the behaviour.
 */
public final class RelayCallback implements javax.inject.Provider<Object>, JsonCallback2 {

    /**
     * Only 2 and 3 have their own branches in onError and onSuccess. Every other value, including
     * 0 and 4, takes the default branch.
     */
    public final int kind;
    /**
     * Slot meanings depend on kind and on which constructor filled them. The fields are public, so
     * callers may also set them directly.
     */
    public Object host;
    public Object source;
    public Object gate;
    public Object target;
    public Object item;
    public Object store;
    public Object completion;

    /**
     * Leaves kind at 0 and every slot null, so the slots must be assigned before any callback or
     * get runs.
     */
    public RelayCallback() {
        kind = 0;
    }

    /**
     * The argument order puts store before item, unlike the field order.
     */
    public RelayCallback(Object host, Object source, Object gate, Object target, Object store, Object item,
                         Object completion, int kind) {
        this.kind = kind;
        this.host = host;
        this.source = source;
        this.gate = gate;
        this.target = target;
        this.store = store;
        this.item = item;
        this.completion = completion;
    }

    /**
     * Fixes kind at 4. The three arrays are cloned, so later writes the caller makes to its own
     * arrays do not reach this instance.
     */
    public RelayCallback(String item, String host, String source, String gate, double[] target, double[] store,
                         boolean[] completion) {
        this.kind = 4;
        this.item = item;
        this.host = host;
        this.source = source;
        this.gate = gate;
        this.target = (double[]) target.clone();
        this.store = (double[]) store.clone();
        this.completion = (boolean[]) completion.clone();
    }

    /**
     * Fixes kind at 2. The slots map as: pending chat in host (it may be null), the result flag in
     * source, account in gate, session in target, sport type in item, agent store in store, latch
     * in completion.
     */
    public RelayCallback(PendingCoachChat pending,
                         AtomicBoolean offlineOut,
                         Account account,
                         SessionManager session,
                         String sportType,
                         AgentStore agentStore,
                         CountDownLatch latch) {
        this.kind = 2;
        this.host = pending;
        this.source = offlineOut;
        this.gate = account;
        this.target = session;
        this.item = sportType;
        this.store = agentStore;
        this.completion = latch;
    }

    /**
     * Expects host to be an l_2, source a SessionManager, gate an Account, target an AlertDialog,
     * store a boolean[] and item a Button. If AiSharingUtils reports the activity is no longer
     * alive, it only dismisses the dialog. Otherwise it replaces the message and enables the
     * controls again so the dialog can be answered.
     */
    public void showDataNotice() {
        if (!AiSharingUtils.isActivityAlive((androidx.appcompat.app.l_2) host, (SessionManager) source, (Account) gate)) {
            ((AlertDialog) target).dismiss();
            return;
        }

        ((boolean[]) store)[0] = false;
        AlertDialog confirmDialog = (AlertDialog) target;
        StringBuilder builder = new StringBuilder("\u4ec5\u5728\u4f60\u4f7f\u7528\u76f8\u5e94 AI \u529f\u80fd\u65f6\uff0c\u4ee5\u4e0b\u670d\u52a1\u4f1a\u5904\u7406\u5fc5\u8981\u6570\u636e\uff1a\n\n\u2022 DeepSeek\uff08\u4e2d\u56fd\u5927\u9646\uff09\uff1a\u8bad\u7ec3\u7edf\u8ba1\u3001\u5065\u5eb7\u8d44\u6599\u4e0e\u5bf9\u8bdd/\u9910\u98df\u6587\u5b57\uff0c\u7528\u4e8e\u8ba1\u5212\u3001\u70b9\u8bc4\u3001\u6559\u7ec3\u5bf9\u8bdd\u548c\u8425\u517b\u4f30\u7b97\u3002\n\u2022 EverMind / EverOS Cloud\uff08\u5883\u5916\uff09\uff1a\u8bad\u7ec3\u6458\u8981\u3001\u6559\u7ec3\u6d1e\u5bdf\u548c\u5bf9\u8bdd\uff0c\u7528\u4e8e\u957f\u671f\u8bb0\u5fc6\uff1b\u4f7f\u7528\u5316\u540d\u6807\u8bc6\uff0c\u4e0d\u4e3b\u52a8\u9644\u5e26\u624b\u673a\u53f7\u3001\u59d3\u540d\u6216\u539f\u59cb GPS \u8f68\u8ff9\u3002\u4f60\u5728\u95ee\u9898\u4e2d\u81ea\u884c\u5199\u5165\u7684\u4fe1\u606f\u53ef\u80fd\u968f\u5bf9\u8bdd\u53d1\u9001\u3002\n\u2022 EverMe\uff08\u9700\u53e6\u5916\u8fde\u63a5\u4f60\u81ea\u5df1\u7684\u8d26\u53f7\uff09\uff1a\u6309\u6559\u7ec3\u95ee\u9898\u53d1\u9001\u68c0\u7d22\u5173\u952e\u8bcd\uff0c\u8bfb\u53d6\u76f8\u5173\u8bb0\u5fc6\u7247\u6bb5\u5e76\u4ea4\u7ed9 DeepSeek \u751f\u6210\u6559\u7ec3\u56de\u7b54\uff1b\u7b26\u5408\u6761\u4ef6\u7684\u6210\u529f\u56de\u7b54\u4f1a\u5c1d\u8bd5\u4fdd\u5b58\u672c\u6b21\u5b8c\u6574\u95ee\u9898\u548c\u56de\u590d\u3002\u4e0d\u4f1a\u4e3b\u52a8\u9644\u5e26\u5065\u884c\u52a9\u624b\u624b\u673a\u53f7\u3001\u767b\u5f55\u51ed\u8bc1\u3001\u539f\u59cb GPS \u8f68\u8ff9\u6216\u5b9e\u65f6\u4f20\u611f\u5668\u6d41\uff1b\u4f60\u5728\u95ee\u9898\u4e2d\u81ea\u884c\u5199\u5165\u7684\u4fe1\u606f\u53ef\u80fd\u968f\u5b8c\u6574\u95ee\u7b54\u4fdd\u5b58\u3002\u65ad\u5f00\u8fde\u63a5\u4f1a\u505c\u6b62\u540e\u7eed\u8bfb\u5199\u5e76\u8bf7\u6c42\u64a4\u6743\uff0c\u4e0d\u4f1a\u81ea\u52a8\u5220\u9664 EverMe \u5df2\u4fdd\u5b58\u7684\u8bb0\u5fc6\u3002\n\u2022 \u817e\u8baf\u8bed\u97f3\u8bc6\u522b\uff08\u4e2d\u56fd\u4e0a\u6d77\uff09\uff1a\u4f60\u5355\u72ec\u786e\u8ba4\u4f7f\u7528\u773c\u955c\u9ea6\u514b\u98ce\u540e\uff0c\u5355\u6b21\u6700\u591a8\u79d2\u5f55\u97f3\u7528\u4e8e\u8f6c\u5199\uff1b\u539f\u59cb\u97f3\u9891\u4ec5\u5728\u670d\u52a1\u5668\u5185\u5b58\u5904\u7406\uff0c\u4e0d\u4fdd\u5b58\u3001\u4e0d\u8bb0\u5165\u65e5\u5fd7\u3002\u8f6c\u5199\u6587\u5b57\u6309\u73b0\u6709\u6559\u7ec3\u4e0e\u8bb0\u5fc6\u8bbe\u7f6e\u5904\u7406\u3002\u62d2\u7edd\u773c\u955c\u5f55\u97f3\u4ecd\u53ef\u4f7f\u7528\u624b\u673a\u8bed\u97f3\u4e0e\u8fd0\u52a8HUD\u3002\n\u2022 \u817e\u8baf\u8bed\u97f3\u5408\u6210\uff08\u5f53\u524d API \u533a\u57df\u4e3a\u65b0\u52a0\u5761\uff09\uff1a\u6559\u7ec3\u64ad\u62a5\u6587\u5b57\u7528\u4e8e\u5408\u6210\u8bed\u97f3\uff0c\u4e0d\u4e3b\u52a8\u9644\u5e26\u76f4\u63a5\u8eab\u4efd\u4fe1\u606f\u3002\n\u2022 \u817e\u8baf TokenHub\uff08\u4e2d\u56fd\uff09\uff1a\u4f60\u4e3b\u52a8\u62cd\u6444\u6216\u9009\u62e9\u7684\u996e\u98df\u7167\u7247\uff0c\u7528\u4e8e\u98df\u7269\u8bc6\u522b\u3002\n\n\u5e94\u7528\u7684\u4e3b\u7ad9\u3001API \u548c\u8d26\u53f7\u6570\u636e\u5e93\u4f4d\u4e8e\u4e2d\u56fd\u4e0a\u6d77\uff1b\u65b0\u52a0\u5761\u4ec5\u4fdd\u7559\u90e8\u5206\u8f85\u52a9\u8f6c\u53d1\u548c\u6062\u590d\u526f\u672c\u3002\u5883\u5916\u4f7f\u7528\u65f6\uff0c\u4f60\u63d0\u4ea4\u7684\u8d26\u53f7\u6570\u636e\u4f1a\u4f20\u8f93\u81f3\u4e2d\u56fd\uff0c\u7b2c\u4e09\u65b9\u670d\u52a1\u4e5f\u53ef\u80fd\u5728\u5176\u4ed6\u5730\u533a\u5904\u7406\u6570\u636e\u3002\u7167\u7247\u4f30\u7b97\u9700\u4f60\u6838\u5bf9\u540e\u786e\u8ba4\u4fdd\u5b58\u3002\u4f60\u53ef\u968f\u65f6\u5728\u8bbe\u7f6e\u4e2d\u64a4\u56de\u8bb8\u53ef\uff1b\u672c\u673a\u8fd0\u52a8\u3001\u624b\u52a8\u586b\u5199\u8425\u517b\u4e0d\u53d7\u5f71\u54cd\u3002\u64a4\u56de\u4e0d\u4f1a\u81ea\u52a8\u5220\u9664\u5df2\u7ecf\u4fdd\u5b58\u7684\u6570\u636e\uff0c\u6570\u636e\u5220\u9664\u65b9\u5f0f\u89c1\u9690\u79c1\u653f\u7b56\u3002");
        // Combines a fixed note with the notice text; the order and separator come from
        // TextJoiner.
        String msg = TextJoiner.join(LanguageText.app,
                "\n\n许可尚未获服务端确认，请重试或暂不允许。未继续 AI 操作。",
                builder);
        // Setting the message comes before the buttons are enabled again, so the new text is in
        // place when the dialog becomes usable.
        confirmDialog.setMessage(msg);
        ((Button) item).setEnabled(true);
        ((AlertDialog) target).getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
        ((AlertDialog) target).setCancelable(true);
    }

    @Override
    public void onError(String errorMessage) {
        // Each case casts the slots its constructor or caller filled; the same field holds
        // different types across cases.
        switch (kind) {
            case 2: {
                PendingCoachChat pending = (PendingCoachChat) host;
                SessionManager pkSession = (SessionManager) target;
                Account pkAccount = (Account) gate;
                boolean offline;
                // When the account no longer matches the session, the flag is false whatever the
                // error says.
                if (!pkAccount.matches(pkSession)) {
                    offline = false;
                } else if (errorMessage.contains("network") || errorMessage.contains("timeout")
                        || errorMessage.contains("502") || errorMessage.contains("503")
                        || errorMessage.contains("504")
                        || (pending != null && RelayHelpers.isAgentErrorCode(errorMessage))) {
                    offline = true;
                } else {
                    offline = false;
                }
                ((AtomicBoolean) source).set(offline);
                ((CountDownLatch) completion).countDown();
                break;
            }
            case 3: {
                // The error text is not used here; only a UI action is posted to the activity's UI
                // thread.
                UiActionRunnable onNo = new UiActionRunnable(0, this);
                ((AppCompatActivity) host).runOnUiThread(onNo);
                break;
            }
            default: {
                // Marks the request as failed only when the stored account still matches a fresh
                // session. The sync is finished either way, and isRetryable decides whether the
                // failure counts as transient.
                SessionManager sessionError = new SessionManager((Context) source);
                if (((Account) host).matches(sessionError)) {
                    AckRequest ack = (AckRequest) item;
                    long nowMs = System.currentTimeMillis();
                    ((SubmissionQueue) store).markFailed(ack, errorMessage, nowMs);
                }
                boolean transientFailure = SubmissionQueue.isRetryable(errorMessage);
                RunUploads.finishSync((CacheEntryState) gate, (ErrorSink) target, transientFailure);
                break;
            }
        }
    }

    @Override
    public void onSuccess(JSONObject json) {
        switch (kind) {
            case 2: {
                // Like onError, the result reaches the waiter through the flag, and then the latch
                // is released.
                String sportType = (String) item;
                SessionManager session2 = (SessionManager) target;
                Account account2 = (Account) gate;
                AtomicBoolean offlineOut = (AtomicBoolean) source;
                PendingCoachChat pending = (PendingCoachChat) host;
                // With no pending chat, offline means the account matches, the sport type matches,
                // and "retry_available" is true; a missing field reads as false.
                if (pending == null) {
                    offlineOut.set(account2.matches(session2)
                            && TrainingPlanUtils.matchesSportType(sportType, json)
                            && json.optBoolean("retry_available", false));
                } else {
                    // With a pending chat, offline is true unless the sport type matches and the
                    // agent store already holds the record keyed by the chat's epoch, owner and
                    // id. With a matching account, a found record gives false and a missing one
                    // gives true.
                    offlineOut.set(account2.matches(session2)
                            && !(TrainingPlanUtils.matchesSportType(sportType, json)
                            && ((AgentStore) store).findRecordByKey((String) pending.epoch, pending.owner,
                                    (String) pending.id) != null));
                }
                ((CountDownLatch) completion).countDown();
                break;
            }
            case 3: {
                AlertDialog confirmDialog = (AlertDialog) target;
                Runnable onDone = (Runnable) completion;
                AppCompatActivity activity = (AppCompatActivity) host;
                SessionManager session = (SessionManager) source;
                Account account = (Account) gate;
                // All the result handling here is deferred to UiUpdateTask on the UI thread;
                // nothing is checked before posting.
                activity.runOnUiThread(new UiUpdateTask(this, activity, session, account, confirmDialog, json, onDone, 0));
                break;
            }
            default: {
                Account account4 = (Account) host;
                Context context4 = (Context) source;
                // When the account no longer matches, the queue is left untouched and the sync
                // ends as non-transient.
                if (!account4.matches(new SessionManager(context4))) {
                    RunUploads.finishSync((CacheEntryState) gate, (ErrorSink) target, false);
                    return;
                }
                SubmissionQueue queue4 = (SubmissionQueue) store;
                AckRequest ack4 = (AckRequest) item;
                boolean acked = false;
                // Drop the acknowledged entry from the stored queue if the server echoes its execution id.
                synchronized (queue4) {
                    // A missing field yields an empty string, which is then compared with the
                    // acknowledgement's own id.
                    String executionId = json.optString("client_execution_id", "");
                    if (ack4.executionId.equals(executionId)) {
                        List entries = queue4.loadEntries();
                        if (entries != null) {
                            // Works on a copy of the loaded entries and removes by index, so the
                            // list returned by loadEntries is not changed.
                            ArrayList remaining = new ArrayList<>(entries);
                            int index = SubmissionQueue.indexOfEntry(remaining, ack4);
                            if (index >= 0) {
                                remaining.remove(index);
                                // acked is true only when the save reports success. It stays false
                                // on an id mismatch, a null entry list or an entry not found
                                // (index -1).
                                acked = queue4.store.saveEntries(remaining);
                            }
                        }
                    }
                }
                // Every failed acknowledgement path is recorded with a fixed reason and ends the
                // sync as non-transient.
                if (!acked) {
                    ((SubmissionQueue) store).markFailed((AckRequest) item, "invalid acknowledgement",
                            System.currentTimeMillis());
                    RunUploads.finishSync((CacheEntryState) gate, (ErrorSink) target, false);
                } else {
                    // This kind reuses the completion slot to hold a SessionManager, which is
                    // passed on to attach the training report.
                    RunUploads.attachTrainingReport((Context) source, (SessionManager) completion,
                            (SubmissionQueue) store, (CacheEntryState) gate, (ErrorSink) target);
                }
                break;
            }
        }
    }

    @Override
    public Object get() {
        // The uploader of the transport runtime: host the context, gate the event store, target the
        // work scheduler, item the uploader's clock (each slot but host a provider).
        Context ctx = (Context) host;
        // Every call builds a new runner and calls get again on each of the three providers.
        app.util.EventStore storage = (app.util.EventStore) ((javax.inject.Provider<?>) gate).get();
        app.relay.dispatch.WorkScheduler taskSync = (app.relay.dispatch.WorkScheduler) ((javax.inject.Provider<?>) target).get();
        timing.TimeSource timeProvider = (timing.TimeSource) ((javax.inject.Provider<?>) item).get();
        return new app.dispatch.RelayTaskRunner(ctx, storage, taskSync, timeProvider);
    }
}
