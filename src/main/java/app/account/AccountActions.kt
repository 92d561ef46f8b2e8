package app.account

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import app.run.dao.ManualLap
import app.session.SessionManager
import app.workout.CoachHelpers
import com.example.relay_apk.ui.LoginActivity
import org.json.JSONArray
import org.json.JSONObject

/**
 * Account-side helpers: the coach answer locale of agent requests, signing out from a screen,
 * opening the app's permission page, and the manual laps kept as JSON on a run.
 */
object AccountActions {
    /** The answer locales the coach agent speaks. */
    private val AGENT_LOCALES = setOf("zh-CN", "en-US", "ja-JP", "fr-FR")

    /** A null locale means the default (Chinese); any other must be one the agent speaks. */
    @JvmStatic
    fun checkLocale(locale: String?) {
        if (locale != null && locale !in AGENT_LOCALES) throw IllegalArgumentException("agent_locale_unsupported")
    }

    /** The stored "locale" of a record, null when absent or JSON null. */
    @JvmStatic
    fun readLocale(json: JSONObject): String? = if (json.isNull("locale")) null else json.getString("locale")

    /** The answer locale a voice request asks for. */
    @JvmStatic
    fun fromJson(payload: JSONObject): String? = readLocale(payload)

    @JvmStatic
    fun requireNonNull(value: String?): String = value ?: throw NullPointerException("locale")

    /** Notes the locale a speech request asked for, supported or not. */
    @JvmStatic
    fun noteLocale(locale: String?) {
        Log.i("CoachSpeech", "speech locale requested: $locale")
    }

    /** Signs out (not while recording) and opens the sign-in screen on a fresh task. */
    @JvmStatic
    fun signOut(activity: Activity) {
        if (CoachHelpers.isRecording()) {
            Toast.makeText(activity, "正在记录运动，结束后再退出登录", Toast.LENGTH_LONG).show()
            return
        }
        val cleared = try {
            synchronized(SessionManager.LOCK) { SessionManager(activity).logout() }
        } catch (e: RuntimeException) {
            false
        }
        if (!cleared) {
            Toast.makeText(activity, "退出登录失败，请重试", Toast.LENGTH_LONG).show()
            return
        }
        SessionManager.onLoggedOut(activity)
        activity.startActivity(Intent(activity, LoginActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        activity.finish()
    }

    /** Opens the app's system page, where location for navigation is granted. */
    @JvmStatic
    fun perform(activity: Activity) {
        try {
            activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.packageName, null)))
        } catch (e: RuntimeException) {
            Toast.makeText(activity, "无法打开系统设置", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The laps of a run's manualLapsJson ([{n, active_seconds, distance_m}]), numbered from 1 with
     * rising active time; null when the text is missing or not such a list.
     */
    @JvmStatic
    fun parseManualLaps(json: String?): List<ManualLap>? {
        if (json == null) return null
        return try {
            val array = JSONArray(json)
            val laps = ArrayList<ManualLap>(array.length())
            var lastActive = -1L
            for (i in 0 until array.length()) {
                val lap = array.getJSONObject(i)
                val index = lap.getInt("n")
                val active = lap.getLong("active_seconds")
                val distance = lap.getDouble("distance_m")
                if (index != i + 1 || active <= lastActive || active < 0 || !distance.isFinite() || distance < 0) return null
                lastActive = active
                laps.add(ManualLap(index, active, distance))
            }
            laps
        } catch (e: Exception) {
            null
        }
    }

    /** The laps JSON when it holds valid laps, else null. */
    @JvmStatic
    fun normalizedOrNull(json: String?): String? = if (parseManualLaps(json) != null) json else null
}
