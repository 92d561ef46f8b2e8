package com.example.relay_apk.analytics

import android.content.Context
import android.content.SharedPreferences
import app.session.Account
import app.session.SessionManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's usage events, kept on the device in "fpsr_events" (cleared at sign-out) and only while
 * the signed-in account has allowed analytics. Consent is stored per account (preferences).
 */
object Analytics {
    private const val EVENTS = "fpsr_events"
    private const val CONSENT = "fpsr_analytics_consent"
    private const val MAX_EVENTS = 200

    /**
     * The consent store of one account (its namespace as storeKey): "enabled", and
     * "withdraw_pending" while the user's own turning off is held only on this phone.
     */
    @JvmStatic
    fun preferences(context: Context, storeKey: String): SharedPreferences =
        context.applicationContext.getSharedPreferences(CONSENT + "_" + storeKey.replace(Regex("[^A-Za-z0-9_-]"), "_"), Context.MODE_PRIVATE)

    /** True when the account has turned analytics on. */
    @JvmStatic
    fun hasConsent(context: Context, account: Account?): Boolean =
        account != null && preferences(context, account.namespace).getBoolean("enabled", false)

    /** True when the account has turned analytics off and the service has not yet confirmed it. */
    @JvmStatic
    fun isOptedOut(context: Context, account: Account?): Boolean =
        account != null && preferences(context, account.namespace).getBoolean("withdraw_pending", false)

    /**
     * Stores the signed-in account's choice; false when nobody is signed in or it was not stored.
     * A disabled choice drops the events kept so far and settles a pending withdrawal.
     */
    @JvmStatic
    fun applyConsent(context: Context, enabled: Boolean): Boolean {
        val account = Account.fromSession(SessionManager(context)) ?: return false
        val editor = preferences(context, account.namespace).edit().putBoolean("enabled", enabled)
        if (!enabled) {
            context.applicationContext.getSharedPreferences(EVENTS, Context.MODE_PRIVATE).edit().clear().commit()
            editor.remove("withdraw_pending")
        }
        return editor.commit()
    }

    /** Turns analytics off for the account, until the service confirms it, and drops the events kept so far. */
    @JvmStatic
    fun revoke(context: Context, account: Account?) {
        if (account == null) return
        preferences(context, account.namespace).edit().putBoolean("enabled", false).putBoolean("withdraw_pending", true).commit()
        context.applicationContext.getSharedPreferences(EVENTS, Context.MODE_PRIVATE).edit().clear().commit()
    }

    /** Keeps the event (name, properties, time) when the signed-in account allows it. */
    @JvmStatic
    fun logEvent(context: Context, name: String, properties: JSONObject?) {
        val account = Account.fromSession(SessionManager(context))
        if (!hasConsent(context, account)) return
        val prefs = context.applicationContext.getSharedPreferences(EVENTS, Context.MODE_PRIVATE)
        synchronized(Analytics::class.java) {
            val queue = try {
                JSONArray(prefs.getString("queue", "[]"))
            } catch (e: Exception) {
                JSONArray()
            }
            queue.put(JSONObject()
                .put("name", name)
                .put("owner", account!!.userId)
                .put("at_ms", System.currentTimeMillis())
                .put("properties", properties ?: JSONObject()))
            // The oldest events go first once the queue is full.
            while (queue.length() > MAX_EVENTS) queue.remove(0)
            prefs.edit().putString("queue", queue.toString()).apply()
        }
    }

    @JvmStatic
    fun track(context: Context, name: String, properties: JSONObject?) = logEvent(context, name, properties)

    @JvmStatic
    fun log(context: Context, name: String, properties: JSONObject?) = logEvent(context, name, properties)

    /** Marks the start of an app session. */
    @JvmStatic
    fun trackSession(context: Context) = logEvent(context, "session_start", null)
}
