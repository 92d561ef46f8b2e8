/*
 * Per-recording state that RecordingController and its tasks share: the link, the owning request,
 * the generation stamp, the audio buffer, and handles to the pending timers that cancelTasks
 * removes.
 */
package app.device;

import com.example.relay_apk.ui.NutritionSaveCallback;
import com.qualerix.cxr.link.CXRLink;

import java.util.concurrent.atomic.AtomicInteger;

import app.ble2.RunGrowthCallback;
import app.workout.TranscribeCallback;

public final class RecordingSession {
    public final NutritionSaveCallback client;
    public final TranscribeCallback device;
    /**
     * Compared with the controller's generation in isCurrent.
     */
    public final long generation;
    public final RunGrowthCallback buffer = new RunGrowthCallback();
    public final AtomicInteger pendingWrites = new AtomicInteger();
    public final CXRLink link;
    public boolean started;
    public boolean stopRequested;
    /**
     * Armed by enqueue for 3 s; cancelled by requestStop and stop.
     */
    public StopRecordingTask stopTask;
    public AudioErrorTask errorTask;
    /**
     * The 1.5 s fallback armed by requestStop after it asks the glasses to stop.
     */
    public StopRecordingTask delayedStopTask;

    public RecordingSession(CXRLink link, NutritionSaveCallback client, TranscribeCallback device,
                     long generation) {
        this.link = link;
        this.client = client;
        this.device = device;
        this.generation = generation;
    }
}
