/*
 * Lists and imports offline map packages for the account that opened the screen. onCreate records
 * that account's key and builds the screen. Loading local maps and importing a picked file both
 * check the account first, bump loadGeneration and queue work on a single-thread executor, so jobs
 * run one at a time in the order they were submitted. onDestroy bumps the generation again and
 * shuts the executor down.
 */
package com.example.relay_apk.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.achievements.AppSupport;
import app.ble.ViewUpdateTask;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.session.SessionManager;

public final class OfflineMapsActivity
extends androidx.appcompat.app.l_2 {
    public static final int DEFAULT_INDEX;
    public static final int NO_FLAGS = 0;
    /**
     * Captured in onCreate; every later account check compares the session against this key.
     */
    public String accountKey;
    public TextView statusView;
    public LinearLayout mapListContainer;
    /**
     * Bumped before each load, before each import and on destroy. ViewUpdateTask receives the
     * value current at submission, so each load carries its own number.
     */
    public long loadGeneration;
    /**
     * One worker thread, so a load and an import never overlap and run in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    static {
        DEFAULT_INDEX = 0;
    }

    /**
     * False once the activity is finishing or destroyed, or when AppSupport.isCurrentUser rejects
     * accountKey for a freshly built SessionManager.
     */
    public final boolean isAccountActive() {
        return !this.isFinishing() && !this.isDestroyed() && AppSupport.isCurrentUser(new SessionManager(this), this.accountKey);
    }

    public final void loadLocalMaps() {
        // A failed account check only sets a status message; any maps already listed stay as they
        // are.
        if (!this.isAccountActive()) {
            this.statusView.setText(LanguageStrings.localize(LanguageText.APP, "\u8d26\u53f7\u5df2\u5207\u6362\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00"));
            return;
        }
        ++this.loadGeneration;
        this.statusView.setText(LanguageStrings.localize(LanguageText.APP, "\u6b63\u5728\u8bfb\u53d6\u672c\u5730\u5730\u56fe\u2026"));
        this.executor.execute(new ViewUpdateTask(this, this.loadGeneration, 9));
    }

    /**
     * Drops the handler silently when the account check fails; otherwise wraps it in
     * ActivityAction3 and queues it behind any pending load.
     */
    public final void executeTask(IoHandler task) {
        if (!this.isAccountActive()) {
            return;
        }
        ActivityAction3 dispatcher = new ActivityAction3(this, 9, task);
        this.executor.execute(dispatcher);
    }

    @Override
    public final void onActivityResult(int n, int n2, Intent intent) {
        super.onActivityResult(n, n2, intent);
        // Acts only on request code 1809 with RESULT_OK (-1), a returned Uri and an unchanged
        // account; anything else is ignored after the superclass call.
        if (n == 1809 && n2 == -1 && intent != null && intent.getData() != null && this.isAccountActive()) {
            Uri data = intent.getData();
            this.statusView.setText(LanguageStrings.localize(LanguageText.APP, "\u6b63\u5728\u68c0\u67e5\u5e76\u5bfc\u5165\u5730\u56fe\u5305\u2026"));
            // Bumped before the import is queued, so it no longer equals the number an earlier
            // load task was given.
            ++this.loadGeneration;
            this.executeTask(new app.dispatch.ActionDispatcher(this, 6, data));
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.accountKey = AppSupport.currentUserKey(new SessionManager(this));
        LinearLayout layout = RunShareHelper.buildTrainerLayout(this, LanguageStrings.localize(LanguageText.APP, "\u79bb\u7ebf\u5730\u56fe\u5305"));
        layout.addView(RunShareHelper.makeTextLine(this, 14, LanguageStrings.localize(LanguageText.APP, "\u5bfc\u5165\u4f60\u6709\u4f7f\u7528\u6743\u7684\u6805\u683c MBTiles\uff08PNG/JPG/WebP\uff0cTMS\uff09\u3002\u5730\u56fe\u6765\u6e90\u7f72\u540d\u4fdd\u7559\u663e\u793a\u3002\u5355\u5305\u6700\u591a 256 MB\uff0c\u672c\u673a\u6700\u591a 4 \u5305\u3002")));
        layout.addView(RunShareHelper.makeButton(this, LanguageStrings.localize(LanguageText.APP, "\u4ece\u672c\u673a\u5bfc\u5165 MBTiles"), new OfflineMapsRunnable(this, 0)));
        layout.addView(RunShareHelper.makeButton(this, LanguageStrings.localize(LanguageText.APP, "\u4e0d\u4f7f\u7528\u79bb\u7ebf\u5e95\u56fe"), new OfflineMapsRunnable(this, 1)));
        // statusView must exist before the loadLocalMaps call below, which writes to it on both of
        // its paths.
        this.statusView = RunShareHelper.makeTextLine(this, 14, "");
        layout.addView(this.statusView);
        this.mapListContainer = RunShareHelper.addScrollSection(this, layout);
        this.loadLocalMaps();
    }

    @Override
    public final void onDestroy() {
        // Bumped so running or queued tasks hold an outdated generation; shutdownNow then tries to
        // interrupt the worker and drops tasks not yet started.
        ++this.loadGeneration;
        this.executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The null check skips this when the list section was never built. Otherwise an account
        // switch clears the listed maps and shows the same status text loadLocalMaps uses when it
        // refuses to run.
        if (this.mapListContainer != null && !this.isAccountActive()) {
            this.mapListContainer.removeAllViews();
            this.statusView.setText(LanguageStrings.localize(LanguageText.APP, "\u8d26\u53f7\u5df2\u5207\u6362\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00"));
        }
    }
}
