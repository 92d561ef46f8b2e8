/*
 * Posts a calibration batch to the batch endpoint under the scope's owner, then suspends until the
 * OkHttp callback resumes it with a Success or Failure. Network, HTTP and parse errors come back
 * as result values, not exceptions.
 */
package app.fieldtest

import com.example.relay_apk.test.GarminCalibrationUploadWorker
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import app.session.CoachApiClient
import app.session.SessionManager
import java.io.IOException
import kotlin.coroutines.resume

suspend fun uploadBatch(
    payload: JSONObject,
    worker: GarminCalibrationUploadWorker,
    scope: CalibrationScope,
): CalibrationResult = suspendCancellableCoroutine { continuation ->
    CoachApiClient.getInstance(SessionManager(worker.applicationContext))
        .postWithOwner(
            "/testlog/garmin/batch",
            payload,
            scope.ownerUserId,
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resume(Failure(e.message ?: "upload failed"))
                }

                override fun onResponse(call: Call, response: Response) {
                    // The body is read in full before closing; a missing body becomes an empty
                    // string.
                    val body = response.body?.string().orEmpty()
                    response.close()
                    if (!response.isSuccessful) {
                        // Non-2xx codes become Failure with the code, e.g. 503 gives "http_503".
                        continuation.resume(Failure("http_${response.code}"))
                        return
                    }
                    // An empty or whitespace-only 2xx body counts as Success with a null body.
                    if (body.isBlank()) {
                        continuation.resume(Success(null))
                        return
                    }
                    try {
                        // A body that is not a JSON object makes the constructor throw and becomes
                        // Failure with its message.
                        continuation.resume(Success(JSONObject(body)))
                    } catch (e: Exception) {
                        continuation.resume(Failure(e.message ?: "invalid response"))
                    }
                }
            },
        )
}
