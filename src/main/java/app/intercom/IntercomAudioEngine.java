/*
 * Runs one intercom audio session: it holds an AudioRecord and an AudioTrack, a frame queue, an
 * audio focus request, a device-removal callback and the chosen communication route, and it marks
 * itself owner in AudioStateRegistry. The focus and device listeners read playing and call
 * postMessage, which hands work to the main looper. stop tears all of this down in a fixed order,
 * and a repeated call finds nothing left to restore.
 */
package app.intercom;

import androidx.core.content.ContextCompat;
import app.task.BackgroundTask;
import app.task.DeferredTask;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.example.relay_apk.intercom.IntercomActivity;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public final class IntercomAudioEngine {
    /**
     * Bounded to 8 frames and cleared in stop, so no stale audio is carried into the next session.
     */
    public final ArrayBlockingQueue frameQueue = new ArrayBlockingQueue(8);
    /**
     * Removed from the main handler in stop, so a queued instance does not run after teardown.
     */
    public final DeferredTask stopRunnable = new DeferredTask(16, this);
    public final DeviceRemovalListener deviceCallback = new DeviceRemovalListener(this);
    public final Context appContext;
    public final IntercomCallback listener;
    public final AudioManager audioManager;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Object recordLock = new Object();
    public final Object trackLock = new Object();
    /**
     * savedMode, savedSpeakerphone and commDevice hold the state that stop restores, and it does
     * so only while active is true.
     */
    public int savedMode;
    public boolean savedSpeakerphone;
    public AudioDeviceInfo commDevice;
    /**
     * Id of the device chosen by selectCommunicationRoute; 0 when none was chosen or on API levels
     * below 31.
     */
    public int routeDeviceId;
    public boolean active;
    public boolean wasStarted;
    public long startedAt;
    /**
     * Cleared first in stop; the focus and device-removal listeners check it before posting a
     * message.
     */
    public volatile boolean playing;
    public volatile AudioRecord recorder;
    /**
     * Incremented on every releaseRecorder under recordLock, so a value read earlier no longer
     * matches once the recorder has been released.
     */
    public volatile long recordToken;
    public volatile AudioTrack track;
    public AudioFocusRequest focusRequest;

    public IntercomAudioEngine(IntercomActivity context, IntercomCallback listener) {
        this.appContext = context.getApplicationContext();
        this.listener = listener;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * True for SCO (7), wired headset (3) and USB headset (22), and on API 31 and later also for
     * BLE headset (26) and hearing aid (23).
     */
    public static boolean isBluetoothRoute(AudioDeviceInfo audioDeviceInfo) {
        int type = audioDeviceInfo.getType();
        return type == 7
                || type == 3
                || type == 22
                || (Build.VERSION.SDK_INT >= 31 && (type == 26 || type == 23));
    }

    public final void stop() {
        // Cleared first so listeners that check playing stop posting messages while teardown runs.
        playing = false;
        mainHandler.removeCallbacks(stopRunnable);
        releaseRecorder();
        frameQueue.clear();
        // The field is nulled before the track is stopped, so other readers see no track; each
        // release step has its own catch so one failure does not skip the rest.
        AudioTrack audioTrack = track;
        track = null;
        if (audioTrack != null) {
            try {
                audioTrack.stop();
                audioTrack.flush();
            } catch (Exception ignored) {
            }
            try {
                audioTrack.release();
            } catch (Exception ignored) {
            }
        }
        try {
            audioManager.unregisterAudioDeviceCallback(deviceCallback);
        } catch (Exception ignored) {
        }
        AudioFocusRequest request = focusRequest;
        if (request != null) {
            try {
                audioManager.abandonAudioFocusRequest(request);
            } catch (Exception ignored) {
            }
            focusRequest = null;
        }
        // Restore the routing and mode saved when the session started.
        if (active) {
            try {
                if (Build.VERSION.SDK_INT >= 31) {
                    AudioDeviceInfo device = commDevice;
                    if (device != null) {
                        audioManager.setCommunicationDevice(device);
                    } else {
                        audioManager.clearCommunicationDevice();
                    }
                } else {
                    audioManager.setSpeakerphoneOn(savedSpeakerphone);
                }
                audioManager.setMode(savedMode);
            } catch (Exception ignored) {
            }
        }
        // Ownership is cleared only if this engine holds it, under the same class lock isActive
        // uses; listeners are then told outside the lock.
        boolean released = false;
        synchronized (AudioStateRegistry.class) {
            if (AudioStateRegistry.owner == this) {
                AudioStateRegistry.owner = null;
                released = true;
            }
        }
        if (released) {
            for (AudioListener audioListener : (CopyOnWriteArrayList<AudioListener>) AudioStateRegistry.listeners) {
                // A RuntimeException from one listener does not keep the others from being
                // notified.
                try {
                    audioListener.onBusyChanged(false);
                } catch (RuntimeException ignored) {
                }
            }
        }
        // Reset last, so a second stop does not restore the saved routing again.
        active = false;
    }

    /**
     * Below API 31 this only reports whether the speakerphone is on, not which device is in use.
     */
    public final boolean isRouteActive() {
        if (!playing) {
            return false;
        }
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                AudioDeviceInfo communicationDevice = audioManager.getCommunicationDevice();
                return communicationDevice != null && communicationDevice.getId() == routeDeviceId;
            }
            return audioManager.isSpeakerphoneOn();
        } catch (RuntimeException unused) {
            return false;
        }
    }

    public final void postMessage(String message) {
        // Callable from any thread, since the BackgroundTask (code 16) carrying the message runs
        // on the main looper.
        mainHandler.post(new BackgroundTask(this, 16, message));
    }

    public final void selectCommunicationRoute() {
        // Reset first, so a failure below leaves no stale id behind.
        routeDeviceId = 0;
        if (Build.VERSION.SDK_INT < 31) {
            audioManager.setSpeakerphoneOn(true);
            return;
        }
        boolean hasBluetoothPermission = ContextCompat.checkSelfPermission(appContext, "android.permission.BLUETOOTH_CONNECT") == 0;
        AudioDeviceInfo chosen = null;
        // The first accepted headset-type device ends the scan, and a speaker (type 2) is kept
        // only as a fallback. Example: with [speaker, SCO headset] and BLUETOOTH_CONNECT granted,
        // the headset is picked; without the permission the headset is skipped and the speaker
        // stays.
        for (AudioDeviceInfo device : audioManager.getAvailableCommunicationDevices()) {
            // Wired (3) and USB (22) headsets are accepted even without the Bluetooth permission.
            if (isBluetoothRoute(device) && (hasBluetoothPermission
                    || device.getType() == 3
                    || device.getType() == 22)) {
                chosen = device;
                break;
            }
            if (chosen == null && device.getType() == 2) {
                chosen = device;
            }
        }
        // Throws when nothing usable was found or the platform refuses the device, leaving
        // routeDeviceId at 0.
        if (chosen == null || !audioManager.setCommunicationDevice(chosen)) {
            throw new IllegalStateException("route unavailable");
        }
        routeDeviceId = chosen.getId();
    }

    public final void releaseRecorder() {
        // Under the lock the field is read and nulled together, so a second caller finds null and
        // does not stop or release the same recorder again.
        synchronized (recordLock) {
            recordToken++;
            AudioRecord audioRecord = recorder;
            recorder = null;
            if (audioRecord != null) {
                try {
                    audioRecord.stop();
                } catch (Exception ignored) {
                }
                try {
                    audioRecord.release();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
