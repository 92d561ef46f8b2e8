/*
 * Runs a timed indoor game on a trainer or rower for the signed-in owner, fed by readings from the
 * bound RunRecordingService. onCreate checks the owner, restores that owner's variant and score
 * from SharedPreferences, builds the scene and controls, starts text-to-speech and posts two
 * tickers on the main handler. Each advanceFrame adds time only while running, feeds the latest
 * machine reading into the WorkoutSession, and passes the resulting snapshot to the ArcadeScene
 * and the audio cues. onStop unbinds the service and pauses the game, and onDestroy clears
 * callbacks, shuts down speech and audio, and saves the state.
 */
package com.example.relay_apk.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.achievements.AppSupport;
import app.session.SessionManager;
import app.workout.RunSample;
import app.workout.TelemetrySnapshot;
import app.workout.Theme;
import app.workout.WorkoutSession;
import com.example.relay_apk.run.RunRecordingService;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The indoor exhibition: a 90-second game on a connected trainer or rower, drawn by ArcadeScene
 * from the live snapshots of a WorkoutSession. It is opened from the trainer screen for the
 * signed-in owner and never runs while a workout is being recorded.
 */
public class IndoorExhibitionActivity extends androidx.appcompat.app.l_2 {
    public static final int ZERO = 0;
    /**
     * Keys in this file are owner + "|variant" and owner + "|score", so each owner keeps a
     * separate variant and score.
     */
    static final String PREFS = "indoor_exhibition_v1";

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Both names refer to one Handler, so removeCallbacksAndMessages(null) in onDestroy also
     * clears the tickers posted in onCreate.
     */
    public final Handler handler = mainHandler;
    public final RunServiceConnection serviceConnection = new RunServiceConnection(this, 0);
    /**
     * Stays null until the connection delivers a service, and onStop sets it back to null;
     * currentSample then has no reading.
     */
    public RunRecordingService recordingService;
    public boolean serviceActive;
    public boolean bound;
    public TextToSpeech tts;
    /** The game's theme track and cue sounds; the music yields while the showcase speaks. */
    public AudioCueController audioCues;
    public ArcadeScene renderView;
    public WorkoutSession motionTracker;
    public TextView statusView;
    public Button startButton;
    public Button musicButton;
    public String machine = "cycling";
    public String owner;
    public String runSessionKey;
    public String sessionId = UUID.randomUUID().toString();
    public String gameId = UUID.randomUUID().toString();
    public String variant = "classic";
    public String lastSummary = "";
    public String lastMessage = "";
    public String statusHint = "";
    public Theme theme = Theme.FOREST;
    public boolean ready;
    public boolean running;
    public boolean started;
    public boolean gameStarted;
    public boolean showcaseRunning;
    public boolean musicOn;
    public boolean lastResultOk;
    public int requestSequence;
    /**
     * Holds the TextToSpeech built in onCreate and is set to null in onDestroy.
     */
    public Object activeRequest;
    public long elapsedMs;
    public long score;
    /**
     * -1 means no frame has been counted yet, so the first advanceFrame after startNewSession adds
     * no elapsed time.
     */
    public long lastFrameAt = -1L;
    /**
     * Moved forward by pause and by every running frame; idleMillis is measured from it.
     */
    public long lastActiveAt = SystemClock.elapsedRealtime();

    /** Chinese text on a Chinese device, English otherwise. */
    public static String localized(String chinese, String english) {
        return Locale.getDefault().getLanguage().equals("zh") ? chinese : english;
    }

