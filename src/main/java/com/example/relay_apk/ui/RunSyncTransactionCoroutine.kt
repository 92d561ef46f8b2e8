/*
 * Runs VerifyRunTransaction inside a Room transaction, so the run lookup, the checks and the
 * reconciliation share one transaction, and an exception rolls it back.
 */
package com.example.relay_apk.ui

import androidx.room.withTransaction
import com.example.relay_apk.db.AppDatabase
import com.example.relay_apk.db.RunEntity
import org.json.JSONArray

internal suspend fun RunSyncTransactionCoroutine(database: AppDatabase, snapshot: RunEntity, userKey: String, syncUtils: RunRequest, serverStartedAt: Long, serverSamples: JSONArray) = database.withTransaction { VerifyRunTransaction(database, snapshot, userKey, syncUtils, serverStartedAt, serverSamples) }
