/*
 * Shows the signed-in account's cloud routes and drives uploads, paging and per-route actions
 * through a CloudRouteClient. onCreate builds the screen and the client; if the client cannot be
 * built, only a login entry is shown and the other controls stay null. Network work goes through
 * runNetworkTask on a single worker thread, with busy and generation guarding against overlapping
 * calls and stale results. updateButtons recomputes every control from busy, loaded, session
 * validity and the pending selection. A pending upload selection, either a local route or a picked
 * document, is tied to the account owner key and a token hash, survives recreation, and is dropped
 * when either stops matching.
 */
package com.example.relay_apk.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.ble.ResultTask;
import app.journey.TextJoiner;
import app.route.SportType;
import app.session.CloudRoute;
import app.session.CloudRouteClient;
import app.session.SessionChangeWatcher;
import app.session.SessionManager;
import app.workout.CoachHelpers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import tasks.PostedTask;

public final class CloudRouteLibraryActivity extends androidx.appcompat.app.l_2 {
    public static final int defaultIndex = 0;
    private static final String STATE_KIND = "selection_kind";
    private static final String STATE_TOKEN_HASH = "selection_token_hash";
    private static final String STATE_ROUTE_SPORT = "route_sport";
    /**
     * One worker thread, so background calls run one after another in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final ArrayList<CloudRoute> routes = new ArrayList<>();
    public final ArrayList<Button> actionButtons = new ArrayList<>();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Runnable reloadTask = new PostedTask(18, this);
    public String sport;
    public CloudRouteClient cloudRouteClient;
    /**
     * Volatile so a write on one thread is seen on others; runNetworkTask, onStop, onDestroy and
     * resetOnLoginChange all bump it, which makes any task tagged with an older number stale.
     */
    public volatile long generation;
    /**
     * True only between onResume and onStop; runNetworkTask starts nothing while it is false.
     */
    public boolean resumed;
    public boolean busy;
    /**
     * Cleared at the start of loadInitialRoutes; upload, load-more and per-route buttons stay
     * disabled until it is true.
     */
    public boolean loaded;
    public boolean hasMore;
    public int nextOffset;
    public int totalCount;
    public String selectionKind, selectionValue, selectionTokenHash, selectionOwner;
    /**
     * A fresh random UUID is made for each new selection, and the selection counts as valid only
     * while it is non-null.
     */
    public String uploadId;
    public TextView statusView;
    public LinearLayout routeContainer;
    public Button refreshButton, uploadButton, loadMoreButton, uploadLocalButton;
    public AlertDialog dialog;
    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first launch the sport comes from the intent extra through normalizeSport; after
        // recreation the saved value is used unchanged.
        sport = savedInstanceState == null ? SportType.normalizeSport(getIntent().getStringExtra("sport"))
                : savedInstanceState.getString(STATE_ROUTE_SPORT);
        // Only on first launch: when the extra is missing or normalizes to null, the current sport
        // mode is used instead.
        if (savedInstanceState == null && sport == null) sport = SportType.normalizeSport(CoachHelpers.getCurrentSportMode(this));
        final LinearLayout layout = RunShareHelper.buildTrainerLayout(
                this,
                LanguageStrings.zh(LanguageText.app, "我的云端路线"));
        layout.addView(RunShareHelper.makeTextLine(this, 14, LanguageStrings.zh(LanguageText.app, "这是当前账号的云端路线。上传会发送 GPX 坐标，默认仅本人可见；照片和本地路线不会自动上传。若要公开，须另行申请并经后台审核。下载后可在本机离线查看和跟随。")));
        layout.addView(RunShareHelper.makeButton(this, LanguageStrings.zh(LanguageText.app, "打开本地路线库"), new CloudRouteLibraryTask2(this, 0)));
        statusView = RunShareHelper.makeTextLine(this, 14, LanguageStrings.zh(LanguageText.app, "正在检查登录状态…"));
        layout.addView(statusView); try {
            // Any failure building the watcher or the client lands in the outer catch, which
            // leaves cloudRouteClient null and shows only the login entry. The early return leaves
            // refreshButton null, and updateButtons checks for that.
            final SessionChangeWatcher watcher = new SessionChangeWatcher(getApplicationContext());
            final CloudRouteClient client;
            try {
                client = new CloudRouteClient(watcher, new OkHttpClient());
            } catch (IOException | RuntimeException exception) {
                // release the watcher when the client could not be built
                watcher.close();
                throw exception;
            }
            cloudRouteClient = client;
        } catch (Exception exception) { statusView.setText(LanguageStrings.zh(LanguageText.app,
                        "登录后可使用我的云端路线。游客的路线继续保存在本机。"));
            layout.addView(RunShareHelper.makeButton(this, LanguageStrings.zh(LanguageText.app, "前往登录"),
                    new CloudRouteLibraryTask2(this, 1)));
            return;
        } refreshButton = RunShareHelper.makeButton(this, LanguageStrings.zh(LanguageText.app, "刷新我的云端路线"), new CloudRouteLibraryTask2(this, 2));
        uploadButton = RunShareHelper.makeButton(this,
                LanguageStrings.zh(LanguageText.app, "选择 路线文件上传（最大 5 MiB）"), new CloudRouteLibraryTask2(this, 3));
        uploadLocalButton = RunShareHelper.makeButton(this, LanguageStrings.zh(LanguageText.app, "上传选中的本地路线"), new CloudRouteLibraryTask2(this, 4));
        layout.addView(refreshButton); layout.addView(uploadButton); layout.addView(uploadLocalButton);
        routeContainer = RunShareHelper.addScrollSection(this, layout);
        loadMoreButton = RunShareHelper.makeButton(this, LanguageStrings.zh(LanguageText.app, "加载下一页"), new CloudRouteLibraryTask2(this, 5));
        layout.addView(loadMoreButton);
        // The restored selection is cleared as a whole if it no longer matches the current owner
        // key and token hash, for example after the user signed into another account.
        if (savedInstanceState != null) { selectionKind = savedInstanceState.getString(STATE_KIND);
            selectionValue = savedInstanceState.getString("selection_value");
            selectionOwner = savedInstanceState.getString("selection_owner");
            selectionTokenHash = savedInstanceState.getString(STATE_TOKEN_HASH);
            uploadId = savedInstanceState.getString("upload_id"); if (!isSelectionValid()) {
                selectionKind = selectionValue = selectionOwner = null; selectionTokenHash = uploadId = null;
            } } else { final String localId = getIntent().getStringExtra("local_route_id"); if (localId != null) {
                // A local route id in the intent becomes the pending selection, stamped with the
                // current owner, the token hash and a new upload id.
                selectionKind = "local"; selectionValue = localId; selectionOwner = cloudRouteClient.ownerKey();
                selectionTokenHash = tokenHash(); uploadId = UUID.randomUUID().toString();
            } } updateButtons();
    }

    @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only request code 1814 results that carry a URI, and only while the cloud
        // session is usable.
        if (requestCode == 1814 && resultCode == RESULT_OK && data != null && data.getData() != null && isCloudAvailable()) {
            final Uri uri = data.getData();
            // Only content URIs are accepted; any other scheme gets a hint to use the system file
            // picker.
            if (!"content".equals(uri.getScheme())) {
                statusView.setText(LanguageStrings.zh(LanguageText.app, "请通过系统文件选择器选择 路线文件"));
                return;
            }
            try {
                // Persistable read access is taken only when the grant flag is present. Failures
                // are swallowed so the selection still goes ahead.
                if ((data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) {
                    getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            } catch (Exception ignored) { }
            // Replaces any earlier selection, including a local one, and issues a new upload id.
            selectionKind = "document"; selectionValue = uri.toString(); selectionOwner = cloudRouteClient.ownerKey();
            selectionTokenHash = tokenHash(); uploadId = UUID.randomUUID().toString();
            statusView.setText(LanguageStrings.zh(LanguageText.app,
                    "路线文件已选中，刷新完成后点“继续上传”检查并确认上传。"));
        }
    } @Override public final void onResume() { super.onResume(); resumed = true; if (cloudRouteClient == null) return;
        // If the session became invalid while the screen was away, everything is reset. Otherwise
        // reloadTask is removed before posting so at most one copy is queued, and busy is cleared
        // first because runNetworkTask ignores calls while busy.
        if (!isCloudAvailable()) { resetOnLoginChange(); } else { mainHandler.removeCallbacks(reloadTask); mainHandler.post(reloadTask);
            busy = false; loadInitialRoutes(); } } @Override public final void onSaveInstanceState(Bundle outState) {
        // These keys are read back in onCreate; the selection is saved even when it is null.
        outState.putString(STATE_KIND, selectionKind); outState.putString("selection_value", selectionValue);
        outState.putString("selection_owner", selectionOwner);
        outState.putString(STATE_TOKEN_HASH, selectionTokenHash); outState.putString("upload_id", uploadId);
        outState.putString(STATE_ROUTE_SPORT, sport);
        super.onSaveInstanceState(outState);
    } @Override public final void onStop() { resumed = false; generation++; busy = false; mainHandler.removeCallbacks(reloadTask);
        CloudRouteClient client = cloudRouteClient; if (client != null) client.cancelInFlight();
        if (dialog != null) { dialog.dismiss(); dialog = null; } super.onStop(); } @Override public final void onDestroy() {
        // shutdownNow stops the worker after the generation bump, so queued calls do not start.
        generation++; if (cloudRouteClient != null) cloudRouteClient.close(); executor.shutdownNow(); super.onDestroy();
    } public final boolean isCloudAvailable() {
        // The finishing and destroyed checks come before the session check, so a closing screen
        // never counts as available.
        return cloudRouteClient != null && !isFinishing() && !isDestroyed() && cloudRouteClient.isSessionValid();
    }

    /**
     * Clears the selection and the route cards, leaving only a message to reopen the screen;
     * updateButtons then disables everything because the session is no longer valid.
     */
    public final void resetOnLoginChange() { cloudRouteClient.close(); generation++; busy = false; selectionKind = selectionValue =
            selectionOwner = selectionTokenHash = uploadId = null; if (dialog != null) { dialog.dismiss(); dialog = null; }
        if (routeContainer != null) routeContainer.removeAllViews(); statusView.setText(LanguageStrings.zh(LanguageText.app,
                        "登录状态已变化，请返回并重新打开我的云端路线。")); updateButtons(); }
    public final void loadInitialRoutes() { loaded = false; updateButtons(); runNetworkTask("正在检查服务器能力并读取我的路线…",
            new CloudRouteLibraryTask(this, 0), new CloudRouteLibraryTask(this, 2)); }

    // Runs one background call at a time; the generation lets stale results be ignored.
    public final void runNetworkTask(String message, IoCallable2 call, ResultCallback4 onResult) {
        // Does nothing when paused, when the session is invalid or while a call is running; the
        // caller gets no signal.
        if (resumed && isCloudAvailable() && !busy) {
            // The pre-increment both invalidates earlier tasks and tags this one: with generation
            // at 4, this task carries 5.
            final long seq = ++generation;
            busy = true;
            statusView.setText(message);
            updateButtons();
            executor.execute(new ResultTask(this, seq, call, onResult, 6));
        }
    }

    public final void updateButtons() {
        // A null refreshButton means onCreate took the login-only path, so none of the controls
        // exist.
        if (refreshButton == null) return;
        refreshButton.setEnabled(!busy && isCloudAvailable());
        uploadButton.setEnabled(!busy && loaded && isCloudAvailable());
        // Shown whenever a selection value exists, but enabled only while isSelectionValid still
        // holds.
        uploadLocalButton.setVisibility(selectionValue == null ? View.GONE : View.VISIBLE);
        uploadLocalButton.setText(LanguageStrings.zh(LanguageText.app, "local".equals(selectionKind)
                ? "上传这条本地路线"
                : "继续上传所选路线文件（可重试）"));
        uploadLocalButton.setEnabled(!busy && loaded && isCloudAvailable() && isSelectionValid());
        loadMoreButton.setVisibility(hasMore ? View.VISIBLE : View.GONE);
        loadMoreButton.setEnabled(!busy && loaded && isCloudAvailable());
        for (Button button : actionButtons) button.setEnabled(!busy && loaded && isCloudAvailable());
    }

    /**
     * Registered so updateButtons can enable or disable it together with the other per-route
     * buttons.
     */
    public final void addActionButton(LinearLayout card, Runnable action, String label) {
        final Button button = RunShareHelper.makeButton(this, label, action);
        actionButtons.add(button);
        card.addView(button);
    }

    /**
     * actionButtons is cleared along with the views so buttons from removed cards are no longer
     * toggled.
     */
    public final void renderRoutes() { routeContainer.removeAllViews(); actionButtons.clear();
        // With 20 routes shown out of 45, the status reads 已显示 20 / 45 followed by the suffix.
        statusView.setText(routes.isEmpty() ? LanguageStrings.zh(LanguageText.app,
                "我的云端暂无路线。可选择 路线文件上传，或从本地路线库选择一条。")
                : TextJoiner.join(LanguageText.app, " 条我的云端路线", new StringBuilder()
                .append(LanguageStrings.zh(LanguageText.app, "已显示 ")).append(routes.size()).append(" / ")
                .append(totalCount))); for (final CloudRoute route : routes) {
            final LinearLayout card = RunShareHelper.addCard(this, routeContainer);
            card.addView(RunShareHelper.makeTextLine(this, 19, route.name)); card.addView(
                    RunShareHelper.makeTextLine(this, 13, String.format(Locale.getDefault(),
                            LanguageStrings.zh(LanguageText.app, "%.2f km · %d 个点 · %d 段"), route.distanceKm,
                            route.pointCount, route.segmentCount)));
            // Publish text order: not publishable means unverified; otherwise public, then private
            // with no request, then publishState user_submitted meaning awaiting review, and any
            // other state meaning withdrawn or rejected.
            if (!route.publishable) { card.addView(RunShareHelper.makeTextLine(this, 13,
                            LanguageStrings.zh(LanguageText.app, "公开状态待服务器升级后核实")));
            } else { card.addView(RunShareHelper.makeTextLine(this, 13, route.isPublic
                                ? "已公开 · 其他登录用户可查看和下载 路线文件"
                                : route.pendingRequest == null
                                        ? "仅本人可见 · 未申请公开"
                                        : "user_submitted".equals(
                                        route.publishState)
                                        ? "已申请公开 · 当前未公开，待后台审核"
                                        : "已申请公开 · 当前未公开（已下架或审核未通过）")); }
            if (!route.isPrecise) { card.addView(RunShareHelper.makeTextLine(this, 13,
                            LanguageStrings.zh(LanguageText.app, "这是一条历史抽稀路线，精确跟线建议重新上传原始路线文件。"))); }
            // Publish and withdraw buttons appear only when the route is publishable and the
            // client cache is fresh. Download, rename and delete are always added.
            if (route.publishable && cloudRouteClient.isCacheFresh()) {
                if (route.pendingRequest == null) { addActionButton(card,
                            new CloudRouteLibraryRunnable(this, route, 0), "申请公开这条路线"); }
                else { addActionButton(card, new CloudRouteLibraryRunnable(this, route, 1), route.isPublic
                                    ? "停止公开这条路线"
                                    : "撤回公开申请"); } }
            addActionButton(card, new CloudRouteLibraryRunnable(this, route, 2),
                    "下载为" + SportType.sportLabel(sport) + "本机参考路线");
            addActionButton(card, new CloudRouteLibraryRunnable(this, route, 3), "重命名云端路线");
            addActionButton(card, new CloudRouteLibraryRunnable(this, route, 4), "删除云端路线");
        } } public final boolean isSelectionValid() { return cloudRouteClient != null
                && selectionValue != null
                && uploadId != null
                && cloudRouteClient.ownerKey().equals(selectionOwner)
                && tokenHash().equals(selectionTokenHash); }
    /**
     * The token is hashed as UTF-8 with SHA-256 into 32 bytes, giving 64 lowercase hex characters;
     * item & 0xff turns byte -1 into 255 so it prints as ff. A missing token or any exception
     * returns the empty string. isSelectionValid compares this result with the stored hash.
     */
    public final String tokenHash() { try { final String token = new SessionManager(this)
                .getToken(); if (token == null) return ""; final byte[] digest = MessageDigest.getInstance(
                "SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));
                final StringBuilder hex = new StringBuilder();
                for (byte item : digest) hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
                return hex.toString();
            } catch (Exception e) { return ""; } }
}
