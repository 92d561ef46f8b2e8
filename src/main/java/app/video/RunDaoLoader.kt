/*
 * Looks up a run through the app database, passing record.recordId as the second argument to
 * findRunById.
 */
package app.video

import android.content.Context
import com.example.relay_apk.db.AppDatabase

suspend fun runDaoLoader(context: Context, runId: Long, record: VideoRecord) =
    AppDatabase.getDatabase(context.applicationContext).getRunDao().findRunById(runId, record.recordId)
