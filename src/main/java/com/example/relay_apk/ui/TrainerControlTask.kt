/*
 * Runs one deferred step of the trainer control screen, chosen by an integer action code, against
 * the activity it is given. The task keeps no state of its own. Each run reads the activity's
 * current flags and status JSON, then calls back into the activity. Codes 0 to 6 cover the
 * permission check and connect, location start with a UI refresh, a remove-machine dialog, the
 * exhibition launch and three start modes. Any other code reopens an active recording or starts a
 * new indoor workout.
 */
package com.example.relay_apk.ui

import android.Manifest
import android.content.Intent
import android.os.Build
import android.widget.Toast
import app.workout.CoachHelpers
import com.example.relay_apk.run.RunRecordingService
import app.ui.dialog.DialogBuilder
import app.i18n.LanguageStrings

class TrainerControlTask(
    val activity: TrainerControlActivity,
    val action: Int,
) : Runnable {
    override fun run() {
        // Each action code selects one deferred UI step of the trainer control screen
        when (action) {
            0 -> {
                // An unsupported device closes the screen before any permission is requested.
                if (!activity.isSupported) {
                    activity.finish()
                } else if (!activity.hasPermissions()) {
                    // On this branch connect() is not called; it runs directly only when the
                    // permissions are already held.
                    activity.permissionRequested = true
                    // API 31 and later ask for the Bluetooth scan and connect permissions, while
                    // older versions ask for fine location instead.
                    val permissions = if (Build.VERSION.SDK_INT >= 31) arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT) else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
                    activity.permissionLauncher.launch(permissions)
                } else {
                    activity.connect()
                }
            }
            1 -> {
                if (activity.isAttached) {
                    val service = activity.service
                    val owner = activity.owner
                    val kind = activity.machineKind
                    val sportType = RunRecordingService.sportTypeCode(kind)
                    // 0 means the machine kind has no sport type
                    if (sportType != 0 && service.isValidMachineOwner(sportType, owner) && service.recordStore.getStatusJson(sportType, owner!!).optString("machineKind") == kind && service.recordStore.isSessionFor(owner)) {
                        service.locationProvider.start()
                    }
                }
                // The UI is refreshed even when the activity is detached or the location check
                // failed.
                activity.refreshUi()
            }
            2 -> {
                if (activity.isAttached) {
                    val builder = DialogBuilder(activity)
                    val title = LanguageStrings.translate(if (activity.isRower) "移除此划船机？" else "移除此骑行台？", if (activity.isRower) "Remove this rower?" else "Remove this trainer?")
                    val params = builder.params as androidx.appcompat.app.e_2
                    params.d = title
                    params.f = LanguageStrings.translate("将断开当前设备并清除本类型的重连选择。已保存的运动记录不受影响。", "Disconnect this machine and forget this machine type’s reconnect selection. Saved activities are kept.")
                    builder.setNegativeButton(LanguageStrings.translate("取消", "Cancel"), null)
                    // Confirming passes action 7 and the activity to ActivityDialogAction, while
                    // Cancel gets no listener.
                    builder.setPositiveButton(LanguageStrings.translate("确认移除", "Remove"), ActivityDialogAction(7, activity))
                    builder.show()
                }
            }
            3 -> {
                // The exhibition screen is never opened while the coach service is running.
                if (activity.isAttached && !CoachHelpers.isServiceRunning()) {
                    val status = activity.currentStatus
                    // The machine must be connected and subscribed, must not be recording, and its
                    // status machine kind must match the screen's. Owner and epoch are carried in
                    // the intent.
                    if (status.optBoolean("connected") && status.optBoolean("subscribed") && !status.optBoolean("activeRecording") && activity.machineKind == status.optString("machineKind")) {
                        activity.startActivity(Intent(activity, IndoorExhibitionActivity::class.java).putExtra("trainer_machine_kind", activity.machineKind)
                            .putExtra("exhibition_owner", activity.owner)
                            .putExtra("exhibition_epoch", activity.epoch))
                    }
                }
            }
            4 -> activity.startMode("manual")
            5 -> activity.startMode("dynamic")
            6 -> activity.startMode("adventure")
            else -> {
                // Any code outside 0 to 6 lands here, and nothing happens on an unsupported
                // device.
                if (activity.isSupported) {
                    val status = activity.currentStatus
                    // An active recording takes priority: the run screen is reopened with
                    // CLEAR_TOP and SINGLE_TOP, carrying owner, session id and local run id, and
                    // this screen then closes.
                    if (status.optBoolean("activeRecording")) {
                        activity.launching = true
                        activity.startActivity(Intent(activity, RunActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            .putExtra("activity_owner", activity.owner)
                            .putExtra("activity_session_id", activity.sessionId)
                            .putExtra("local_run_id", activity.localRunId))
                        activity.finish()
                    } else if (!CoachHelpers.isServiceRunning()) {
                        val phase = activity.currentStatus.optString("phase")
                        // A new workout starts only from the ready or subscribed phase; any other
                        // phase does nothing.
                        if ("ready" == phase || "subscribed" == phase) {
                            // If the selected sport mode differs from this machine kind, for
                            // example a rower while cycling is selected, only a short toast is
                            // shown.
                            if (activity.machineKind != CoachHelpers.getCurrentSportMode(activity)) Toast.makeText(activity, LanguageStrings.translate(if (activity.isRower) "请先切换到划船后再开始" else "请先切换到骑行后再开始", if (activity.isRower) "Select rowing before starting an indoor row." else "Select cycling before starting an indoor ride."), Toast.LENGTH_SHORT).show()
                            else if (activity.canStart()) {
                                activity.launching = true
                                // The workout key follows the machine: indoor_row for a rower,
                                // free_ride otherwise.
                                activity.startActivity(Intent(activity, RunActivity::class.java).putExtra("workout_type_key", if (activity.isRower) "indoor_row" else "free_ride").putExtra("indoor", true).putExtra("start_from_preflight", true))
                                activity.finish()
                            }
                        }
                    }
                }
            }
        }
    }
}
