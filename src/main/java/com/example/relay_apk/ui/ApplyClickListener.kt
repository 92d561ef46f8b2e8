/*
 * Applies an action for TrainerControlActivity, chosen by mode. Mode 0 checks service readiness,
 * BLE permissions, owner and machine type. If key is a MAC address, it opens a session, stores the
 * address in scoped preferences, posts a connect task, resets the location provider and resends
 * the start command during a busy wearable session. Any other mode checks the matching control's
 * input against the snapshot's min, max and step, then sends it with setMachineControl, showing a
 * toast on rejection or send failure.
 */
package com.example.relay_apk.ui

import android.widget.Toast
import app.backup.OwnerPreferences
import app.i18n.LanguageStrings
import app.task.BackgroundTask
import com.example.relay_apk.run.RunRecordingService
import java.util.regex.Pattern

// 操作分发：模式 0=保存并连接设备地址，其他模式按控制键写入单个数值控制。
class ApplyClickListener(
    val activity: TrainerControlActivity,
    val key: String,
    val mode: Int,
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> run {
                // 未满足连接、设备和 owner 条件时直接忽略。
                if (!activity.isServiceReady || !activity.hasBlePermissions() || activity.owner == null) {
                    // The return inside the inline run block exits run() itself and skips the
                    // final refresh, so the UI is refreshed here first.
                    activity.refreshUi()
                    return
                }
                val recording = activity.recordingService!!
                val owner = activity.owner!!
                val pairedMachineName = activity.machineKind
                val recordRole = RunRecordingService.sportTypeCode(pairedMachineName)
                // 设备类型无效或 owner 不可用时不保存地址。
                if (recordRole == 0 || !recording.isValidMachineOwner(recordRole, owner)) {
                    activity.refreshUi()
                    return
                }
                val recordStore = recording.recordStore
                // 仅当 key 为蓝牙 MAC 地址时才打开会话。
                val client = if (Pattern.compile("(?i)([0-9a-f]{2}:){5}[0-9a-f]{2}").matcher(key).matches()) {
                    recordStore.openSession(recordRole, owner)
                } else {
                    null
                }
                val connected = client != null
                // 写入地址并立即尝试连接。
                if (client != null) {
                    recordStore.awaitingConnect = false
                    // Machine kind 2 writes to the rower preferences; every other kind writes to
                    // the trainer preferences.
                    val prefsName = if (recordStore.machineKind == 2) "fpsr_indoor_rower" else "fpsr_indoor_trainer"
                    OwnerPreferences.getScopedPreferences(recordStore.context, prefsName).edit().putString("address", key).apply()
                    client.runOnMainThread(BackgroundTask(client, 8, key))
                }
                if (connected) {
                    recording.locationProvider.reset()
                }
                if (connected) {
                    // 训练进行中或暂停时，重新绑定到已连接的设备。
                    if (recording.isWearableMode() && recording.isSessionBusy()) {
                        // The last argument is true only when runState is exactly "paused".
                        recording.recordStore.sendStartCommand(recordRole, owner, false, recording.runState == "paused")
                    }
                }
            }

            else -> run {
                // 只处理第一个键匹配且可操作的控制项；没有时不做任何事。
                if (!activity.isServiceReady) return
                // These returns leave run() directly, so the refresh at the end is not reached on
                // this path.
                val control = activity.controls.firstOrNull { it.id == key && it.applyButton.isEnabled } ?: return
                try {
                    val value = control.inputView.text.toString().trim { it <= ' ' }.toDouble()
                    val c = activity.readSnapshot()
                    // A missing min, max or step capability defaults to NaN. Comparisons with NaN
                    // are false, but a missing min or step makes steps NaN and a missing max fails
                    // its own isFinite check, so the value is rejected.
                    val minValue = c.optDouble("min" + control.suffix, Double.NaN)
                    val maxValue = c.optDouble("max" + control.suffix, Double.NaN)
                    val stepValue = c.optDouble("step" + control.suffix, Double.NaN)
                    val steps = (value - minValue) / stepValue
                    // With min 0 and step 0.5, an input of 2.5 gives steps 5.0 and passes, while
                    // 2.3 gives 4.6, off by 0.4, and is rejected.
                    if (!value.isFinite() || !steps.isFinite() || !maxValue.isFinite() || value < minValue || value > maxValue || kotlin.math.abs(steps - kotlin.math.round(steps)) > 1.0E-4) {
                        throw IllegalArgumentException()
                    }
                    // Service 返回 false 时提示控制未发送。
                    if (!activity.recordingService!!.setMachineControl(activity.machineKind, activity.owner, key, value.toString())) {
                        Toast.makeText(activity,
                            LanguageStrings.translate("控制未发送，请检查设备能力和连接", "Control was not sent. Check the connection and supported settings."),
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                } catch (error: IllegalArgumentException) {
                    Toast.makeText(activity,
                        LanguageStrings.translate("请输入设备范围内且符合步长的数值", "Enter a value within the displayed range and increment."),
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
        }
        // Reached after mode 0 completes or the control path validates, sends or shows a toast, so
        // the screen reflects any new state.
        activity.refreshUi()
    }
}
