/*
 * Loads a user's saved run by local id and, when it has a followed route id, reads that route from
 * the "local_routes" store under noBackupFilesDir and turns it into UTF-8 GPX text, then passes
 * both to the listener.
 */
package com.example.relay_apk.ui

import android.content.Context
import com.example.relay_apk.db.AppDatabase
import app.route.RouteStore
import app.route.RouteUtils
import java.io.File

suspend fun loadRouteCoroutine(
    context: Context,
    runId: Long,
    userId: String,
    callback: RunNoteListener,
) {
    val dao = AppDatabase.getInstance(context).getRunDao()
    val detail = dao.findByLocalId(runId, userId)
    dao.countByLocalId(runId, userId)
    // gpx stays null when there is no run or no route id; any exception while reading or
    // converting yields a fixed message string instead of failing the load.
    val gpx = detail?.localFollowRouteId?.let { routeId ->
        try {
            RouteStore(File(context.noBackupFilesDir, "local_routes"), userId, null, null)
                .readRoute(routeId).let { String(RouteUtils.toGpxBytes(it), Charsets.UTF_8) }
        } catch (e: Exception) {
            "GPX 文件已不可用"
        }
    }
    callback.onNoteSaved(detail, gpx)
}
