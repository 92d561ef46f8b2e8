/*
 * Runs the local route library for one owner and one sport. It lets the user import route files,
 * export a route as GPX through the system document picker, and open other route screens. The
 * screen's scope is the owner, the sport and the session token. It is fixed at creation, restored
 * across recreation, and checked by isScopeValid before any load, import or export result is used.
 * A change in the session or sport-mode preferences reaches invalidateScope through two listeners.
 * Background work runs on one thread and carries the generation counter so stale results can be
 * told apart.
 */
package com.example.relay_apk.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.achievements.AppSupport;
import app.ble.ViewUpdateTask;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.journey.TextJoiner;
import app.route.RouteStore;
import app.route.RouteSummary;
import app.route.SportType;
import app.session.SessionManager;
import app.task.ActionRunnable;
import app.workout.CoachHelpers;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RouteLibraryActivity extends androidx.appcompat.app.l_2 {
    public static final int INITIAL_STATE = 0;

    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * One listener watches the session preferences and the other the sport-mode preferences; both
     * are unregistered in onDestroy.
     */
    public final RouteLibraryPrefsListener sessionListener = new RouteLibraryPrefsListener(this, 0);
    public final RouteLibraryPrefsListener sportListener = new RouteLibraryPrefsListener(this, 1);

    public String owner;
    public String scopeToken;
    /**
     * Volatile because invalidateScope can set it from a thread other than the one that reads it.
     */
    public volatile boolean scopeInvalidated;
    public LinearLayout contentLayout;
    public Button batchDeleteButton;
    public TextView statusView;
    public SharedPreferences sessionPrefs;
    public SharedPreferences sportPrefs;
    // Bumped whenever results of running background work must be discarded.
    public long generation;
    public boolean pendingImport;
    public boolean importing;
    public boolean startImportOnResume;
    /**
     * A LinkedHashSet keeps the checked route ids unique and in the order they were checked.
     */
    public final LinkedHashSet<String> selectedIds = new LinkedHashSet<>();
    public String exportId;
    public String sport;
    public boolean reloadBlocked;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // A fresh start takes the scope from the intent and falls back to the current user; a
        // recreated screen trusts only the saved state.
        owner = bundle == null ? getIntent().getStringExtra("owner") : bundle.getString("owner");
        if (bundle == null && owner == null) {
            owner = AppSupport.currentUserKey(new SessionManager(this));
        }
        sport = bundle == null ? SportType.normalizeSport(getIntent().getStringExtra("sport")) : bundle.getString("sport");
        if (bundle == null && sport == null) sport = SportType.normalizeSport(CoachHelpers.getCurrentSportMode(this));
        // The token saved here is what isScopeValid later compares with the live session.
        scopeToken = bundle == null ? new SessionManager(this).getToken() : bundle.getString("scope_token");
        scopeInvalidated = bundle != null && bundle.getBoolean("scope_invalidated", false);
        sessionPrefs = getSharedPreferences("fpsr_session", MODE_PRIVATE);
        sportPrefs = getSharedPreferences("aisportagent_sport_mode_v1", MODE_PRIVATE);
        sessionPrefs.registerOnSharedPreferenceChangeListener(sessionListener);
        sportPrefs.registerOnSharedPreferenceChangeListener(sportListener);
        // These import and export flags come only from saved state, because a recreated screen may
        // still be waiting for a picker result.
        pendingImport = bundle != null && bundle.getBoolean("pending_import", false);
        exportId = bundle == null ? null : bundle.getString("export_id");
        startImportOnResume = bundle == null
            ? getIntent().getBooleanExtra("start_import", false)
            : bundle.getBoolean("start_import_on_resume", false);

        LinearLayout content = RunShareHelper.buildTrainerLayout(this,
            LanguageStrings.localize(LanguageText.app, "我的本机路线 · ")
                + (sport == null ? LanguageStrings.localize(LanguageText.app, "待选运动") : SportType.sportLabel(sport)));
        content.addView(RunShareHelper.makeTextLine(this, 14,
            LanguageStrings.localize(LanguageText.app,
                "导入或在地图上绘制路线，在本机查看、编辑副本、重命名和导出。"
                    + "上传云端需单独选择；照片在“我的路书”管理。")));
        LinearLayout importButtons = new LinearLayout(this);
        Button importButton = RunShareHelper.makeButton(this,
            LanguageStrings.localize(LanguageText.app, "导入路线文件"),
            new RouteLibraryTask(this, 7));
        // Both import buttons get equal weight, so they share the row evenly.
        TextJoiner.addWeighted(0, -2, 1.0F, importButtons, importButton);
        Button drawButton = RunShareHelper.makeButton(this,
            LanguageStrings.localize(LanguageText.app, "地图绘制路线"),
            new RouteLibraryTask(this, 8));
        TextJoiner.addWeighted(0, -2, 1.0F, importButtons, drawButton);
        content.addView(importButtons);
        Button cloudButton = RunShareHelper.makeButton(this,
            LanguageStrings.localize(LanguageText.app, "我的云端路线"),
            new RouteLibraryTask(this, 9));
        content.addView(cloudButton);
        content.addView(RunShareHelper.makeButton(this,
            LanguageStrings.localize(LanguageText.app, "离线地图包"),
            new RouteLibraryTask(this, 10)));
        batchDeleteButton = RunShareHelper.makeButton(this,
            LanguageStrings.localize(LanguageText.app, "删除勾选路线"),
            new RouteLibraryTask(this, 11));
        batchDeleteButton.setTag("route_library_batch_delete");
        content.addView(batchDeleteButton);
        // Batch delete starts disabled, because nothing is checked yet.
        batchDeleteButton.setEnabled(false);
        statusView = RunShareHelper.makeTextLine(this, 14, "");
        content.addView(statusView);

        contentLayout = RunShareHelper.addScrollSection(this, content);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // No reload while an import is running or reloads are blocked, and not before the layout
        // exists.
        if (contentLayout != null && !importing && !reloadBlocked) loadRoutes();
        if (startImportOnResume) {
            // The flag is cleared before startImport, so the picker opens at most once, even if
            // the scope check inside fails.
            startImportOnResume = false;
            startImport();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        outState.putString("scope_token", scopeToken);
        outState.putBoolean("scope_invalidated", scopeInvalidated);
        outState.putString("owner", owner);
        outState.putString("sport", sport);
        // importing and reloadBlocked are not saved, so both start as false after recreation.
        outState.putBoolean("pending_import", pendingImport);
        outState.putString("export_id", exportId);
        outState.putBoolean("start_import_on_resume", startImportOnResume);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onDestroy() {
        sessionPrefs.unregisterOnSharedPreferenceChangeListener(sessionListener);
        sportPrefs.unregisterOnSharedPreferenceChangeListener(sportListener);
        generation += 1L;
        // shutdownNow also interrupts the task that is running, and the generation bump above
        // marks its result as stale.
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both flags are read before they are cleared, so each picker result is used at most once,
        // even when it is cancelled or the scope has changed.
        String pendingExport = exportId;
        boolean pendingLibraryImport = pendingImport;
        // 1808 is the request code startImport uses, and 1809 is the one exportRoute uses.
        if (requestCode == 1808) pendingImport = false;
        if (requestCode == 1809) exportId = null;
        // A cancelled picker, an empty result or a changed account or sport ends here; the flags
        // above are already cleared.
        if (resultCode != RESULT_OK || data == null || data.getData() == null || !isScopeValid()) return;
        Uri uri = data.getData();
        if (requestCode == 1808 && pendingLibraryImport) {
            // importing stays set while the file is checked, which keeps onResume from reloading
            // the list over it.
            importing = true;
            statusView.setText(LanguageStrings.localize(LanguageText.app, "正在检查并导入路线文件…"));
            generation += 1L;
            worker.execute(new ActivityAction3(this, 14, uri));
        } else if (requestCode == 1809 && pendingExport != null) {
            statusView.setText(LanguageStrings.localize(LanguageText.app, "正在导出路线文件…"));
            generation += 1L;
            worker.execute(new ActionRunnable(this, pendingExport, uri, 15));
        }
    }

    public final void exportRoute(RouteSummary route) {
        // The id is kept until the picker returns; onActivityResult hands it to the export task.
        exportId = route.id;
        // Strip characters that are not allowed in file names.
        String fileName = route.name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("application/gpx+xml")
            .putExtra(Intent.EXTRA_TITLE, fileName + ".gpx"), 1809);
    }

    public final void startImport() {
        if (!isScopeValid()) return;
        reloadBlocked = false;
        pendingImport = true;
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*"), 1808);
    }

    public final void loadRoutes() {
        // With no valid scope the list is emptied, and the message depends on whether an owner was
        // ever chosen.
        if (!isScopeValid()) {
            contentLayout.removeAllViews();
            statusView.setText(LanguageStrings.localize(LanguageText.app,
                owner == null
                    ? "请返回路线页，选择游客或登录后管理 路线文件"
                    : "账号或运动已切换，请重新打开路线库"));
            return;
        }
        // The new generation goes to the task, so any load already running becomes stale.
        long loadGeneration = ++generation;
        statusView.setText(LanguageStrings.localize(LanguageText.app, "正在读取本地路线…"));
        worker.execute(new ViewUpdateTask(this, loadGeneration, 15));
    }

    public final void invalidateScope() {
        scopeInvalidated = true;
        // Advancing the generation, clearing the pending picker flags and clearing the selection
        // keeps later results from touching a route list that no longer belongs to this scope.
        generation += 1L;
        pendingImport = false;
        exportId = null;
        selectedIds.clear();
        // runOnUiThread runs the UI follow-up at once on the UI thread and posts it when called
        // from any other thread.
        runOnUiThread(new RouteLibraryTask(this, 1));
    }

    public final boolean isScopeValid() {
        // Valid only when the screen is live, the token is unchanged, the owner is still the
        // current user, and the sport is set and equal to the current sport mode after
        // normalisation; a null sport always fails.
        return !scopeInvalidated && !isFinishing() && !isDestroyed()
            && Objects.equals(scopeToken, new SessionManager(this).getToken())
            && AppSupport.isCurrentUser(new SessionManager(this), owner)
            && sport != null
            && Objects.equals(sport, SportType.normalizeSport(CoachHelpers.getCurrentSportMode(this)));
    }

    public final RouteStore routeStore() throws java.io.IOException {
        // The store is scoped by owner and sport, the same pair that isScopeValid checks.
        return RouteStore.create(this, owner, sport);
    }

    public final Intent intentFor(Class<?> activity) {
        // Child screens receive the same owner and sport, so they work in this library's scope.
        return new Intent(this, activity).putExtra("owner", owner).putExtra("sport", sport);
    }

    public final void postError(Exception exception) {
        // Sends the error report to the UI thread, so worker tasks can call it directly.
        runOnUiThread(new ActivityAction3(this, 15, exception));
    }
}
