/*
 * WorkManager job that uploads stored calibration events for one device-ownership scope, in
 * batches. The job ends with success and leaves the files in place unless several checks all pass:
 * RunShareHelper.needsConsentPrompt must report true, the scope from the input data must be valid,
 * the same user must be signed in, and the scope must still be active. It then makes up to 20
 * passes. Each pass reads up to 500 JSON event files under the store's lock and gives them to
 * CalibrationBatchUploader, whose result decides whether to continue, retry or stop.
 */
package com.example.relay_apk.test

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import batch.CalibrationBatchUploader
import app.fieldtest.CalibrationScope
import app.fieldtest.CalibrationUploadManager
import app.fieldtest.EventFileStore
import app.fieldtest.StoredEvent
import calibration.UploadResult
import com.example.relay_apk.ui.RunShareHelper
import java.io.File
import java.io.FileFilter
import org.json.JSONObject
import app.session.SessionManager

class GarminCalibrationUploadWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        if (!RunShareHelper.needsConsentPrompt(applicationContext)) return Result.success()

        val scope = CalibrationScope(
            publicDeviceId = inputData.getString("public_device_id").orEmpty(),
            ownershipEpoch = inputData.getLong("ownership_epoch", 0),
            ownerUserId = inputData.getLong("owner_user_id", 0),
        ).takeIf { it.isValid() } ?: return Result.success()

        val session = SessionManager(applicationContext)
        val tokenPresent = session.getToken() != null
        if (!tokenPresent || session.isGuest || session.getUserId() != scope.ownerUserId) {
            // Leave pending content until the exact user session returns
            return Result.success()
        }

        if (!CalibrationUploadManager.isActiveScope(applicationContext, scope)) {
            return Result.success()
        }

        val store = CalibrationUploadManager.createScopedStore(applicationContext, scope)
        // The scope check and the token lambda run again on each use, so a scope change or user
        // switch during upload gives false or a null token.
        val uploader = CalibrationBatchUploader(
            { CalibrationUploadManager.isActiveScope(applicationContext, scope) },
            5,
            { SessionManager(applicationContext).takeIf { it.getUserId() == scope.ownerUserId }?.getToken() },
        )
        repeat(20) {
            val batch: List<StoredEvent> = synchronized(store) {
                // A missing directory means nothing is queued.
                if (!store.dir.exists()) {
                    emptyList()
                } else {
                    val events = ArrayList<StoredEvent>(500)
                    val files = store.dir.listFiles(FileFilter { it.name.endsWith(".json") })
                    if (files != null) {
                        // Sorting by name gives a fixed order, so the same files come first on
                        // every pass.
                        for (file in files.sortedBy { it.name }) {
                            // Limits each batch to 500 events. For example, 1,200 valid files need
                            // three passes.
                            if (events.size >= 500) break
                            try {
                                val json = JSONObject(file.readText())
                                EventFileStore.validate(json)
                                events.add(StoredEvent(file, json))
                            } catch (e: Throwable) {
                                // Unreadable files are set aside so they don't block the queue
                                file.renameTo(File(file.parentFile, "${file.name}.corrupt"))
                            }
                        }
                        events
                    } else {
                        emptyList()
                    }
                }
            }
            // An empty batch means the queue is drained, so the job ends here.
            if (batch.isEmpty()) return Result.success()

            when (uploader.upload(scope, store, batch)) {
                UploadResult.SUCCESS -> { /* keep draining */ }
                UploadResult.RETRY -> return Result.retry()
                UploadResult.STOP -> return Result.success()
            }
        }

        // Retry if anything is still pending after the last pass.
        if (store.count() > 0) return Result.retry()
        // Only reached when the store counts nothing pending after all 20 passes.
        return Result.success()
    }

}
