/*
 * Looks up a run by id and workout type through the run DAO of the database obtained from the
 * application context.
 */
package app.journey

import android.content.Context
import com.example.relay_apk.db.AppDatabase

suspend fun runFetchCoroutine(context: Context, runId: Long, workoutType: String) =
    AppDatabase.getDatabase(context.applicationContext).runDao()
        .findRun(runId, workoutType)
