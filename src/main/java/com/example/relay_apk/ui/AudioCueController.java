/*
 * Turns run-tracking samples into sound: a looping theme track through MediaPlayer and short event
 * cues through a SoundPool, under audio focus. onRunSample parses a JSON sample into pendingSample
 * and calls update. update asks for focus, merges the mute sources, checks the sample against the
 * counters kept in state, and picks at most one cue. It then creates, adjusts or tears down the
 * player and the pool. Every public entry point first checks closed and isConfigCurrent, and a
 * changed account sends it through reset, which drops the sample, clears state and abandons focus.
 */
package com.example.relay_apk.ui;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.appcompat.app.l_2;

import app.achievements.AppSupport;
import app.backup.OwnerPreferences;
import app.intercom.AudioStateRegistry;
import app.session.SessionManager;
import app.task.DeferredTask;
import app.workout.PlaybackSession;
import app.workout.RunClock;
import app.workout.SampleReading;
import app.workout.SessionRegistry;

import com.example.relay_apk.run.RunRecordingService;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

public final class AudioCueController implements AutoCloseable {

    /**
     * Added to SessionRegistry.listeners by the constructor and removed in close.
     */
    public final RefreshCallback sampleListener = new RefreshCallback(this);
    /**
     * One set of attributes, used by the focus request, the SoundPool and the MediaPlayer.
     */
    public final AudioAttributes audioAttributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build();

    /**
     * Holds the last accepted epoch, the three counters, the last sample time, the last cue time
     * and the primed flag that update compares each sample against.
     */
    public final RunClock state = new RunClock();

    /**
     * SoundPool sample ids that update may play; a cue whose id is not here is skipped, and
     * releaseSoundPool empties the set.
     */
    public final HashSet loadedSoundIds = new HashSet();

    public final Context context;

    /**
     * Stream ids of cues still playing, oldest first, never more than three.
     */
    public final ArrayDeque activeStreams = new ArrayDeque<>();
    /**
     * Posted by onRunSample and cancelled by reset and close.
     */
    public final DeferredTask expireTask = new DeferredTask(20, this);
    /**
     * Runs on the main thread: focus-change callbacks arrive here and expireTask is posted here.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final AudioManager audioManager;
    public final RefreshCallback2 streamListener = new RefreshCallback2(this);
    /**
     * Maps the cue names shot, hit, lock, clear and overtake to SoundPool sample ids.
     */
    public final HashMap soundIds;
    /**
     * A true result mutes the sample, and so does an exception thrown by it.
     */
    public BooleanSupplier recordingCheck = new GuardedBooleanSupplier(0);

    /**
     * Set once in the constructor, together with deviceId and profileKey; isConfigCurrent compares
     * all three on each call.
     */
    public final String accountId;

    public final String deviceId;
    public final String profileKey;

    public SoundPool soundPool;
    public MediaPlayer mediaPlayer;
    public AudioFocusRequest focusRequest;
    public String theme;
    public int playerResId;
    /**
     * The theme resource whose setup threw; update does not retry it until abandonFocus or
     * setIndoorMusic sets this back to 0.
     */
    public int failedResId;
    public boolean closed;
    /**
     * Set before the request and left true even when focus is denied, so update asks only once per
     * hold; abandonFocus clears it.
     */
    public boolean focusHeld;
    public boolean focusGranted;
    public boolean focusFailed;
    public boolean indoorMusic;
    /**
     * Incremented on every focus request and every abandon; the value at request time goes to the
     * AudioFocusHandler.
     */
    public int focusGeneration;
    /**
     * Incremented by every releasePlayer call and again before each new player; the new value goes
     * to that player's prepared listener.
     */
    public int playerGeneration;
    public float volume;
    public PlaybackSession pendingSample;

    public AudioCueController(l_2 activity) {
        state.lastEpoch = "";
        state.lastElapsedMs = -1L;
        state.lastCueMs = -1L;
        soundIds = new HashMap();
        theme = "forest";
        context = activity.getApplicationContext();
        audioManager = (AudioManager) context.getSystemService("audio");
        SessionManager auth = new SessionManager(context);
        profileKey = AppSupport.currentUserKey(auth);
        deviceId = auth.getClientEpoch();
        accountId = auth.getToken();
        // Defaults to true when nothing is stored.
        indoorMusic = OwnerPreferences.getScopedPreferences(context, "fpsr_settings")
                .getBoolean("indoor_music136", true);
        SessionRegistry.listeners.add(sampleListener);
        AudioStateRegistry.addListener(streamListener);
    }

