/*
 * Inserts a prepared RunEntity and stores its id on the service. It registers the id with
 * RunStateStore, keeping the result through setHasPermission. When that is true it reposts the
 * recording notification, then returns the id. Unlike SaveRunTask, it sets the id without locking
 * and does no GPS, pause or history steps.
 */
package app.workout

import android.app.NotificationManager
import app.i18n.LanguageText
import com.example.relay_apk.db.AppDatabase
import com.example.relay_apk.db.RunEntity
import com.example.relay_apk.run.RunRecordingService

class StartRunTask(
    private val service: RunRecordingService,
    private val entity: RunEntity,
    private val activityName: String,
    private val startTime: Long,
) {
    suspend fun run(): Long {
        val dao = AppDatabase.getInstance(service).getRunDao()
        val id = dao.insertRun(entity)
        service.setLocalRunId(id)
        service.setHasPermission(RunStateStore.assignRunId(startTime, id, service, activityName))
        if (service.getHasPermission()) {
            val m = service.getSystemService(NotificationManager::class.java)
            // Notification id 4221 matches SaveRunTask, so the two replace each other rather than
            // stacking.
            if (m != null) m.notify(4221, service.buildNotification(
                LanguageText.pick(
                    LanguageText.resolveLanguage(service),
                    "\u8fd0\u52a8\u8bb0\u5f55\u4e2d \u00b7 \u70b9\u51fb\u8fd4\u56de",
                    "Recording workout \u00b7 Tap to return",
                    "\u904b\u52d5\u3092\u8a18\u9332\u4e2d \u00b7 \u30bf\u30c3\u30d7\u3057\u3066\u623b\u308b",
                    "Enregistrement en cours \u00b7 Touchez pour revenir"
                )))
        }
        service.getMaxDurationMs()
        return id
    }
}
