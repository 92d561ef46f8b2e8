/*
 * Handles a click in the variant dialog. It first confirms that the dialog, activity, user and
 * session are unchanged. It then switches the bound recording service to the chosen variant if the
 * service's own state agrees, or shows a toast if not, and refreshes the dashboard.
 */
package com.example.relay_apk.ui

import android.app.Dialog
import android.content.DialogInterface
import android.widget.Toast
import app.achievements.AppSupport
import app.i18n.LanguageStrings
import app.session.SessionManager
import app.workout.WorkoutTracker
import com.example.relay_apk.run.RunRecordingService

class VariantSwitchListener(
    val activity: RunActivity,
    val dialogs: Array<androidx.appcompat.app.i?>,
    val owner: String,
    val userId: String?,
    val deviceId: String?,
    val variant: String,
    val token: Long,
) : DialogInterface.OnClickListener {
    override fun onClick(d: DialogInterface?, w: Int) {
        val session = SessionManager(activity)
        val dialog: Dialog? = dialogs[0]
        // dialogs[0] is read at click time and compared by identity, so a click from a dialog that
        // is no longer active is ignored without refreshing the dashboard.
        if (dialog == null || !dialog.isShowing || activity.activeDialog !== dialogs[0] || !activity.inForeground || activity.recordingService == null ||
                !AppSupport.isCurrentUser(session, owner) || userId != session.getClientEpoch() || deviceId != session.getToken()) return
        activity.recordingService!!.also {
            val machine = RunRecordingService.sportTypeCode("rowing")
            // The service session is only read once a machine type is known
            val serviceSession = if (machine != 0) SessionManager(it) else null
            // Example: a machine code of 2 gives mode 2 and is the only code that admits
            // "rower_rpg"; any other nonzero code gives mode 1; code 0 leaves serviceSession null
            // and ends in the toast.
            val mode = if (machine == 2) 2 else 1
            if (
                serviceSession != null && it.isValidMachineOwner(machine, owner) && WorkoutTracker.isSupportedVariant(variant) && (variant != "rower_rpg" || machine == 2) &&
                    it.localeHelper.mode == 3 && it.localeHelper.machine == mode && it.sessionEpoch == token && it.activeProfile == owner &&
                    it.expectedDeviceId == serviceSession.getClientEpoch() && it.expectedSessionKey == serviceSession.getToken() &&
                    it.recordStore.getStatusJson(machine, owner).optBoolean("subscribed")
            ) { if (it.activityVariant != variant) { it.startNewSegmentEpoch(variant); it.pendingVoiceCue = null; it.stateStore.refresh() } }
            else Toast.makeText(activity, LanguageStrings.translate("状态已变化，请稍后重试", "State changed. Please try again"), Toast.LENGTH_SHORT).show()
        }
        activity.refreshDashboard()
    }
}
