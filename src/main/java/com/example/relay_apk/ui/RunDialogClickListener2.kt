/*
 * Turns a dialog button press into one RunActivity action chosen by the actionType fixed at
 * construction; the pressed button index is ignored. Most branches call straight into the
 * activity. Photo retry, data clearing and run finalising hand work to a worker executor, an IO
 * coroutine or the main handler. Finalising also sends a stop intent to RunRecordingService.
 */
package com.example.relay_apk.ui

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import android.widget.Toast
import app.achievements.AppSupport
import app.device.GlassAuthHelper
import app.device.HudSessionManager
import app.task.ActionRunnable
import com.example.relay_apk.R
import com.example.relay_apk.run.RunRecordingService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RunDialogClickListener2(
    private val runActivity: RunActivity, private val actionType: Int
) : DialogInterface.OnClickListener {

    /**
     * Every listener instance always runs the same branch, because the switch is on actionType and
     * not on which.
     */
    override fun onClick(dialog: DialogInterface, which: Int) { val activity = runActivity; when (actionType) {
    0 -> { activity.finish() }
    1 -> { activity.restartFlow() }
    2 -> {
        val photo = activity.routePhotoFile
        val anchor = activity.routePhoto
        // The photo is retried only if it still belongs to the active run record and no retry is
        // in flight; stationaryFlag acts as that in-flight guard.
        if (photo != null && activity.isActiveRunRecord(anchor) && !activity.stationaryFlag) {
            // The flags and control visibility are updated on the main thread before the
            // background job is queued, so the control is already hidden and a second tap takes
            // the else path.
            activity.routePhotoReady = false
            activity.stationaryFlag = true
            activity.updateControlVisibility()
            activity.workerExecutor.execute(ActionRunnable(activity, anchor, photo, 17))
        } else { activity.resetState(); Toast.makeText(activity, activity.getString(R.string.run_photo_retry_lost), Toast.LENGTH_LONG).show() }
    }
    3 -> { activity.resetState() }
    4 -> { GlassAuthHelper.startAuthorization(activity, true) }
    5 -> { activity.resumeFlow() }
    6 -> {
        val session = activity.voiceCoachSession
        if (session != null) { val binding = session.pendingBinding
            if (binding != null) { val appContext = session.appHolder.owner.appContext
                HudSessionManager.getInstance(appContext).micMonitor.enqueue(binding) } }
    }
    7 -> {
        val ctx = activity.applicationContext
        val opts = RunActivityTask(activity, 2)
        // This coroutine scope is not tied to the activity lifecycle, so clearing continues even
        // if the activity finishes.
        CoroutineScope(Dispatchers.IO).launch { ClearDataTask(ctx, opts)() }
    }
    8, 9 -> {
        // Both 8 and 9 open the system app-details settings screen for this package.
        activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.fromParts("package", activity.packageName, null))) }
    10, 11 -> {
        GlassAuthHelper.startAuthorization(activity, false) }
    // apply() writes the flag asynchronously; nothing in this listener reads it back.
    12 -> { activity.getSharedPreferences("fpsr_run", Context.MODE_PRIVATE).edit().putBoolean("qualerix_auth_skipped", true).apply() }
    // elapsedRealtime is monotonic, so later durations measured from this start are unaffected by
    // wall-clock changes.
    13 -> { activity.runStartElapsed = SystemClock.elapsedRealtime()
        activity.actionText.text = activity.getString(R.string.run_generating)
        activity.mainHandler.post(RunActivityTask(activity, 0)) }
    14 -> { activity.exitOrMinimize() }
    else -> { activity.keepRecording = false; val ended=activity.pendingRunId; val sessionId = RunRecordingService.findRunId(ended)
        if (AppSupport.isCurrentUser(activity.planCache, ended) && sessionId != null) { activity.actionText.text = activity.getString(R.string.run_finalize_title)
            activity.startService(Intent(activity, RunRecordingService::class.java).setAction("fpsr.run.STOP").putExtra("activity_owner", ended).putExtra("activity_session_id", sessionId))
            activity.mainHandler.postDelayed(ActivityAction3(activity, 18, ended), 5000)
        } else { activity.showMessage(activity.getString(R.string.run_running_continue)); activity.showResumeDialog() } }
} }
}
