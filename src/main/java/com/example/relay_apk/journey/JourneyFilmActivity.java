/*
 * Previews one to four photos of a journey session as a 9:16 film, then renders and shares it.
 * onCreate checks the intent extras and the signed-in account, builds the views, listens to the
 * session preferences and starts the photo load on the single-thread executor with a fresh
 * sessionToken. Work is tagged with that token, and onDestroy bumps it and shuts the executor
 * down, so a late reply finds a newer token. onResume closes the screen once a different account
 * is signed in.
 */
package com.example.relay_apk.journey;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.achievements.AppSupport;
import app.ble.ViewUpdateTask;
import app.dispatch.ActionDispatcher;
import app.intercom.PrefChangeListener;
import app.journey.ActionClickListener;
import app.journey.FilmClickListener;
import app.journey.JourneyCache;
import app.journey.SeekBarListener;
import app.session.SessionManager;
import app.video.VideoRecord;

import com.example.relay_apk.sharevideo.ShareVideoPreviewView;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Photo film of one journey session: 1 to 4 real photos of the same session are previewed as a
 * 9:16 film without location, rendered to an MP4 in the journey cache and shared from there.
 * Started from the journey screen with the owner namespace and the chosen media keys.
 */
public final class JourneyFilmActivity extends AppCompatActivity {
    public static final int DEFAULT_FLAG = 0;
    /** Frames per second of the rendered film. */
    public static final int FRAME_LIMIT = 30;

    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so loads and renders run one at a time in submission order; onDestroy's
     * shutdownNow interrupts whatever is still running.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Registered on "fpsr_session" in onCreate and unregistered in onDestroy.
     */
    public final PrefChangeListener prefsListener = new PrefChangeListener(2, this);
    public SharedPreferences prefs;
    public Context appContext;

    /** Owner namespace the media and the cached film belong to. */
    public String cacheKey;
    public ArrayList<String> photoPaths = new ArrayList<>();
    public long journeyStart;
    public long capturedAt;

    /** Bumped by every load, render and teardown; replies carrying an older value are dropped. */
    public long sessionToken;
    public VideoRecord record;
    /**
     * Default length; buildViews copies it into the preview and into the duration button's label.
     */
    public int durationSeconds = 8;
    public File videoFile;
    /**
     * active is set only after onCreate's checks pass and is cleared first in onDestroy; resumed
     * and started follow the lifecycle callbacks.
     */
    public boolean active, resumed, started, rendering, canSave, regeneratePending;

    public ShareVideoPreviewView previewView;
    public SeekBar seekBar;
    public Button playButton, durationButton, saveButton, shareButton;
    public TextView statusView, progressLabel;
    public androidx.appcompat.app.i dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        cacheKey = getIntent().getStringExtra("owner_namespace");
        ArrayList<String> keys = getIntent().getStringArrayListExtra("media_keys");
        // For example, five media keys, no owner namespace or another signed-in user all end the
        // screen here, before any view or preference is set up.
        if (cacheKey == null || keys == null || keys.isEmpty() || keys.size() > 4 || !isAccountValid()) {
            finish();
            return;
        }
        // Uses the intent's list itself in place of the empty default.
        photoPaths = keys;
        active = true;
        canSave = true;
        buildViews();
        prefs = getSharedPreferences("fpsr_session", MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        statusView.setText("正在读取照片…");
        // Pre-increment, so the first load carries token 1; once onDestroy raises the token to 2,
        // that load's reply no longer matches.
        executor.execute(new ViewUpdateTask(this, ++sessionToken, 4));
    }

    private void buildViews() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        column.setPadding(pad, pad, pad, pad);
        column.setBackgroundColor(0xFF0F141D);

        Button back = button("返回");
        back.setOnClickListener(new FilmClickListener(this, 0));
        column.addView(back, new LinearLayout.LayoutParams(-2, -2));

        previewView = new ShareVideoPreviewView(this, null);
        // 540×960 is 9:16, and the 270×480 dp box below keeps that ratio at half the size.
        previewView.frameWidth = 540;
        previewView.frameHeight = 960;
        previewView.durationSeconds = durationSeconds;
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(dp(270), dp(480));
        previewParams.gravity = Gravity.CENTER_HORIZONTAL;
        previewParams.topMargin = dp(8);
        column.addView(previewView, previewParams);

        seekBar = new SeekBar(this);
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(new SeekBarListener(0, this));
        column.addView(seekBar, new LinearLayout.LayoutParams(-1, -2));
        // The preview reports its play position through this dispatcher, which is handed the seek
        // bar.
        previewView.setPositionListener(new ActionDispatcher(this, 3, seekBar));

        playButton = button("播放预览");
        playButton.setOnClickListener(new FilmClickListener(this, 1));
        column.addView(playButton, new LinearLayout.LayoutParams(-1, -2));
        durationButton = button("时长：" + durationSeconds + "秒 · 点击切换");
        durationButton.setOnClickListener(new ActionClickListener(this, 0, durationButton));
        column.addView(durationButton, new LinearLayout.LayoutParams(-1, -2));
        saveButton = button("生成影片");
        saveButton.setEnabled(false);
        saveButton.setOnClickListener(new FilmClickListener(this, 2));
        column.addView(saveButton, new LinearLayout.LayoutParams(-1, -2));
        shareButton = button("分享影片");
        shareButton.setEnabled(false);
        shareButton.setOnClickListener(new FilmClickListener(this, 3));
        column.addView(shareButton, new LinearLayout.LayoutParams(-1, -2));

        progressLabel = text();
        column.addView(progressLabel);
        statusView = text();
        column.addView(statusView);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        setContentView(scroll);
    }

    private Button button(String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        return button;
    }

    private TextView text() {
        TextView view = new TextView(this);
        view.setTextColor(Color.WHITE);
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the text is 14sp and follows the user's font
        // scale.
        view.setTextSize(2, 14f);
        view.setPadding(0, dp(6), 0, 0);
        return view;
    }

    public final int dp(float value) {
        // Rounds to whole pixels: at density 2.75, dp(16) is 44.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Re-checked on every resume, because the signed-in account can change while the screen is
        // in the background.
        if (!shouldStayOpen()) finish();
    }

    @Override
    protected void onPause() {
        resumed = false;
        // Null while onCreate returns early, since the view is created only after its checks pass.
        if (previewView != null) previewView.stopPlayback();
        super.onPause();
    }

    @Override
    protected void onStop() {
        started = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        active = false;
        // Bumped before the shutdown, so a task that is still running sees a newer token when it
        // reports back.
        sessionToken++;
        executor.shutdownNow();
        // prefs is null when onCreate finished before registering the listener.
        if (prefs != null) prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        if (dialog != null) dialog.dismiss();
        if (previewView != null) previewView.releasePlayer();
        super.onDestroy();
    }

    public final boolean isAlive() {
        // Turns false as soon as finish() has been called, before onDestroy runs.
        return !isFinishing() && !isDestroyed();
    }

    public final boolean isActive() {
        return active && isAlive();
    }

    /** The owner the film was opened for is still the signed-in one. */
    public final boolean isAccountValid() {
        // A new SessionManager on each call, so the comparison uses the session as it stands now.
        return cacheKey != null && Objects.equals(cacheKey, AppSupport.currentUserKey(new SessionManager(appContext)));
    }

    public final boolean shouldStayOpen() {
        return isAccountValid();
    }

    /** Gives a rendered film back to the journey cache, which deletes it. */
    public final void deleteFile(File file) {
        new JourneyCache(appContext).releaseFile(file, cacheKey);
    }
}
