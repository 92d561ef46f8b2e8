/*
 * Loads one page of run history for an account and always reports it through the consumer, whether
 * the result is a page, a validation error or a failure. Paging is keyset-based: the last row's
 * start time and local id become the cursor for the next page.
 */
package com.example.relay_apk.ui

import android.content.Context
import app.achievements.AppSupport
import app.coach2.CoachUtils
import app.workout.ActivityTypes
import com.example.relay_apk.db.AppDatabase
import com.example.relay_apk.db.RunEntity

internal suspend fun HistoryQueryCoroutine(
    accountId: String,
    limit: Int,
    beforeStartedAt: Long?,
    beforeRunId: Long?,
    consumer: ResultCallback2,
    keyword: String?,
    context: Context,
    deviceId: String?,
    weekAgoStart: Long,
) {
    val empty = emptyList<RunEntity>()
    // Rejects the request if limit is outside 1..100, only one half of the cursor is given, or
    // either cursor value is zero or negative.
    if (!AppSupport.isUnclaimedOrLocal(accountId) || limit !in 1..100 || (beforeStartedAt == null) != (beforeRunId == null) || (beforeStartedAt != null && beforeStartedAt <= 0 || beforeRunId != null && beforeRunId <= 0)) {
        consumer.onResult(ResultSink(empty, empty, null, null, false, "invalid_history_request")); return
    }
    val result = try {
        val query = keyword?.trim()?.lowercase().orEmpty()
        // A keyword also matches any activity type, including unknown, whose localized name
        // contains it; an empty keyword matches no types.
        val types = if (query.isEmpty()) emptyList<String>()
        else (ActivityTypes.supportedTypes + "unknown").filter { type -> ActivityTypes.localizedNameZh(type).lowercase().contains(query) }
        val dao = AppDatabase.getDatabase(context).getRunDao()
        // A negative week start is raised to 0.
        val weekStart = CoachUtils.coerceAtLeast(weekAgoStart, 0)
        // One extra row tells whether another page follows
        val rows = dao.queryHistory(accountId, deviceId, query, types, weekStart, beforeStartedAt, beforeRunId, limit + 1)
        // With limit 20, 21 returned rows give a 20-row page, hasMore true, and a cursor taken
        // from the 20th row; 20 or fewer rows give null cursors.
        val page = if (rows.size > limit) rows.take(limit) else rows
        // Account-wide runs are added only when accountId is a user key; otherwise that list is
        // empty.
        ResultSink(page, if (AppSupport.isUserKey(accountId)) dao.getAccountRuns(accountId) else empty, page.takeIf { rows.size > limit }?.lastOrNull()?.startedAtEpochMs, page.takeIf { rows.size > limit }?.lastOrNull()?.localId, rows.size > limit, null)
    } catch (e: Exception) { ResultSink(empty, empty, null, null, false, "local_history_unavailable") }
    consumer.onResult(result)
}