    public static void toggleMusic(IndoorExhibitionActivity activity) {
        // The flip starts from the controller's own flag rather than musicOn, and musicOn then
        // mirrors the result.
        activity.audioCues.setIndoorMusic(!activity.audioCues.indoorMusic);
        activity.musicOn = activity.audioCues.indoorMusic;
        activity.refreshUi();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Any value other than "rowing", including a missing extra, is treated as cycling.
        machine = "rowing".equals(intent.getStringExtra("trainer_machine_kind")) ? "rowing" : "cycling";
        owner = intent.getStringExtra("exhibition_owner");
        if (owner == null) owner = AppSupport.currentUserKey(new SessionManager(this));
        // The owner comes from the intent or falls back to the signed-in user key; if neither
        // gives a signed-in user, the screen closes before any view is built.
        if (owner == null || !AppSupport.isCurrentUser(new SessionManager(this), owner)) {
            finish();
            return;
        }
        runSessionKey = owner;
        theme = "rowing".equals(machine) ? Theme.RIVER : Theme.FOREST;
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String savedVariant = prefs.getString(owner + "|variant", "classic");
        // A saved "rower_rpg" is kept only on a rower; on a cycling trainer the game falls back to
        // "classic".
        variant = "rower_rpg".equals(savedVariant) && "rowing".equals(machine) ? savedVariant : "classic";
        score = prefs.getLong(owner + "|score", 0L);
        LinearLayout root = RunShareHelper.buildTrainerLayout(this, localized("室内演示", "Indoor showcase"));
        renderView = new ArcadeScene(this);
        renderView.setFrame(ArcadeScene.DEFAULT_FRAME);
        // Width -1 with height 0 and weight 1 lets the scene take all the height the other rows
        // leave over.
        root.addView(renderView, new LinearLayout.LayoutParams(-1, 0, 1f));
        statusView = RunShareHelper.makeTextLine(this, 14, "");
        root.addView(statusView);
        startButton = RunShareHelper.makeButton(this, "", new IndoorExhibitionTask(this, 4));
        root.addView(startButton);
        LinearLayout row = new LinearLayout(this);
        row.addView(RunShareHelper.createButton(this, localized("森林 / 河流", "Forest / River"), new IndoorExhibitionTask(this, 1)));
        row.addView(RunShareHelper.createButton(this, localized("星河", "Galaxy"), new IndoorExhibitionTask(this, 2)));
        musicButton = RunShareHelper.createButton(this, "", new IndoorExhibitionTask(this, 3));
        row.addView(musicButton);
        root.addView(row);
        audioCues = new AudioCueController(this);
        audioCues.recordingCheck = new ActivityCondition(this, 1);
        musicOn = audioCues.indoorMusic;
        // The request number is handed to the speech init listener along with this screen.
        int request = ++requestSequence;
        tts = new TextToSpeech(this, new TtsInitListener(this, request));
        activeRequest = tts;
        // Built after machine, theme and variant are settled, because themeName reads all three.
        startNewSession();
        ready = true;
        showcaseRunning = true;
        handler.post(new IndoorExhibitionTicker(this, 0));
        handler.post(new IndoorExhibitionTicker(this, 1));
        refreshUi();
    }

