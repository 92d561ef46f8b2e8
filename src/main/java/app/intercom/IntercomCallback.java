/*
 * Receives the JSON replies of intercom room requests and runs the talk-and-listen steps that
 * follow them. Results are handed to the main handler tagged with the epoch given at construction.
 * The later methods drop their work unless that epoch still equals the activity's floor sequence,
 * so replies for a room that was left or replaced have no effect. startCapture opens the
 * microphone and starts the capture thread, and the floor methods update the room draft and
 * playback.
 */
package app.intercom;

import android.Manifest;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.example.relay_apk.intercom.IntercomActivity;

import app.ble.ActionCallback;
import app.ble.DispatchTask;
import app.ble.ViewUpdateTask;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import compat.Permissions;
import app.session.JsonCallback2;

import org.json.JSONObject;

/** 同行对讲请求回调；结果只在所属会话轮次仍有效时生效。 */
public final class IntercomCallback implements JsonCallback2 {

    public final int kind;
    public final IntercomActivity activity;
    /**
     * Value of the activity's floor sequence when the request was made; isSessionCurrent compares
     * against it.
     */
    public final long epoch;

    public IntercomCallback(IntercomActivity activity, long epoch, int kind) { this.kind = kind; this.activity = activity; this.epoch = epoch; }

    @Override
    public void onSuccess(JSONObject r) {
        switch (kind) {
            case 0: {
            try {
                // A reply that cannot be parsed into a room takes the same path as a server error,
                // through onError with kind 0.
                final RouteDraft room = RouteDraft.parseRoom(activity.getAccount().userId, r);
                activity.getMainHandler().post(new DispatchTask(this, epoch, room, 4));
            } catch (Exception e) { onError("invalid room"); }
            break;
        }
            default: {
            // Kinds other than 0, such as the leave request made with kind 3, ignore the reply
            // body and only post a view update.
            activity.getMainHandler().post(new ViewUpdateTask(this, this.epoch, 2));
            break;
        }
        }
    }

    @Override
    public void onError(String error) {
        switch (kind) {
            case 0: {
            // Errors are posted with code 5 for kind 0 and code 7 for every other kind, each
            // carrying the epoch.
            activity.getMainHandler().post(new DispatchTask(this, epoch, error, 5));
            break;
        }
            default: {
            activity.getMainHandler().post(new DispatchTask(this, epoch, error, 7));
            break;
        }
        }
    }

    public boolean isSessionCurrent() {
        // Both parts must hold: the session is still active, and no leave or new request has
        // advanced the floor sequence since this callback was made.
        return activity.isSessionActive() && epoch == activity.getFloorSeq();
    }