    public final void update() {
        if (closed) {
            return;
        }
        // A changed profile, token or client epoch tears everything down instead of playing.
        if (!isConfigCurrent()) {
            reset();
            return;
        }

        PlaybackSession sample = pendingSample;
        if (sample != null && sample.running && sample.active && indoorMusic) {
            // Focus is asked for at most once until abandonFocus clears focusHeld or
            // setIndoorMusic clears focusFailed.
            if (!focusHeld && !focusFailed) {
                AudioManager mgr = audioManager;
                if (mgr == null) {
                    focusFailed = true;
                } else {
                    int generation = ++focusGeneration;
                    focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(audioAttributes)
                            .setWillPauseWhenDucked(true)
                            .setOnAudioFocusChangeListener(
                                    new AudioFocusHandler(this, generation), handler)
                            .build();
                    focusHeld = true;
                    try {
                        focusGranted = mgr.requestAudioFocus(focusRequest)
                                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
                        if (!focusGranted) {
                            focusFailed = true;
                        }
                    } catch (RuntimeException error) {
                        focusGranted = false;
                        focusFailed = true;
                    }
                }
            }
            // Overwrites the time passed to onRunSample, so freshness below is measured at the
            // moment update runs.
            pendingSample.elapsedMs = SystemClock.elapsedRealtime();

            // Mute only ever turns on here: the caller's flag, text-to-speech or the recording
            // check each force it.
            pendingSample.muted = pendingSample.muted || RunRecordingService.isTtsActive();
            try {
                pendingSample.muted =
                        pendingSample.muted || recordingCheck.getAsBoolean();
            } catch (RuntimeException error) {
                pendingSample.muted = true;
            }
            pendingSample.musicEnabled = indoorMusic;
            pendingSample.focusGranted = focusGranted;
            pendingSample.sessionsActive = SessionRegistry.hasActiveSessions();
            pendingSample.otherAudioActive = AudioStateRegistry.isActive();

            PlaybackSession current = pendingSample;
            SampleReading reading;
            if (current == null) {
                reading = state.reset();
            } else {
                // Only these three sources can produce cues; any other source resets the clock.
                boolean trackedSource = "stroke_count".equals(current.source)
                        || "cadence_estimate".equals(current.source)
                        || "steady_effort".equals(current.source);
                long now = current.elapsedMs;
                // Rejects stale or malformed samples: the reading must be less than 1000 ms old
                // and time must not run backwards. For example, atElapsedMs 5000 is accepted at
                // now 5999 but reset at now 6000.
                if (current.running && current.active && current.musicEnabled && trackedSource
                        && current.epoch != null && !current.epoch.isEmpty()
                        && current.epoch.length() <= 1024
                        && now >= 0L && current.atElapsedMs >= 0L
                        && now >= current.atElapsedMs && now - current.atElapsedMs < 1000L
                        && current.shotSequence >= 0L && current.eventSequence >= 0L
                        && current.overtakeSequence >= 0L
                        && (state.lastElapsedMs < 0L || now >= state.lastElapsedMs)) {
                    boolean sameEpoch = state.lastEpoch.equals(current.epoch);
                    // The first sample of an epoch only sets the baseline counters.
                    boolean baseline = !state.primed || !sameEpoch;
                    // Counters that went backwards within the same epoch suppress any cue.
                    boolean rewound = !baseline
                            && (current.shotSequence < state.lastShotSequence
                            || current.eventSequence < state.lastEventSequence
                            || current.overtakeSequence < state.lastOvertakeSequence);
                    String cue = "none";
                    if (!baseline && !rewound) {
                        boolean newEvent = current.eventSequence > state.lastEventSequence;
                        // When several counters moved, the order of preference is clear, overtake,
                        // lock, shot, then hit. For example, with lastEventSequence 4, a sample
                        // with eventSequence 5 and eventKey shot gives hit, but gives shot if
                        // shotSequence also rose.
                        if (newEvent && ("target_clear".equals(current.eventKey)
                                || "level_up".equals(current.eventKey))) {
                            cue = "clear";
                        } else if (current.overtakeSequence > state.lastOvertakeSequence) {
                            cue = "overtake";
                        } else if (newEvent && "energy_burst".equals(current.eventKey)) {
                            cue = "lock";
                        } else if (current.shotSequence > state.lastShotSequence) {
                            cue = "shot";
                        } else if (newEvent && "shot".equals(current.eventKey)) {
                            cue = "hit";
                        }
                    }
                    state.lastEpoch = current.epoch;
                    // Within an epoch each counter keeps its maximum, so a rewound sample does not
                    // lower the baseline; a new epoch replaces the counters outright.
                    state.lastShotSequence = sameEpoch
                            ? Math.max(state.lastShotSequence, current.shotSequence) : current.shotSequence;
                    state.lastEventSequence = sameEpoch
                            ? Math.max(state.lastEventSequence, current.eventSequence) : current.eventSequence;
                    state.lastOvertakeSequence = sameEpoch
                            ? Math.max(state.lastOvertakeSequence, current.overtakeSequence)
                            : current.overtakeSequence;
                    state.lastElapsedMs = now;
                    state.primed = true;
                    // A cue survives only with focus granted, no active session, no other audio
                    // and no mute.
                    if (current.focusGranted && !current.sessionsActive && !current.otherAudioActive
                            && !current.muted && !rewound) {
                        // Keeps at least 120 ms between two cues.
                        if (state.lastCueMs >= 0L && now - state.lastCueMs < 120L) {
                            // For example, with lastCueMs 1000 a cue at now 1100 becomes none,
                            // while one at now 1120 plays.
                            cue = "none";
                        }
                    } else {
                        cue = "none";
                    }
                    // Only a cue that passes every check moves lastCueMs, so dropped cues do not
                    // extend the quiet gap.
                    if (!"none".equals(cue)) {
                        state.lastCueMs = now;
                    }
                    // hasValue depends on focus and competing audio but not on mute; mute only
                    // lowers the theme volume from 0.2 to 0.035.
                    reading = new SampleReading(
                            current.focusGranted && !current.otherAudioActive && !current.sessionsActive,
                            current.muted ? 0.035f : 0.2f, cue);
                } else {
                    reading = state.reset();
                }
            }

            volume = reading.value;
            // Without a value the player and the cue pool are released, but focus is kept.
            if (!reading.hasValue) {
                releasePlayer();
                releaseSoundPool();
                return;
            }

            // Created on the first playable reading, with three streams to match the activeStreams
            // limit.
            if (soundPool == null) {
                soundPool = new SoundPool.Builder()
                        .setMaxStreams(3)
                        .setAudioAttributes(audioAttributes)
                        .build();
                soundPool.setOnLoadCompleteListener(new SoundLoadListener(this));
                soundIds.put("shot", soundPool.load(context, 2131755023, 1));
                soundIds.put("hit", soundPool.load(context, 2131755018, 1));
                soundIds.put("lock", soundPool.load(context, 2131755019, 1));
                soundIds.put("clear", soundPool.load(context, 2131755015, 1));
                soundIds.put("overtake", soundPool.load(context, 2131755020, 1));
            }

            // Muting stops any cue still sounding; the theme goes on at the lower volume.
            if (pendingSample.muted) stopAllStreams();
            // galaxy and river each pick their own raw resource; every other theme gets the third
            // one.
            int requested = "galaxy".equals(theme) ? 2131755017
                    : "river".equals(theme) ? 2131755021 : 2131755016;
            // A new player is built only when the wanted resource differs from the current one and
            // has not failed before.
            if (failedResId != requested && (mediaPlayer == null || playerResId != requested)) {
                releasePlayer();
                int generation = ++playerGeneration;
                playerResId = requested;
                mediaPlayer = new MediaPlayer();
                try {
                    mediaPlayer.setAudioAttributes(audioAttributes);
                    mediaPlayer.setLooping(true);
                    try (AssetFileDescriptor descriptor =
                                 context.getResources().openRawResourceFd(requested)) {
                        mediaPlayer.setDataSource(
                                descriptor.getFileDescriptor(),
                                descriptor.getStartOffset(),
                                descriptor.getLength());
                    }
                    mediaPlayer.setOnPreparedListener(new ConnectionTimer(this, generation));
                    mediaPlayer.setOnErrorListener(new MediaErrorListener(this, requested));
                    // update never calls start; after prepareAsync the player is left to the
                    // listeners set above.
                    mediaPlayer.prepareAsync();
                } catch (Exception error) {
                    // Storing the failed resource keeps update from rebuilding it on every sample.
                    failedResId = requested;
                    releasePlayer();
                }
            }

            MediaPlayer player = mediaPlayer;
            if (player != null) {
                try {
                    // Set on every update so a change in mute takes effect at once; runtime errors
                    // from the player are ignored.
                    player.setVolume(volume, volume);
                } catch (RuntimeException ignored) {
                }
            }
            if (!"none".equals(reading.text)) {
                Integer soundId = (Integer) soundIds.get(reading.text);
                if (soundId != null && loadedSoundIds.contains(soundId)) {
                    // At the limit, the oldest cue stream is stopped and dropped first.
                    if (activeStreams.size() >= 3) {
                        soundPool.stop((Integer) activeStreams.removeFirst());
                    }
                    int streamId = soundPool.play(soundId, 0.17f, 0.17f,
                            1, 0, 1f);
                    // play returns 0 on failure, and such an id is not tracked.
                    if (streamId > 0) activeStreams.addLast(streamId);
                }
            }
            return;
        }
        // There is no playable sample, so focus, the player and the pool are all given up and the
        // clock is reset.
        abandonFocus();
        state.reset();
    }

