package com.example.relay_apk.ui

import android.content.Context
import com.example.relay_apk.db.AppDatabase

/**
 * Removes the local copy of a cloud run that was deleted: found by its server id, else by its
 * client run id. No local copy left is a success too.
 */
suspend fun RunLookupCoroutine(listener: ResultListener, ownerNamespace: String, context: Context, serverRunId: Long, clientRunId: String?) {
    try {
        val dao = AppDatabase.getInstance(context).getRunDao()
        val local = dao.findRunByServerId(serverRunId, ownerNamespace)
            ?: clientRunId?.let { dao.findRunByClientRunId(ownerNamespace, it) }
        if (local != null && !dao.discardInRoom(local.localId, ownerNamespace)) {
            listener.onResult("record_missing_or_changed", false)
            return
        }
        listener.onResult(null, true)
    } catch (e: Exception) {
        listener.onResult(e.message ?: "local_delete_failed", false)
    }
}
