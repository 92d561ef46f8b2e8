/*
 * Builds one JSON body for the batch and posts it with a bearer token on the IO dispatcher, trying
 * up to attempts times. SUCCESS comes after a 2xx, once the batch files are deleted. STOP comes
 * when the job is no longer active, no token is available, or the service answers with a 4xx other
 * than 408 or 429. RETRY comes when every attempt ended otherwise.
 */
package batch

import app.fieldtest.CalibrationScope
import app.fieldtest.EventFileStore
import app.fieldtest.StoredEvent
import calibration.UploadResult
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends the Garmin calibration events of one scope to the coach service in batches. An accepted
 * batch deletes its files; a network or server failure is tried again up to [attempts] times.
 */
class CalibrationBatchUploader(
    private val isActive: () -> Boolean,
    private val attempts: Int,
    private val token: () -> String?,
) {
    suspend fun upload(scope: CalibrationScope, store: EventFileStore, batch: List<StoredEvent>): UploadResult =
        withContext(Dispatchers.IO) {
            // The body is built once and reused, so every attempt sends the same events.
            val body = JSONObject()
                .put("public_device_id", scope.publicDeviceId)
                .put("ownership_epoch", scope.ownershipEpoch)
                .put("events", JSONArray(batch.map { it.body }))
                .toString()
            // isActive and token are read again before each attempt, so a job that is no longer
            // active, or a token that is gone, ends the loop between tries.
            repeat(attempts) {
                if (!isActive()) return@withContext UploadResult.STOP
                val bearer = token() ?: return@withContext UploadResult.STOP
                val request = Request.Builder().url("$BASE_URL/testlog/garmin/batch")
                    .header("Authorization", "Bearer $bearer")
                    .post(body.toRequestBody("application/json".toMediaType())).build()
                // A transport failure becomes -1. That matches neither branch below, so it counts
                // as one spent attempt, like a 5xx, 408 or 429.
                val code = try {
                    CLIENT.newCall(request).execute().use { it.code }
                } catch (e: IOException) {
                    -1
                }
                when {
                    code in 200..299 -> {
                        // The files are deleted while holding the store's lock, so this cannot
                        // interleave with other code that synchronizes on the same store.
                        synchronized(store) { batch.forEach { it.file.delete() } }
                        return@withContext UploadResult.SUCCESS
                    }
                    code in 400..499 && code != 408 && code != 429 -> return@withContext UploadResult.STOP
                }
            }
            UploadResult.RETRY
        }

    private companion object {
        const val BASE_URL = "https://coach-api.example/api/coach-svc"
        val CLIENT = OkHttpClient()
    }
}