    /**
     * Builds a new SessionManager on each call. It needs a non-null profile key that still belongs
     * to the current user, plus an unchanged client epoch and token.
     */
    public final boolean isConfigCurrent() {
        SessionManager auth = new SessionManager(context);
        return profileKey != null
                && AppSupport.isCurrentUser(auth, profileKey)
                && Objects.equals(deviceId, auth.getClientEpoch())
                && Objects.equals(accountId, auth.getToken());
    }

    @Override
    public final void close() {
        // Later calls do nothing.
        if (closed) {
            return;
        }
        closed = true;
        SessionRegistry.listeners.remove(sampleListener);
        AudioStateRegistry.listeners.remove(streamListener);
        // Drops every pending handler callback, including expireTask and queued focus changes.
        handler.removeCallbacksAndMessages(null);
        reset();
        releaseSoundPool();
    }

    public final void setIndoorMusic(boolean enabled) {
        if (closed || !isConfigCurrent()) {
            reset();
            return;
        }
        indoorMusic = enabled;
        // Clearing both failure marks lets the next update try focus and the theme resource again.
        focusFailed = false;
        failedResId = 0;
        // apply writes in the background; the field above is already set for the update call
        // below.
        OwnerPreferences.getScopedPreferences(context, "fpsr_settings")
                .edit()
                .putBoolean("indoor_music136", enabled)
                .apply();
        update();
    }

