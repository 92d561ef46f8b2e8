/*
 * Runs one step of the result screen against state held by the activity. Mode 0 takes the pending
 * URI and renders the poster on the calling thread. It writes the PNG on the executor and posts
 * the outcome back through mainHandler. Mode 1 opens the file picker unless a save is running, and
 * any other mode restarts play and closes this screen.
 */
package com.example.relay_apk.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.OutputStream;

/**
 * The steps of the game result screen. Mode 0 writes the poster into the file the user picked
 * (pendingUri), 1 asks where to save it, 3 starts a new game on the same machine.
 */
public final class ReportRunnable implements Runnable {
    public final IndoorGameResultActivity136 activity;
    public final int mode;

    public ReportRunnable(IndoorGameResultActivity136 activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void run() {
        IndoorGameResultActivity136 a = activity;
        switch (mode) {
            case 0: {
                Uri target = a.pendingUri;
                // The URI is cleared before the null check, so each picked file is used at most
                // once.
                a.pendingUri = null;
                if (target == null) return;
                a.saving = true;
                // Each save gets a new token. If saves 1 and 2 overlap, the answer for save 1
                // finds saveToken at 2 and is dropped.
                long token = ++a.saveToken;
                Bitmap poster = a.renderPoster();
                a.executor.execute(() -> {
                    boolean ok;
                    // "wt" opens the file for writing with truncation, so a longer old file leaves
                    // no tail. A null stream or any exception while opening, compressing or
                    // closing counts as a failure.
                    try (OutputStream out = a.getContentResolver().openOutputStream(target, "wt")) {
                        ok = out != null && poster.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } catch (Exception e) {
                        ok = false;
                    }
                    boolean saved = ok;
                    a.mainHandler.post(() -> {
                        // A stale or late answer leaves saving and the status alone; only the
                        // latest save on an active screen reports.
                        if (token != a.saveToken || !a.isActive()) return;
                        a.saving = false;
                        if (saved) a.showStatus(a.pick("成绩海报已保存。", "Result poster saved."));
                        else a.showSaveFailed();
                    });
                });
                return;
            }
            case 1:
                // The file name comes from startTime. Nothing starts while a save runs, which
                // stops a second picker from opening.
                if (!a.saving) a.posterTarget.launch("indoor-game-" + a.startTime + ".png");
                return;
            default:
                a.startActivity(new Intent(a, IndoorExhibitionActivity.class)
                        .putExtra("trainer_machine_kind", a.gameResult.machine));
                a.finish();
        }
    }
}
