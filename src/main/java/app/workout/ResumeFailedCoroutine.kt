package app.workout

import android.content.Intent
import com.example.relay_apk.run.RunRecordingService

/** Ends a recovery that could not read the run back, telling the screen why. */
class ResumeFailedCoroutine(
    private val service: RunRecordingService,
    private val intent: Intent,
    private val requestCode: Int,
) {
    suspend operator fun invoke() {
        service.stopRecording(requestCode, "recovery_failed", intent)
    }
}