    public final void stopAllStreams() {
        if (soundPool != null) {
            for (Integer stream : (ArrayDeque<Integer>) activeStreams) {
                soundPool.stop(stream.intValue());
            }
        }
        activeStreams.clear();
    }

    /**
     * Streams are stopped before the pool is released, and both id collections are emptied so ids
     * from the old pool are never played on a new one.
     */
    public final void releaseSoundPool() {
        stopAllStreams();
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        loadedSoundIds.clear();
        soundIds.clear();
    }

    public final void abandonFocus() {
        releasePlayer();
        releaseSoundPool();
        // Incremented before abandoning, so the old request's listener holds an older generation.
        ++focusGeneration;
        boolean held = focusHeld;
        focusHeld = false;
        focusGranted = false;
        // The request is abandoned whenever one was made, even if it was denied.
        if (held && audioManager != null && focusRequest != null) {
            try {
                audioManager.abandonAudioFocusRequest(focusRequest);
            } catch (RuntimeException ignored) {
            }
        }
        focusRequest = null;
        focusFailed = false;
        failedResId = 0;
    }

    public final void releasePlayer() {
        // Incremented even when there is no player, so any pending prepared callback holds an
        // outdated generation.
        ++playerGeneration;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (RuntimeException ignored) {
            }
            mediaPlayer = null;
        }
        playerResId = 0;
    }

    public final void reset() {
        // Cancels expireTask and drops the sample and clock; abandonFocus then releases the
        // player, the pool and focus.
        handler.removeCallbacks(expireTask);
        pendingSample = null;
        state.reset();
        abandonFocus();
    }

    public final void onRunSample(JSONObject current, JSONObject previous, String theme,
            boolean foreground, boolean active, boolean muted, long elapsedAtMillis) {
        if (closed) {
            return;
        }
        // A null theme falls back to forest.
        this.theme = theme == null ? "forest" : theme;
        PlaybackSession sample = new PlaybackSession();
        sample.epoch = "";
        sample.source = "unavailable";
        sample.eventKey = "none";
        sample.musicEnabled = true;
        sample.focusGranted = true;
        // A null current object leaves an empty epoch and the source unavailable, which update
        // then rejects.
        sample.epoch = current != null ? current.optString("epoch", "") : "";
        sample.source = current != null ? current.optString("source", "unavailable") : "unavailable";
        sample.elapsedMs = elapsedAtMillis;
        sample.atElapsedMs = current != null ? current.optLong("atElapsedMs", -1L) : -1L;
        sample.shotSequence = current == null ? 0L : current.optLong("shotSequence", 0L);
        sample.eventSequence = current == null ? 0L : current.optLong("eventSequence", 0L);
        sample.eventKey = current != null ? current.optString("eventKey", "none") : "none";
        // The overtake count is read from previous, and only when its epoch equals the current
        // one; otherwise it is 0.
        sample.overtakeSequence = previous != null && sample.epoch.equals(previous.optString("epoch"))
                ? previous.optLong("overtakeSequence", 0L) : 0L;
        // running needs the caller in the foreground and a state of active in the current object.
        sample.running = foreground && current != null && "active".equals(current.optString("state"));
        sample.active = active;
        sample.muted = muted;
        pendingSample = sample;
        update();
        // Removed and posted again 100 ms later on every qualifying sample, so it runs only after
        // 100 ms pass with no new sample.
        handler.removeCallbacks(expireTask);
        if (sample.running && sample.active && indoorMusic) {
            handler.postDelayed(expireTask, 100L);
        }
    }
}
