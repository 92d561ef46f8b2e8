/*
 * Broadcast receiver whose onReceive ignores every delivered intent.
 */
package com.example.relay_apk.run

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class DebugCoachReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {}
}
