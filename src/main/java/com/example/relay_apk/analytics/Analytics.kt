package com.example.relay_apk.analytics

import android.content.Context
import app.session.Account
import app.session.SessionManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's usage events, kept on the device in "fpsr_events" (cleared at sign-out) and only while
 * the signed-in account has allowed analytics. Consent is stored per account.
 */
object Analytics {
    private const val EVENTS = "fpsr_events"
    private const val CONSENT = "fpsr_analytics_consent"
    private const val MAX_EVENTS = 200

    private fun consentKey(userId: Long) = "consent:$userId"

    private fun consent(context: Context) =
        context.applicationContext.getSharedPreferences(CONSENT, Context.MODE_PRIVATE)

    /** True when the account has turned analytics on. */
    @JvmStatic
    fun hasConsent(context: Context, account: Account?): Boolean =
        account != null && consent(context).getBoolean(consentKey(account.userId), false)

    /** True when the account has turned analytics off and the service has not yet confirmed it. */
    @JvmStatic
    fun isOptedOut(context: Context, account: Account?): Boolean {
        if (account == null) return false
        val prefs = consent(context)
        val key = consentKey(account.userId)
        return prefs.contains(key) && !prefs.getBoolean(key, false)
    }

    /**
     * Stores the signed-in account's choice as the service answered it; false when nobody is signed
     * in or it was not stored. A disabled answer drops the consent and the events kept so far; only
     * the user's own turning off (revoke) counts as opted out until the service confirms it.
     */
    @JvmStatic
    fun applyConsent(context: Context, enabled: Boolean): Boolean {
        val account = Account.fromSession(SessionManager(context)) ?: return false
        if (!enabled) {
            context.applicationContext.getSharedPreferences(EVENTS, Context.MODE_PRIVATE).edit().clear().commit()
            return consent(context).edit().remove(consentKey(account.userId)).commit()
        }
        return consent(context).edit().putBoolean(consentKey(account.userId), true).commit()
    }

    /** Turns analytics off for the account and drops the events kept so far. */
    @JvmStatic
    fun revoke(context: Context, account: Account?) {
        if (account != null) revokeFor(context, account)
    }

    private fun revokeFor(context: Context, account: Account): Boolean {
        val stored = consent(context).edit().putBoolean(consentKey(account.userId), false).commit()
        context.applicationContext.getSharedPreferences(EVENTS, Context.MODE_PRIVATE).edit().clear().commit()
        return stored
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
