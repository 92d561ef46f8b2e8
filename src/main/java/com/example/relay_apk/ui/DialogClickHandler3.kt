package com.example.relay_apk.ui

import android.content.DialogInterface
import app.achievements.AppSupport
import app.relay.dispatch.TaggedTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DialogClickHandler3(val activity: RunDetailActivity, val action: Int) : android.content.DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (action) {
            // An ended session closes the screen. A running delete or export makes the click do
            // nothing. Once the cloud delete is acknowledged, the run is fetched instead of
            // deleted again.
            0 -> { if (!activity.isSessionAlive()) { activity.finish(); return }; if (activity.isCloudDeleting || activity.isExporting) return; if (activity.cloudDeleteAcked) activity.fetchCloudRun() else {
                // Values are captured here, so the IO coroutine reads no activity fields later.
                activity.loadSeq++; activity.isCloudDeleting = true; activity.refreshButtons(); val s = activity.session; val j = activity.clientRunId; val applicationContext = activity.applicationContext
                val ownerNamespace = AppSupport.userKey(s.id); val l = activity.serverRunId; val task = TaggedTask(activity, s, j, DELETED_ACTION)
                CoroutineScope(Dispatchers.IO).launch { CloudDeleteTask(task, ownerNamespace, applicationContext, l, j)() }
            }
            }
            1 -> activity.handleDialogChoice(false)
            else -> activity.handleDialogChoice(true)
        }
    }
    private companion object { const val DELETED_ACTION = 9 }
}
