/*
 * Handles dialog button clicks for many screens. action selects both the expected type of target
 * and the work done, so a mismatched target throws on the cast. Several branches check session,
 * busy or finishing state again at click time instead of relying on the state when the dialog
 * opened.
 */
package com.example.relay_apk.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import app.achievements.AppSupport
import app.backup.OwnerPreferences
import app.relay.dispatch.TaggedTask
import app.session.Account
import com.example.relay_apk.run.RunRecordingService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DialogActionHandler(val action: Int, val target: Any) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (action) {
            RESET_ACTION -> (target as AiuiBindingActivity).loadBindings(false)
            CLOSE_ACTION -> (target as AppCompatActivity).finishAffinity()
            GRANT_ACTION -> { val a = target as CoachPlanBuilderActivity
                // With an action id present, the stored draft is reloaded. Otherwise a suggested
                // draft is fetched only after paid access for ai_training is granted, and only
                // when no busy stage is running and the session is valid.
                if (a.actionId != null) a.loadDraft(a.storedDraftPointer(), true)
                else if (!a.isBusyStage() && a.checkSessionValid()) {
                    val l = a.requestSeq; val s = a.coachDomain
                    // The suggested draft is read only while the request and sport are still the
                    // ones the access check started for.
                    RunShareHelper.requirePaidAccess(a, "ai_training", Runnable {
                        if (a.requestSeq == l && a.coachDomain == s && a.checkSessionValid() && !a.isBusyStage()) a.loadSuggestedDraft()
                    })
                } }
            // Action 3 opens the system document picker for any file type, only for an active
            // account. The result comes back under request code 1809.
            3 -> { val a = target as OfflineMapsActivity; if (a.isAccountActive()) a.startActivityForResult(Intent("android.intent.action.OPEN_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType("*/*"), 1809) }
            // Opens the subscription screen unless the activity is finishing or is already a
            // SubScreenActivity showing the subscription screen.
            SUBSCRIBE_ACTION -> { val a = target as Activity; if (!a.isFinishing && (a !is SubScreenActivity || "subscription" != a.intent.getStringExtra("screen"))) a.startActivity(Intent(a, SubScreenActivity::class.java).putExtra("screen", "subscription")) }
            // Writes the chosen item index into the first slot of the caller's array, which is how
            // the caller reads the choice.
            CHOICE_ACTION -> (target as IntArray)[0] = which
            6 -> { val a = target as SaveRunActivity; val t = a.run
                // Action 6 sets saving before any work, so further clicks are ignored until it
                // clears. It is cleared again when no account can be built or the account does not
                // own the namespace.
                if (t != null && a.isSessionActive() && !a.saving) { a.saving = true; a.updateActionButtons()
                    if (AppSupport.isUserKey(a.ownerNamespace)) { val s=Account.from(a.session); if(s==null||!s.ownsNamespace(a.ownerNamespace)){a.saving=false;a.updateActionButtons();return}
                        val l=t.localId; val j=a.ownerNamespace; val k=t.startedAtEpochMs; val task=TaggedTask(a, t, s, DELETE_ACTION)
                        // Signed-in owners record a delete intent on an IO coroutine and get the
                        // result through the tagged task. Other owners only reload locations for
                        // the run.
                        CoroutineScope(Dispatchers.IO).launch { DeleteLocalRunTask(task, j, a, l, k)() }
                    } else a.reloadLocations(t)
                } }
            else -> { val activity = target as TrainerControlActivity
                val service = activity.recordingService
                if (activity.isSessionValid() && service != null) { val owner = activity.owner; val machine = activity.machineKind
                    // Disconnects only when the service's stored status for this sport and owner
                    // names the same machine kind.
                    if (service.run { val t = RunRecordingService.sportTypeCode(machine); t != 0 && isValidMachineOwner(t, owner) && owner != null && getRecordStore().getStatusJson(t, owner).optString("machineKind") == machine }) {
                        // After a successful disconnect, the saved address is removed and the
                        // machine is cleared. machineKind 2 selects the rower preferences, and any
                        // other value selects the trainer preferences.
                        val p = service.getRecordStore(); if (owner != null && p.disconnect(owner)) { OwnerPreferences.getScopedPreferences(p.context, if (p.machineKind==2) "fpsr_indoor_rower" else "fpsr_indoor_trainer").edit().remove("address").apply(); service.clearMachine(machine, owner) }
                    }
                }
                // The candidate list is emptied and the UI refreshed whether or not a disconnect
                // happened.
                activity.candidateList.removeAllViews(); activity.refreshUi() }
        }
    }

    private companion object {
        /**
         * DELETE_ACTION is never matched as an action here; it is only the tag given to the
         * TaggedTask. Any action not listed falls to the trainer disconnect branch.
         */
        const val CHOICE_ACTION = 5; const val CLOSE_ACTION = 2; const val DELETE_ACTION = 10
        const val GRANT_ACTION = 1; const val RESET_ACTION = 0
        const val SUBSCRIBE_ACTION = 4
    }
}
