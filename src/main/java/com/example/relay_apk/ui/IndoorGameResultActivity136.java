/*
 * Shows a finished indoor game's report, which arrives as JSON in the intent extra, as a poster
 * with a save button and a play-again button. onCreate parses the report and closes the screen if
 * parsing fails or another account owns it. It then registers a PNG document picker and builds the
 * views. A listener on the "fpsr_session" preferences lives from the end of onCreate until
 * onDestroy. isActive and loadReport check the lifecycle flags and the owner again on each call.
 */
package com.example.relay_apk.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.achievements.AppSupport;
import app.session.SessionManager;
import app.workout.VirtualRunReport;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Result of one indoor game: the saved report as a poster, which can be saved as an image where
 * the user chooses, or the game played again. It belongs to the report's owner and closes when the
 * signed-in account changes.
 */
public class IndoorGameResultActivity136 extends androidx.appcompat.app.l_2 {
    public static final int NO_ACTION = 0;
    static final String EXTRA_REPORT = "indoor_game_report";

    /** Told when a game result has been saved and shown. */
    public interface SaveListener {
        void onSaved(VirtualRunReport result);
    }

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public VirtualRunReport gameResult;
    public long startTime;
    public long saveToken;
    public boolean saving;
    public boolean resumed;
    public boolean active;
    public Uri pendingUri;
    public SaveListener listener;
    public GameResultPosterView resultCard;
    public TextView statusText;
    public Button shareButton;
    public Button retryButton;
    public ActivityResultLauncher<String> posterTarget;
    public final PrefsChangeListener accountListener = new PrefsChangeListener(3, this);

    public static Intent createIntent(Context context, VirtualRunReport report) {
        return new Intent(context, IndoorGameResultActivity136.class)
                .putExtra(EXTRA_REPORT, report.toJson().toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A missing or malformed extra, or any exception from the report constructor, leaves
            // gameResult null, so the check below closes the screen before any view or listener is
            // set up.
            gameResult = new VirtualRunReport(new JSONObject(getIntent().getStringExtra(EXTRA_REPORT)));
        } catch (Exception e) {
            gameResult = null;
        }
        if (gameResult == null || !isOwnerValid()) {
            finish();
            return;
        }
        startTime = gameResult.startedAtMs;
        // Registered during onCreate because activity result launchers must be registered before
        // the activity is started. The Uri of the chosen document goes to MultiCallbackHandler
        // kind 4.
        posterTarget = registerForActivityResult(new ActivityResultContracts.CreateDocument("image/png"),
                uri -> new MultiCallbackHandler(4, this).onResult(uri));
        LinearLayout root = RunShareHelper.buildTrainerLayout(this, pick("室内游戏成绩", "Indoor game result"));
        LinearLayout content = RunShareHelper.addScrollSection(this, root);
        resultCard = new GameResultPosterView(this);
        resultCard.setResult(gameResult);
        content.addView(resultCard, new LinearLayout.LayoutParams(-1, -2));
        statusText = RunShareHelper.makeTextLine(this, 14,
                pick("游戏成绩与真实运动数据分开显示。", "Simulated rewards and recorded exercise are shown separately."));
        content.addView(statusText);
        shareButton = RunShareHelper.makeButton(this, pick("保存成绩海报", "Save result poster"), null);
        shareButton.setOnClickListener(new ActivityClickListener(this, 1));
        content.addView(shareButton);
        retryButton = RunShareHelper.makeButton(this, pick("再玩一局", "Play again"), null);
        retryButton.setOnClickListener(new ActivityClickListener(this, 2));
        content.addView(retryButton);
        // Registered only after the owner check has passed. onDestroy unregisters this same
        // instance, which is why it is kept in a final field.
        getSharedPreferences("fpsr_session", 0).registerOnSharedPreferenceChangeListener(accountListener);
        active = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        active = false;
        // After this increment, any saveToken value read before destruction no longer equals the
        // current one.
        saveToken++;
        getSharedPreferences("fpsr_session", 0).unregisterOnSharedPreferenceChangeListener(accountListener);
        // shutdownNow interrupts a running task and drops queued ones, so no new poster work
        // starts after destruction.
        executor.shutdownNow();
        super.onDestroy();
    }

    /** The report belongs to the account that is signed in now. */
    public boolean isOwnerValid() {
        return gameResult != null && AppSupport.isCurrentUser(new SessionManager(this), gameResult.owner);
    }

    public boolean isActive() {
        // The owner is checked again on every call, so signing in to another account makes the
        // screen inactive even while it stays open.
        return active && !isFinishing() && !isDestroyed() && isOwnerValid();
    }

    /** Runs a report step while the screen is active and shows the owner's report. */
    public void loadReport(ReportRunnable step) {
        if (isActive()) step.run();
    }

    public String pick(String chinese, String english) {
        // Chooses the text by RunShareHelper.isChinese for this context. For example, pick("再玩一局",
        // "Play again") gives the English text when the check is false.
        return RunShareHelper.isChinese(this) ? chinese : english;
    }

    public void showSaveFailed() {
        saving = false;
        if (statusText != null) statusText.setText(pick("成绩保存失败，请重试。", "The result could not be saved. Try again."));
        // Saving can be retried only when a report exists, while play again is always re-enabled.
        if (shareButton != null) shareButton.setEnabled(gameResult != null);
        if (retryButton != null) retryButton.setEnabled(true);
    }

    /** The poster at three times its design size, as saved to a file. */
    Bitmap renderPoster() {
        // At ARGB_8888, 1080 × 2064 = 2,229,120 pixels × 4 bytes comes to 8,916,480 bytes, about
        // 8.5 MB per render.
        Bitmap bitmap = Bitmap.createBitmap(1080, 2064, Bitmap.Config.ARGB_8888);
        resultCard.draw(new android.graphics.Canvas(bitmap), 1080, 2064, gameResult);
        return bitmap;
    }

    void showStatus(String message) {
        if (statusText != null) statusText.setText(message);
        statusText.setVisibility(View.VISIBLE);
    }
}