    @Override
    public void onStart() {
        super.onStart();
        // bound records whether binding succeeded, so onStop unbinds only a connection that
        // exists.
        bound = bindService(new Intent(this, RunRecordingService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        if (bound) unbindService(serviceConnection);
        bound = false;
        recordingService = null;
        // Leaving the screen stops the game clock; after this pause the status line shows the
        // tap-to-continue hint.
        pause(localized("体验已暂停，点击继续", "Experience paused. Tap to continue"));
        super.onStop();
    }

    @Override
    public void onDestroy() {
        showcaseRunning = false;
        handler.removeCallbacksAndMessages(null);
        activeRequest = null;
        if (tts != null) tts.shutdown();
        if (audioCues != null) audioCues.close();
        // Runs after speech and audio are closed; with no owner, persistState writes nothing.
        persistState();
        super.onDestroy();
    }

    public boolean isActive() {
        // The owner is checked against the session on every call, so signing out makes the screen
        // inactive without any callback.
        return ready && !isFinishing() && !isDestroyed() && AppSupport.isCurrentUser(new SessionManager(this), owner);
    }

    /** Taps start or pause only while the screen belongs to the signed-in owner and no workout records. */
    public boolean isInteractive() {
        return isActive() && !RunRecordingService.isServiceRunning();
    }

    public boolean isForestActive() {
        return theme == Theme.FOREST;
    }

    public Theme selectedTheme() {
        return theme;
    }

    public void applyTheme(Theme next) {
        // Ignores the current theme and any theme the machine cannot show, so no new session is
        // started in those cases.
        if (next == theme || !prepareTheme(next)) return;
        theme = next;
        // A new look starts a new session: the WorkoutSession keeps its theme for its lifetime.
        startNewSession();
        refreshUi();
    }

    /** Rowing shows the river or the galaxy, cycling the forest or the galaxy. */
    public boolean prepareTheme(Theme candidate) {
        if (candidate == Theme.GALAXY) return true;
        return "rowing".equals(machine) ? candidate == Theme.RIVER
                : candidate == Theme.FOREST;
    }

    String themeName() {
        // The rower RPG variant always reports the galaxy look, whatever theme is selected.
        if (theme == Theme.GALAXY || "rower_rpg".equals(variant)) return "galaxy";
        return "rowing".equals(machine) ? "river" : "forest";
    }

    public long idleMillis() {
        return SystemClock.elapsedRealtime() - lastActiveAt;
    }

    public long elapsedSinceStartMs() {
        return elapsedMs;
    }

    public void startNewSession() {
        motionTracker = new WorkoutSession(sessionId, machine, themeName(), variant, 0L);
        lastFrameAt = -1L;
    }

    public void resetProgress() {
        elapsedMs = 0L;
        running = false;
        started = false;
        // A fresh id is taken before startNewSession, so the new WorkoutSession does not reuse the
        // old id.
        sessionId = UUID.randomUUID().toString();
        startNewSession();
    }

    public void pause(String message) {
        running = false;
        if (motionTracker != null) motionTracker.setEnabled(false);
        if (renderView != null) renderView.setMotionActive(false);
        statusHint = message;
        lastActiveAt = SystemClock.elapsedRealtime();
    }

    public void disableExhibition() {
        pause(localized("演示已关闭", "Showcase turned off"));
        showcaseRunning = false;
        refreshUi();
    }

    public void showStatus(String message) {
        statusHint = message;
        pause(message);
    }

    public void onServiceBound() {
        serviceActive = recordingService != null;
    }

    public void onContentScrolled() {
        if (renderView != null) renderView.invalidate();
    }

    /** Moves the game on by the time since the last frame and draws the session's snapshot. */
    public void advanceFrame() {
        long now = SystemClock.elapsedRealtime();
        // For example, running with lastFrameAt 1000 and now 1016 adds 16 ms; while paused,
        // lastFrameAt still moves on, so the paused span is never counted after resuming.
        if (running && lastFrameAt >= 0L) elapsedMs += now - lastFrameAt;
        lastFrameAt = now;
        // The clock is updated before this check, so frames without a tracker or scene still keep
        // timing consistent.
        if (motionTracker == null || renderView == null) return;
        if (running) lastActiveAt = now;
        // The third argument tells the session whether the player is moving; paused frames still
        // produce a snapshot to draw.
        TelemetrySnapshot snapshot = motionTracker.update(currentSample(), now, running);
        JSONObject experience = new JSONObject(snapshot.indoorExperience);
        renderView.update(experience, machine, theme);
        // The STARTED check tells the audio controller whether the screen is in the foreground.
        audioCues.onRunSample(experience.optJSONObject("arcade"), experience.optJSONObject("rivalry"), experience.optString("theme", null),
                getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED), running, false, now);
        // A long session ends the game by pausing it; elapsedMs is left as it is until
        // resetProgress clears it.
        if (snapshot.longSession && running) {
            gameStarted = false;
            pause(localized("本局结束", "Game over"));
            lastSummary = localized("本局时长 90 秒", "90-second game finished");
        }
    }

    /** The machine's latest reading from the bound recording service; without one the scene waits for data. */
    RunSample currentSample() {
        JSONObject status = new JSONObject();
        try {
            // An unreadable status leaves the empty object, so every field below takes its
            // default: live false, times -1, measures NaN, counts null.
            if (recordingService != null) status = new JSONObject(recordingService.getMachineStatusJson(owner, machine));
        } catch (org.json.JSONException ignored) {
            // No reading.
        }
        RunSample sample = new RunSample();
        sample.status = "unavailable";
        sample.source = "rowing".equals(machine) ? "rower_ftms" : "trainer_ftms";
        sample.deviceAddress = machine;
        sample.live = status.optBoolean("live");
        sample.observedAtMs = status.optLong("sampleObservedAtElapsedMs", -1L);
        sample.elapsedMs = status.optLong("powerObservedAtElapsedMs", -1L);
        sample.createdMs = -1L;
        sample.power = status.optDouble("powerWatts", Double.NaN);
        // Rowers report stroke rate and trainers report pedal cadence, both stored in the same
        // field.
        sample.cadence = status.optDouble("rowing".equals(machine) ? "strokeRateSpm" : "cadenceRpm", Double.NaN);
        sample.heartRate = status.optDouble("heartRate", Double.NaN);
        // isNull is also true for a missing key, so an absent heart rate or stroke count gives
        // null rather than 0.
        sample.avgCount = status.isNull("heartRate") ? null : status.optInt("heartRate");
        sample.maxCount = status.isNull("strokeCount") ? null : status.optInt("strokeCount");
        sample.speedKmh = status.optDouble("speedKmh", Double.NaN);
        // Metres become kilometres, for example 2500 gives 2.5; a missing distance stays NaN.
        sample.distanceKm = status.optDouble("totalDistanceM", Double.NaN) / 1000.0;
        sample.pace = status.optDouble("paceSecondsPer500m", Double.NaN);
        return sample;
    }

    public void refreshUi() {
        if (statusView == null) return;
        // Running takes precedence over started, so a game that has begun and is not running shows
        // as paused.
        String state = running ? localized("进行中", "Running") : started ? localized("已暂停", "Paused") : localized("点击开始", "Tap to start");
        // Any non-empty hint set by pause or showStatus replaces the state word.
        statusView.setText(statusHint.isEmpty() ? state : statusHint);
        startButton.setText(running ? localized("暂停", "Pause") : localized("开始", "Start"));
        musicButton.setText(musicOn ? localized("音乐：开", "Music: on") : localized("音乐：关", "Music: off"));
        if (renderView != null) renderView.setMotionActive(running);
    }

    public void updateUi() {
        refreshUi();
    }

    public void updateViews() {
        refreshUi();
    }

    public void persistState() {
        // With no owner there is no key to write under.
        if (owner == null) return;
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(owner + "|variant", variant)
                .putLong(owner + "|score", score)
                .apply();
    }
}
