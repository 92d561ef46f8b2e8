package app.fieldtest

import com.example.relay_apk.test.GarminCalibrationUploadWorker
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import app.session.CoachApiClient
import app.session.JsonCallback2
import app.session.SessionManager
import kotlin.coroutines.resume

/**
 * Turns the callback-based client into a suspend call. Network errors, HTTP errors and unparseable
 * bodies come back as Failure instead of throwing.
 */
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
            object : JsonCallback2 {
                override fun onSuccess(data: JSONObject) {
                    continuation.resume(Success(data))
                }

                override fun onError(reason: String) {
                    continuation.resume(Failure(reason))
                }

                // Any non-2xx status becomes "http_<code>", for example "http_503".
                override fun onHttpError(statusCode: Int, body: String, retryAfter: String?) {
                    continuation.resume(Failure("http_$statusCode"))
                }
            },
        )
}
