package app.intercom

import app.lock.FeedbackRunnable
import app.lock.UpdatePromptManager
import app.session.JsonCallback2
import app.session.StatusListener
import app.session.TokenCallback
import app.achievements.WeeklyDraftHolder
import app.screens.MessageTask
import app.ui4.TicketFragment
import app.video.MapExportViewModel
import app.video.ProgressCallback
import com.example.relay_apk.ui.ResultDispatchRunnable
import com.example.relay_apk.ui.RunDetailActivity
import org.json.JSONException
import org.json.JSONObject

/**
 * A callback or posted action that carries one object and one number; kind picks the role:
 * 3 the run detail load of a RunDetailActivity (number: its load sequence);
 * 4 the accepted-policy update, passed on to a result handler (number: the user id);
 * 5 the encoding progress of a share video (number: the export request id);
 * 8 the read-back of a submitted ticket (target: the ticket form's holder; number: the ticket id);
 * 9 the update check of the update prompt manager (number: the prompt generation);
 * 10 the failed update check, which claims the generation with no update.
 */
class DelayedAction(target: Any, owner: Long, @JvmField val kind: Int) :
    Runnable, JsonCallback2, StatusListener, ProgressCallback, TokenCallback {

    @JvmField val target: Any = target
    @JvmField val owner: Long = owner
    // The object under the names the callers read it by.
    @JvmField val activity: Any = target
    @JvmField val host: Any = target
    @JvmField val manager: Any = target

    constructor(owner: Long, target: Any, kind: Int) : this(target, owner, kind)

    override fun run() {
        val prompts = target as UpdatePromptManager
        if (kind == 9) {
            // The reply, or the failure (kind 10), claims this generation.
            prompts.wrapper.checkForUpdate(DelayedAction(prompts, owner, 10))
        } else {
            prompts.runOnMain(FeedbackRunnable(this, owner, 0))
        }
    }

    // ---- kind 3: run detail ----

    override fun onStatus(accessToken: String, connected: Boolean) {
        val detail = target as RunDetailActivity
        val data = try {
            JSONObject(accessToken)
        } catch (e: JSONException) {
            // A bad cached copy is ignored; the fresh answer follows.
            if (!connected) onError("bad json: " + e.message)
            return
        }
        // A cached answer (connected) is shown quietly, until the fresh one arrives.
        detail.runOnUiThread(ResultDispatchRunnable(this, owner, data, connected, 2))
    }

    // ---- kind 4: accepted policy ----

    override fun onSuccess(data: JSONObject) {
        (target as JsonCallback2).onSuccess(data)
    }

    // ---- kind 8: ticket read back ----

    override fun onToken(accessToken: String) {
        val holder = target as WeeklyDraftHolder
        // The ticket reads back: the form is cleared and the confirmation shown.
        (holder.weekStart as TicketFragment).postToUi(FeedbackRunnable(this, owner, 1), holder.revision)
    }

    override fun onError(reason: String) {
        if (kind == 8) {
            val holder = target as WeeklyDraftHolder
            val form = holder.weekStart as TicketFragment
            form.postToUi(MessageTask(form, 19, "工单已提交，暂未读回；请稍后在下方查询进度"), holder.revision)
            return
        }
        if (kind == 4) {
            (target as JsonCallback2).onError(reason)
            return
        }
        val detail = target as RunDetailActivity
        detail.runOnUiThread {
            // A run already on screen stays; otherwise the error replaces the loading state.
            if (detail.isSessionAlive() && owner == detail.loadSeq && !detail.hasSeenError) detail.showLoadError(reason)
        }
    }

    // ---- kind 5: share video encoding ----

    override fun onProgress(progress: Int) {
        (target as MapExportViewModel).postProgress(4, progress, owner, "正在生成视频… $progress%")
    }

    override fun isCancelled(): Boolean =
        !(target as MapExportViewModel).isCurrentRequest(owner) || Thread.currentThread().isInterrupted
}
