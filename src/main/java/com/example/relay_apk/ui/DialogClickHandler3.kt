/*
 * Handles a run-detail dialog. Action 0 starts a cloud delete by looking up any local copy on an
 * IO coroutine and passing it to the tagged task's syncRun. Action 1 passes false to the activity
 * and other actions pass true.
 */
package com.example.relay_apk.ui

import android.content.DialogInterface
import app.achievements.AppSupport
import app.relay.dispatch.TaggedTask
import com.example.relay_apk.db.AppDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DialogClickHandler3(val activity: RunDetailActivity, val action: Int) : android.content.DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (action) {
            // Action 0 finishes a screen whose session ended and ignores clicks during a delete or
            // export. If the delete was already acknowledged, it fetches the cloud run again.
            0 -> { if (!activity.isSessionAlive()) { activity.finish(); return }; if (activity.isCloudDeleting || activity.isExporting) return; if (activity.cloudDeleteAcked) activity.fetchCloudRun() else {
                // isCloudDeleting is set before the coroutine starts, so repeated clicks return
                // early.
                activity.loadSeq++; activity.isCloudDeleting = true; activity.refreshButtons(); val s = activity.session; val j = activity.clientRunId; val applicationContext = activity.applicationContext
                // The owner namespace comes from the account id, and the tagged task carries tag
                // 9.
                val account = s ?: return; val ownerNamespace = AppSupport.userKey(account.id); val l = activity.serverRunId; val task = TaggedTask(activity, account, j, DELETED_ACTION)
                // The local copy (by server id, else by client run id) decides which DELETE is
                // sent: by client id for a run still held here, by server id otherwise.
                CoroutineScope(Dispatchers.IO).launch {
                    // runCatching makes a database failure reach syncRun as false plus its message
                    // instead of escaping the coroutine.
                    val local = runCatching {
                        val dao = AppDatabase.getInstance(applicationContext).getRunDao()
                        // The server id lookup runs first. The client run id lookup runs only when
                        // that finds nothing and the id is non-null.
                        dao.findRunByServerId(l, ownerNamespace) ?: j?.let { dao.findRunByClientRunId(ownerNamespace, it) }
                    }
                    // A successful lookup passes true even when no local row exists, with null as
                    // the run.
                    if (local.isSuccess) task.syncRun(true, local.getOrNull(), null)
                    else task.syncRun(false, null, local.exceptionOrNull()?.message ?: "local_lookup_failed")
                }
            }
            }
            1 -> activity.handleDialogChoice(false)
            else -> activity.handleDialogChoice(true)
        }
    }
    private companion object { const val DELETED_ACTION = 9 }
}
