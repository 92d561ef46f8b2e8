/*
 * Runs at most one glasses-microphone recording at a time. enqueue opens a session, starts the
 * audio stream and arms a 3 s timer. requestStop asks the glasses to stop and arms a 1.5 s
 * fallback. stop ends the session, wipes its buffered audio and posts the reason. The pair of
 * current and generation identifies the live session, so late timers and callbacks from an ended
 * session do nothing.
 */
package app.device;

import com.example.relay_apk.ui.ActionRunnable3;
import com.qualerix.cxr.link.CXRLink;

import java.util.Arrays;

import app.ble2.RunGrowthCallback;
import app.workout.TranscribeCallback;

public final class RecordingController {
    public final HudSessionManager host;

    public volatile RecordingSession current;
    /**
     * Raised for each new session and again by each stop, so a session object fails isCurrent once
     * it has ended.
     */
    public volatile long generation;
    /**
     * enqueue refuses to start while the host link equals this one; stop clears it.
     */
    public CXRLink link;

    public RecordingController(HudSessionManager host) { this.host = host; }

    /**
     * Removes all three of the session's pending timers from the main handler.
     */
    public void cancelTasks(RecordingSession session) {
        if (session.stopTask != null) host.mainHandler.removeCallbacks(session.stopTask);
        if (session.errorTask != null) host.mainHandler.removeCallbacks(session.errorTask);
        if (session.delayedStopTask != null) host.mainHandler.removeCallbacks(session.delayedStopTask);
    }

    public boolean isCurrent(RecordingSession session) {
        // Requires both the same object and the same generation.
        return current == session && session.generation == generation;
    }

    public void onDisconnect() {
        RecordingSession session = current;
        if (session != null) stop(session, "眼镜已断开，录音已丢弃");
    }

    // Ends the current session: drops its buffered audio, stops the stream and posts the message.
    public void stop(RecordingSession session, String message) {
        if (!isCurrent(session)) return;
        // Current and generation change before the tasks are cancelled, so a task already running
        // sees the session as stale.
        current = null; generation++; cancelTasks(session);
        link = null;
        RunGrowthCallback buffer = session.buffer;
        // Under the buffer's lock, the flag is set, the bytes are zeroed and the count is reset,
        // so no recorded audio survives.
        synchronized (buffer) {
            buffer.flag = true;
            Arrays.fill((byte[]) buffer.target, (byte) 0);
            buffer.count = 0;
        }
        // Exceptions are swallowed so the reason is always posted.
        try { ((CXRLink) session.client.link).stopAudioStream(); } catch (RuntimeException ignored) {}
        host.mainHandler.post(new ActionRunnable3(session, 18, message));
    }

    /**
     * Starts recording the glasses microphone for request, the voice question the user agreed to
     * record on the glasses, when the link can record and no recording runs. It ends by itself
     * after 3 s unless stopped; one that does not start is ended with the reason.
     */
    public void enqueue(TranscribeCallback request) {
        CXRLink hudLink = host.link;
        // Does nothing without a host link, without a microphone, when the link matches this.link,
        // or while a session is running.
        if (hudLink == null || !host.isMicrophoneAvailable() || hudLink == link || current != null) return;
        RecordingSession session = new RecordingSession(hudLink,
                new com.example.relay_apk.ui.NutritionSaveCallback(host, hudLink), request, ++generation);
        // The session becomes current before its timer and stream start, so early callbacks and
        // the timer treat it as live.
        current = session;
        session.stopTask = new StopRecordingTask(this, session, 1);
        host.mainHandler.postDelayed(session.stopTask, 3000L);
        boolean started = false;
        try {
            // Host.link is read again because it may have changed since the read above.
            if (host.link == hudLink && host.isReady()) {
                hudLink.setCXRAudioCbk(new com.example.relay_apk.ui.NutritionSaveCallback(15,
                        new androidx.appcompat.app.u_2(this, 26, session)));
                started = hudLink.startAudioStream(1);
            }
        } catch (RuntimeException ignored) {
        }
        // Any refusal or exception ends the session with a reason, unless it was already ended
        // meanwhile.
        if (!started && isCurrent(session)) stop(session, "眼镜拒绝录音，请检查麦克风授权与连接");
    }

    public void requestStop(TranscribeCallback request) {
        RecordingSession session = current;
        // Only the request that owns the live session can stop it, and only once.
        if (session == null || session.device != request || session.stopRequested) return;
        if (!session.started) {
            stop(session, "眼镜录音尚未启动");
            return;
        }
        session.stopRequested = true;
        // The 3 s start timer is cancelled before the 1.5 s fallback is armed.
        cancelTasks(session);
        session.delayedStopTask = new StopRecordingTask(this, session, 0);
        host.mainHandler.postDelayed(session.delayedStopTask, 1500L);
        boolean accepted = false;
        try { accepted = ((CXRLink) session.client.link).stopAudioStream(); } catch (RuntimeException ignored) {}
        // If the glasses reject the stop, the session ends at once instead of waiting for the
        // fallback.
        if (!accepted && isCurrent(session)) stop(session, "眼镜未能停止录音，请重新连接后重试");
    }
}