    public void startCapture() {
        // Capture needs a current session, the talking and listening flags, an audio engine and a
        // session object. If any of these is missing, the microphone is reported closed and
        // nothing is opened.
        if (!isSessionCurrent() || !activity.getTalking() || !activity.getListening()
                || activity.getAudioEngine() == null || activity.getSession() == null) {
            activity.stopWithStatus("麦克风已关闭");
            return;
        }
        // The touch handler posts the idle task 3000 ms after a floor request. Removing it here
        // keeps it from running once capture begins.
        activity.getMainHandler().removeCallbacks(activity.getIdleRunnable());
        IntercomSession session = activity.getSession();
        IntercomAudioEngine engine = activity.getAudioEngine();
        // The ready check is tied to this callback and session. It is evaluated once before the
        // recorder is built and again under recordLock.
        ReadyCondition current = new ReadyCondition(this, 0, session);
        FrameForwarder data = new FrameForwarder(9, session);
        // Any recorder left from an earlier capture is released first, so the new one does not sit
        // beside an old one.
        engine.releaseRecorder();
        boolean started = false;
        // The permission check must return 0. Otherwise the branch is skipped and the failure
        // status is shown.
        if (engine.isRouteActive() && current.getAsBoolean()
                && Permissions.check(engine.appContext, Manifest.permission.RECORD_AUDIO) == 0) {
            try {
                // Sizes the buffer for 16000 Hz mono 16-bit input. A non-positive minimum means
                // the device rejects that format, so no recorder is built.
                int minimum = AudioRecord.getMinBufferSize(
                        16000,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                if (minimum > 0) {
                    // The buffer is twice the minimum but at least 5120 bytes: a minimum of 1280
                    // gives max(2560, 5120) = 5120, while a minimum of 4096 gives 8192.
                    AudioRecord candidate = new AudioRecord(
                            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                            16000,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            Math.max(minimum * 2, 5120));
                    boolean accepted;
                    // Route and readiness are checked again under the lock because they may have
                    // changed while the recorder was built. A rejected or uninitialised candidate
                    // is released at once; an accepted one becomes engine.recorder and starts
                    // within the same locked step.
                    synchronized (engine.recordLock) {
                        accepted = engine.isRouteActive() && current.getAsBoolean()
                                && candidate.getState() == AudioRecord.STATE_INITIALIZED;
                        if (!accepted) {
                            candidate.release();
                        } else {
                            engine.recorder = candidate;
                            candidate.startRecording();
                        }
                    }
                    if (accepted) {
                        // startRecording can leave the recorder not recording without throwing, so
                        // the state is checked and the recorder is dropped in that case.
                        if (candidate.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                            engine.releaseRecorder();
                        } else {
                            // The engine's record token, read after the new recorder was
                            // installed, goes to the capture task along with the recorder, ready
                            // check and frame forwarder.
                            long recorderGeneration = engine.recordToken;
                            Thread thread = new Thread(
                                    new ActionCallback(engine, recorderGeneration, candidate, current, data, 2),
                                    "intercom-capture");
                            // A daemon thread does not keep the VM alive on its own.
                            thread.setDaemon(true);
                            thread.start();
                            started = true;
                        }
                    }
                }
            } catch (Exception ignored) {
                // Any failure while building or starting releases whatever recorder the engine now
                // holds.
                engine.releaseRecorder();
            }
        }
        if (started) {
            activity.getStatusView().setText(LanguageText.localize(LanguageStrings.app, "正在发言 · 松开关麦"));
            activity.updateControls();
        } else {
            // Failure only closes the microphone; the status tells the user they can still hear
            // teammates.
            activity.stopWithStatus("无法启用麦克风，仍可收听队友");
        }
    }

    public void onFloorGranted(RouteDraft room) {
        if (!isSessionCurrent()) return;
        activity.setRouteDraft(room);
        // Playback starts only if listening is on. The status then says whether the audio route is
        // already active, or that audio is off when there is no engine.
        if (activity.getListening()) activity.startAudio();
        activity.getStatusView().setText(activity.getAudioEngine() != null
                ? LanguageText.localize(LanguageStrings.app, activity.getAudioEngine().isRouteActive() ? "关麦 · 收听中"
                : "正在接通收听，麦克风关闭")
                : LanguageText.localize(LanguageStrings.app, "音频已关闭，可启用收听"));
        activity.updateControls();
        // The activity's timeout task is posted right away, after the grant has been shown.
        activity.getMainHandler().post(activity.getTimeoutTask());
    }

    public void onFloorChanged(RouteDraft room) {
        if (!isSessionCurrent()) return;
        // 发言人变化时丢弃已缓冲的播放数据
        boolean activeChanged = activity.getRouteDraft() == null
                || activity.getRouteDraft().floorHolder != room.floorHolder;
        // Besides clearing the frame queue, pause and flush empty the track's own buffer. play is
        // called again only when engine.playing is set, and errors from the track are swallowed.
        if (activeChanged && activity.getAudioEngine() != null) {
            IntercomAudioEngine engine = activity.getAudioEngine();
            engine.frameQueue.clear();
            AudioTrack pausedTrack = engine.track;
            if (pausedTrack != null) {
                synchronized (engine.trackLock) {
                    try {
                        pausedTrack.pause();
                        pausedTrack.flush();
                        if (engine.playing) pausedTrack.play();
                    } catch (Exception ignored) { }
                }
            }
        }
        activity.setRouteDraft(room);
        activity.updateControls();
    }

    public void onCaptureStopped(String message) {
        if (!isSessionCurrent()) return;
        if (activity.getAudioEngine() != null) activity.getAudioEngine().releaseRecorder();
        activity.setTalking(false);
        activity.getMainHandler().removeCallbacks(activity.getIdleRunnable());
        activity.getStatusView().setText(message);
        // Playback is stopped too when the session exists but is disconnected; with no session,
        // playback is left as it is.
        if (activity.getSession() != null && !activity.getSession().isConnected()) activity.stopAudio();
        activity.updateControls();
    }
}
