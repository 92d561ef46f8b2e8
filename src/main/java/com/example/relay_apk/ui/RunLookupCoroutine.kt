package com.example.relay_apk.ui

import android.content.Context
import com.example.relay_apk.db.AppDatabase

/** Tells the listener whether the owner still holds the local run; a failed read is reported as its message. */
internal suspend fun RunLookupCoroutine(listener: ResultListener, ownerNamespace: String, context: Context, localId: Long, cloudPullUrl: String) {
    val found = try {
        AppDatabase.getInstance(context).getRunDao().findRun(localId, ownerNamespace) != null
    } catch (e: Exception) {
        listener.onResult(e.message ?: "local_run_unavailable", false); return
    }
    listener.onResult(if (found) null else "record_missing_or_changed", found)
}
