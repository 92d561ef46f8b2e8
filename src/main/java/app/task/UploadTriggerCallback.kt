/*
 * Serves both as an upload trigger and as a database open-helper factory, and both roles use the
 * context it keeps. onResult enqueues a worker only when the result is true: the post-run feedback
 * upload worker for mode 1, and the training session upload worker for any other mode. create
 * builds a DatabaseConfig for the requested name.
 */
package app.task

import android.content.Context
import app.plan.BooleanCallback
import androidx.sqlite.db.SupportSQLiteOpenHelper as DatabaseHelper
import androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration as OpenHelperConfiguration
import androidx.sqlite.db.SupportSQLiteOpenHelper.Factory as OpenHelperFactory
import app.sqlite.android.DatabaseConfig
import app.upload.ErrorSink
import com.example.relay_apk.coach.PostRunFeedbackUploadWorker
import com.example.relay_apk.workouts.TrainingSessionUploadWorker

class UploadTriggerCallback(context: Context, val mode: Int) : BooleanCallback, ErrorSink, OpenHelperFactory {
    val appContext = context

    override fun onResult(uploadAccepted: Boolean) {
        when (mode) {
            1 -> if (uploadAccepted) PostRunFeedbackUploadWorker.enqueue(
                appContext
            )
            else -> if (uploadAccepted) TrainingSessionUploadWorker.enqueue(
                appContext
            )
        }
    }

    override fun create(configuration: OpenHelperConfiguration): DatabaseHelper {
        val callback = configuration.callback
        val name = configuration.name
        // An empty name is refused just like null, before any helper is built.
        if (name == null || name.length == 0) {
            throw IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.")
        }
        return DatabaseConfig(
            appContext,
            name,
            callback,
            true,
            true
        )
    }
}
