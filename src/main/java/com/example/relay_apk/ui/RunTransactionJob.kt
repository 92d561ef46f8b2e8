/*
 * Runs RunTransactionBody for one run inside a single Room transaction, so its writes commit
 * together or roll back when it throws.
 */
package com.example.relay_apk.ui

import androidx.room.withTransaction
import com.example.relay_apk.db.AppDatabase

internal class RunTransactionJob(
    private val database: AppDatabase,
    private val runId: Long,
    private val ownerId: String,
    private val request: RunRequest,
    private val timestamp: Long
) {
    suspend fun run(): Any? = database.withTransaction {
        RunTransactionBody(database, runId, ownerId, request, timestamp).run()
    }
}
