package app.workout

import app.push.retry.Dispatcher
import com.example.relay_apk.db.LocationPointEntity
import kotlinx.coroutines.Job

/** Waits for the pipeline's gate and the optional job, then writes the point. */
class LocationPointWriter(
    private val pipeline: Dispatcher,
    private val job: Job?,
    private val entity: LocationPointEntity,
) {
    suspend fun write() {
        // Order is fixed: the gate opens first, then the optional job finishes, and only then is
        // the point written.
        pipeline.gate.join()
        job?.join()
        pipeline.writer(entity)
    }
}
