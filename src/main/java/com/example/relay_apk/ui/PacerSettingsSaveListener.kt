/*
 * Saves virtual pacer settings from a bottom sheet when Save is clicked. The chosen mode, effort
 * level and typed pace are written to scoped preferences under a sport-specific prefix. Success
 * dismisses the dialog and runs onSaved.
 */
package com.example.relay_apk.ui

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import app.achievements.AppSupport
import app.backup.OwnerPreferences
import app.i18n.LanguageStrings
import app.i18n.LanguageText
import app.relay.Utils
import app.session.SessionManager

class PacerSettingsSaveListener(
    private val modeGroup: RadioGroup,
    private val manualButton: RadioButton,
    private val historyButton: RadioButton,
    private val paceInput: EditText,
    private val levelGroup: RadioGroup,
    private val easyButton: RadioButton,
    private val hardButton: RadioButton,
    private val activity: Activity,
    private val currentUserKey: String,
    private val sportType: String,
    private val dialog: com.google.android.material.bottomsheet.BottomSheetDialog,
    private val onSaved: Runnable,
) : View.OnClickListener {
    override fun onClick(view: View) {
        val mode = when (modeGroup.checkedRadioButtonId) {
            manualButton.id -> "manual"
            historyButton.id -> "history"
            else -> "off"
        }
        val paceText = Utils.readText(paceInput)
        // Only m:ss with one or two digits per part is parsed; "5:30" gives 330, while "5:75" or
        // any other text gives 0.
        val paceSeconds = if (paceText.matches(Regex("^[0-9]{1,2}:[0-9]{1,2}$"))) {
            paceText.split(":").let { if (it[1].toInt() < 60) it[0].toInt() * 60 + it[1].toInt() else 0 }
        } else 0
        // Only manual mode needs a pace within 120..1800 seconds; the error stays on the input and
        // nothing is saved.
        if (mode == "manual" && paceSeconds !in 120..1800) {
            paceInput.error = LanguageStrings.localize(activity, "请输入 2:00–30:00 / 公里，例如 5:30")
            return
        }
        val level = when (levelGroup.checkedRadioButtonId) {
            easyButton.id -> "easy"
            hardButton.id -> "hard"
            else -> "steady"
        }
        // Only running and trail_running have a key prefix, so other sports always fail the check
        // below.
        val prefix = when (sportType) {
            "running" -> "virtual_pacer"
            "trail_running" -> "virtual_pacer_trail_running"
            else -> null
        }
        // This repeats the user check against the current session, so the settings are saved only
        // for the signed-in guest or local user.
        val valid = prefix != null &&
            AppSupport.isGuestOrLocalUser(currentUserKey) &&
            AppSupport.isCurrentUser(SessionManager(activity), currentUserKey) &&
            mode in setOf("off", "manual", "history") &&
            level in setOf("easy", "steady", "hard") &&
            (mode != "manual" || paceSeconds in 120..1800)
        // Because of short-circuiting, prefix!! and the write run only when valid is true; a false
        // commit result shows the same toast as a failed check.
        if (!valid || !OwnerPreferences.getScopedPreferences(activity, "fpsr_settings").edit()
                .putString("${prefix!!}_mode", mode)
                .putString("${prefix}_level", level)
                .putInt("${prefix}_pace_sec", if (paceSeconds in 120..1800) paceSeconds else 0)
                .commit()) {
            Toast.makeText(activity, LanguageStrings.translate(LanguageText.current, "当前账号或本机设置不可保存"), Toast.LENGTH_SHORT).show()
        } else { dialog.dismiss(); onSaved.run() }
    }
}
