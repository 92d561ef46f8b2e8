/*
 * Runs one of twelve unrelated jobs picked by the integer kind, casting target and the three
 * untyped argument slots to whatever that branch expects. Each instance carries fixed arguments
 * and does its work once when run is called. Kinds 0 to 10 have their own case, and any other
 * value reaches the default branch. Most branches first recheck that the activity is alive or the
 * session or account is unchanged, and drop or undo the result otherwise. That recheck matters
 * because the work may finish after the user has left the screen or switched account.
 */
package com.example.relay_apk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.example.relay_apk.R;
import com.example.relay_apk.db.RunEntity;
import com.example.relay_apk.run.RunRecordingService;

import app.achievements.AppSupport;
import app.device.HudSessionManager;
import app.ui.dialog.DialogBuilder;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.journey.TextJoiner;
import app.relay.Utils;
import app.push.retry.Dispatcher;
import app.jalvenor.Jalvenor;
import app.jalvenor.JalvenorStore;
import app.route.Route;
import app.route.RouteStore;
import app.route.RouteUtils;
import app.session.Account;
import app.session.SessionManager;
import app.text.StringBuilders;
import app.upload.RunUploads;
import app.workout.SpeechRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Objects;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The argument slots have no static types, so a kind paired with objects of the wrong classes
 * fails with a ClassCastException only when run executes.
 */
public final class BitmapUiTask implements Runnable {
    /**
     * Selects the branch in run. Values 0 to 10 have dedicated cases, and every other value,
     * negative ones included, goes to default.
     */
    public final int kind;
    /**
     * The object each branch acts on, usually an activity or view model; its required class
     * depends on kind.
     */
    public final Object target;
    public final Object arg1;
    public final Object arg2;
    public final Object arg3;

    /**
     * kind comes last here, unlike the field order, so callers pass target first and the branch
     * selector at the end.
     */
    public BitmapUiTask(Object target, Object arg1, Object arg2, Object arg3, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
    }

    @Override
    public final void run() {
        // Every case ends in return, so no branch falls through into the next.
        switch (kind) {
            // Applies a loaded jalvenor to the editor: arg1 is the photo bitmap, arg2 the store,
            // arg3 the jalvenor record, which may be null.
            case 0: {
                JalvenorEditorActivity editor = (JalvenorEditorActivity) target;
                Bitmap photo = (Bitmap) arg1;
                // When the editor's session no longer holds, nothing will take the bitmap, so it
                // is recycled here and the editor is left as it was.
                if (!editor.ensureSessionValid()) {
                    if (photo != null) {
                        photo.recycle();
                    }
                } else {
                    editor.jalvenorData = (JalvenorStore) arg2;
                    // busy is cleared whenever the session is valid, whether or not a jalvenor
                    // arrived.
                    editor.busy = false;
                    Jalvenor jalvenor = (Jalvenor) arg3;
                    // With a null jalvenor the editor state stays as it was, but the status below
                    // is still set.
                    if (jalvenor != null) {
                        JalvenorEditorActivity.EditorState state = editor.editorState;
                        state.id = jalvenor.id;
                        state.title = jalvenor.title;
                        state.revision = jalvenor.revision;
                        state.createdAt = jalvenor.startTime;
                        state.updatedAt = jalvenor.endTime;
                        // The editor state keeps the bitmap on this path, so it must not be
                        // recycled here.
                        state.photo = photo;
                        state.width = jalvenor.width;
                        state.height = jalvenor.height;
                        state.strokes = jalvenor.strokes;
                        // drawingState and dirty are reset so the freshly loaded content counts as
                        // unmodified before restoreCanvas draws it.
                        state.drawingState = null;
                        state.dirty = false;
                        state.loaded = true;
                        editor.restoreCanvas();
                    }
                    // hadUnsavedChanges takes priority. Otherwise a revision above 0 means an
                    // existing jalvenor was loaded, and 0 means a new one.
                    editor.setStatus(editor.hadUnsavedChanges ? R.string.session_expired
                            : editor.editorState.revision > 0L ? R.string.loaded_jalvenor : R.string.create_jalvenor, false);
                }
                return;
            }
            case 1: {
                // Shows a consent dialog that gates onAllowed; arg1 and arg2 are the session and
                // account captured when the request was made.
                androidx.appcompat.app.l_2 activity = (androidx.appcompat.app.l_2) target;
                SessionManager session = (SessionManager) arg1;
                Account account = (Account) arg2;
                Runnable onAllowed = (Runnable) arg3;
                if (AiSharingUtils.isActivityAlive(activity, session, account)) {
                    WeakHashMap openDialogs = AiSharingUtils.instances;
                    // Only one consent dialog per activity
                    if (!openDialogs.containsKey(activity)) {
                        DialogBuilder builder = new DialogBuilder(activity);
                        // The title and both button labels pass through localize, but the long
                        // message body below is assigned as a raw literal.
                        String title = LanguageStrings.localize(LanguageText.app, "\u7b2c\u4e09\u65b9 AI \u6570\u636e\u8bb8\u53ef");
                        androidx.appcompat.app.e_2 params = (androidx.appcompat.app.e_2) builder.params;
                        params.d = title;
                        params.f = "\u4ec5\u5728\u4f60\u4f7f\u7528\u76f8\u5e94 AI \u529f\u80fd\u65f6\uff0c\u4ee5\u4e0b\u670d\u52a1\u4f1a\u5904\u7406\u5fc5\u8981\u6570\u636e\uff1a\n\n\u2022 DeepSeek\uff08\u4e2d\u56fd\u5927\u9646\uff09\uff1a\u8bad\u7ec3\u7edf\u8ba1\u3001\u5065\u5eb7\u8d44\u6599\u4e0e\u5bf9\u8bdd/\u9910\u98df\u6587\u5b57\uff0c\u7528\u4e8e\u8ba1\u5212\u3001\u70b9\u8bc4\u3001\u6559\u7ec3\u5bf9\u8bdd\u548c\u8425\u517b\u4f30\u7b97\u3002\n\u2022 EverMind / EverOS Cloud\uff08\u5883\u5916\uff09\uff1a\u8bad\u7ec3\u6458\u8981\u3001\u6559\u7ec3\u6d1e\u5bdf\u548c\u5bf9\u8bdd\uff0c\u7528\u4e8e\u957f\u671f\u8bb0\u5fc6\uff1b\u4f7f\u7528\u5316\u540d\u6807\u8bc6\uff0c\u4e0d\u4e3b\u52a8\u9644\u5e26\u624b\u673a\u53f7\u3001\u59d3\u540d\u6216\u539f\u59cb GPS \u8f68\u8ff9\u3002\u4f60\u5728\u95ee\u9898\u4e2d\u81ea\u884c\u5199\u5165\u7684\u4fe1\u606f\u53ef\u80fd\u968f\u5bf9\u8bdd\u53d1\u9001\u3002\n\u2022 EverMe\uff08\u9700\u53e6\u5916\u8fde\u63a5\u4f60\u81ea\u5df1\u7684\u8d26\u53f7\uff09\uff1a\u6309\u6559\u7ec3\u95ee\u9898\u53d1\u9001\u68c0\u7d22\u5173\u952e\u8bcd\uff0c\u8bfb\u53d6\u76f8\u5173\u8bb0\u5fc6\u7247\u6bb5\u5e76\u4ea4\u7ed9 DeepSeek \u751f\u6210\u6559\u7ec3\u56de\u7b54\uff1b\u7b26\u5408\u6761\u4ef6\u7684\u6210\u529f\u56de\u7b54\u4f1a\u5c1d\u8bd5\u4fdd\u5b58\u672c\u6b21\u5b8c\u6574\u95ee\u9898\u548c\u56de\u590d\u3002\u4e0d\u4f1a\u4e3b\u52a8\u9644\u5e26\u8fd0\u52a8\u5927\u5e08\u624b\u673a\u53f7\u3001\u767b\u5f55\u51ed\u8bc1\u3001\u539f\u59cb GPS \u8f68\u8ff9\u6216\u5b9e\u65f6\u4f20\u611f\u5668\u6d41\uff1b\u4f60\u5728\u95ee\u9898\u4e2d\u81ea\u884c\u5199\u5165\u7684\u4fe1\u606f\u53ef\u80fd\u968f\u5b8c\u6574\u95ee\u7b54\u4fdd\u5b58\u3002\u65ad\u5f00\u8fde\u63a5\u4f1a\u505c\u6b62\u540e\u7eed\u8bfb\u5199\u5e76\u8bf7\u6c42\u64a4\u6743\uff0c\u4e0d\u4f1a\u81ea\u52a8\u5220\u9664 EverMe \u5df2\u4fdd\u5b58\u7684\u8bb0\u5fc6\u3002\n\u2022 \u817e\u8baf\u8bed\u97f3\u8bc6\u522b\uff08\u4e2d\u56fd\u4e0a\u6d77\uff09\uff1a\u4f60\u5355\u72ec\u786e\u8ba4\u4f7f\u7528\u773c\u955c\u9ea6\u514b\u98ce\u540e\uff0c\u5355\u6b21\u6700\u591a8\u79d2\u5f55\u97f3\u7528\u4e8e\u8f6c\u5199\uff1b\u539f\u59cb\u97f3\u9891\u4ec5\u5728\u670d\u52a1\u5668\u5185\u5b58\u5904\u7406\uff0c\u4e0d\u4fdd\u5b58\u3001\u4e0d\u8bb0\u5165\u65e5\u5fd7\u3002\u8f6c\u5199\u6587\u5b57\u6309\u73b0\u6709\u6559\u7ec3\u4e0e\u8bb0\u5fc6\u8bbe\u7f6e\u5904\u7406\u3002\u62d2\u7edd\u773c\u955c\u5f55\u97f3\u4ecd\u53ef\u4f7f\u7528\u624b\u673a\u8bed\u97f3\u4e0e\u8fd0\u52a8HUD\u3002\n\u2022 \u817e\u8baf\u8bed\u97f3\u5408\u6210\uff08\u5f53\u524d API \u533a\u57df\u4e3a\u65b0\u52a0\u5761\uff09\uff1a\u6559\u7ec3\u64ad\u62a5\u6587\u5b57\u7528\u4e8e\u5408\u6210\u8bed\u97f3\uff0c\u4e0d\u4e3b\u52a8\u9644\u5e26\u76f4\u63a5\u8eab\u4efd\u4fe1\u606f\u3002\n\u2022 \u817e\u8baf TokenHub\uff08\u4e2d\u56fd\uff09\uff1a\u4f60\u4e3b\u52a8\u62cd\u6444\u6216\u9009\u62e9\u7684\u996e\u98df\u7167\u7247\uff0c\u7528\u4e8e\u98df\u7269\u8bc6\u522b\u3002\n\n\u5e94\u7528\u7684\u4e3b\u7ad9\u3001API \u548c\u8d26\u53f7\u6570\u636e\u5e93\u4f4d\u4e8e\u4e2d\u56fd\u4e0a\u6d77\uff1b\u65b0\u52a0\u5761\u4ec5\u4fdd\u7559\u90e8\u5206\u8f85\u52a9\u8f6c\u53d1\u548c\u6062\u590d\u526f\u672c\u3002\u5883\u5916\u4f7f\u7528\u65f6\uff0c\u4f60\u63d0\u4ea4\u7684\u8d26\u53f7\u6570\u636e\u4f1a\u4f20\u8f93\u81f3\u4e2d\u56fd\uff0c\u7b2c\u4e09\u65b9\u670d\u52a1\u4e5f\u53ef\u80fd\u5728\u5176\u4ed6\u5730\u533a\u5904\u7406\u6570\u636e\u3002\u7167\u7247\u4f30\u7b97\u9700\u4f60\u6838\u5bf9\u540e\u786e\u8ba4\u4fdd\u5b58\u3002\u4f60\u53ef\u968f\u65f6\u5728\u8bbe\u7f6e\u4e2d\u64a4\u56de\u8bb8\u53ef\uff1b\u672c\u673a\u8fd0\u52a8\u3001\u624b\u52a8\u586b\u5199\u8425\u517b\u4e0d\u53d7\u5f71\u54cd\u3002\u64a4\u56de\u4e0d\u4f1a\u81ea\u52a8\u5220\u9664\u5df2\u7ecf\u4fdd\u5b58\u7684\u6570\u636e\uff0c\u6570\u636e\u5220\u9664\u65b9\u5f0f\u89c1\u9690\u79c1\u653f\u7b56\u3002";
                        // Both buttons are built with null listeners; onAllowed reaches only the
                        // show listener, which also gets the session and account.
                        builder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "\u6682\u4e0d\u5141\u8bb8"), null);
                        builder.setPositiveButton(LanguageStrings.localize(LanguageText.app, "\u5141\u8bb8\u5e76\u7ee7\u7eed"), null);
                        AlertDialog dialog = builder.buildDialog();
                        // The dialog is registered before show, so a second task for the same
                        // activity finds the key and returns without a duplicate.
                        openDialogs.put(activity, dialog);
                        // The observer wraps the dialog and is registered on the activity, and the
                        // dismiss listener receives that same observer instance.
                        DismissOnEventObserver observer = new DismissOnEventObserver(dialog);
                        activity.a_4.a(observer);
                        dialog.setOnDismissListener(new DismissListener(activity, 0, observer));
                        // handled is a one-element array so the show listener can change it from
                        // inside its callbacks.
                        boolean[] handled = {false};
                        dialog.setOnShowListener(new DialogShowListener3(dialog, handled, activity, session, account, onAllowed));
                        dialog.show();
                    }
                }
                return;
            }
            case 2: {
                // Restores a save dialog after a failed attempt: arg1 is the dialog, arg2 its
                // message view, arg3 the error text.
                Dispatcher dispatcher = (Dispatcher) target;
                AlertDialog dialog = (AlertDialog) arg1;
                TextView messageView = (TextView) arg2;
                String error = (String) arg3;
                BikesActivity activity = (BikesActivity) dispatcher.activity;
                // Acts only while the BikesActivity session holds and the dialog is still showing,
                // so a closed dialog is never touched.
                if (activity.checkSession() && dialog.isShowing()) {
                    dialog.setCancelable(true);
                    // -2 and -1 are DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE; both are
                    // re-enabled and the positive one gets a new localized label.
                    dialog.getButton(-2).setEnabled(true);
                    dialog.getButton(-1).setEnabled(true);
                    dialog.getButton(-1).setText(LanguageStrings.localize(LanguageText.app, "\u539f\u6837\u91cd\u8bd5"));
                    // The message is the formatted error followed by a localized suffix, handed to
                    // appendLocalizedAndShow together with messageView.
                    StringBuilder builder = new StringBuilder().append(BikesActivity.errorMessage(error));
                    Utils.appendLocalizedAndShow(LanguageText.app,
                            " \u5c1a\u672a\u786e\u8ba4\u4fdd\u5b58\u3002\u53ef\u539f\u6837\u91cd\u8bd5\uff1b\u9700\u8981\u6539\u5185\u5bb9\u65f6\u8bf7\u5148\u5173\u95ed\u5e76\u6838\u5bf9\u5386\u53f2\u3002",
                            builder, messageView);
                }
                return;
            }
            case 3: {
                // Loads a route into the drawing model. It reads a temp copy of source when source
                // is non-null; otherwise it reads routeId from the per-account local store.
                RouteDrawActivity.RouteDrawViewModel model = (RouteDrawActivity.RouteDrawViewModel) target;
                String source = (String) arg1;
                Context context = (Context) arg2;
                String routeId = (String) arg3;
                File tempFile = null;
                try {
                    // The copy is made before the first session check, so a temp file can exist
                    // when that check throws; finally removes it in every case.
                    tempFile = source != null ? RouteDrawActivity.RouteDrawViewModel.copySourceToTempFile(context, source) : null;
                    if (!model.isSessionValid(context)) {
                        // Throwing sends an account change through the same catch as load
                        // failures, so the model's message becomes this exception's text.
                        throw new IllegalStateException("\u8d26\u53f7\u5df2\u6539\u53d8\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u8def\u7ebf");
                    }
                    Route route;
                    if (tempFile != null) {
                        try (FileInputStream stream = new FileInputStream(tempFile)) {
                            route = RouteUtils.readRoute(stream);
                        }
                    } else {
                        // Local routes live under noBackupFilesDir/local_routes and are looked up
                        // with the model's accountId and sport.
                        route = new RouteStore(new File(context.getNoBackupFilesDir(), "local_routes"),
                                model.accountId, model.sport, null).readRoute(routeId);
                    }
                    // The account may have changed while the route was loading
                    if (!model.isSessionValid(context)) {
                        throw new IllegalStateException("\u8d26\u53f7\u5df2\u6539\u53d8\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u8def\u7ebf");
                    }
                    // sourceLoaded and the message are set only after loadRoute returns, so a
                    // throwing load leaves them unchanged.
                    model.route.loadRoute(route);
                    model.sourceLoaded = true;
                    model.message = "\u539f\u8def\u7ebf\u5df2\u8f7d\u5165\uff1b\u672a\u6539\u70b9\u4fdd\u7559\u539f\u6d77\u62d4\u4e0e\u65f6\u95f4\uff0c\u4fdd\u5b58\u4e3a\u65b0\u526f\u672c";
                } catch (Exception ex) {
                    // Any exception, the session checks included, sets hasError and copies
                    // getMessage, which can be null for some exceptions.
                    model.hasError = true;
                    model.message = ex.getMessage();
                } finally {
                    if (tempFile != null) {
                        try {
                            // A failed delete is ignored because the temp copy is no longer read
                            // after parsing.
                            Files.deleteIfExists(tempFile.toPath());
                        } catch (IOException ignored) {
                        }
                    }
                    // loading is cleared and observers are notified on success and failure alike,
                    // so the screen never stays in a loading state.
                    model.loading = false;
                    model.notifyUpdate();
                }
                return;
            }
            case 4: {
                // Applies a resolved follow route to the run screen, but only if the screen is
                // alive and the result still matches the intent's request.
                RunActivity activity = (RunActivity) target;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    String owner = (String) arg1;
                    // arg1 is the route owner; it must be the current user, and the map view must
                    // already exist.
                    if (AppSupport.isCurrentUser(activity.planCache, owner) && activity.routeMapView != null) {
                        String followRouteId = activity.getIntent().getStringExtra("local_follow_route_id");
                        // arg2 is the route id, and equals is called on it, so it must be
                        // non-null; a missing intent extra just fails the match.
                        if (((String) arg2).equals(followRouteId)
                                && Objects.equals(owner, activity.getIntent().getStringExtra("local_follow_route_owner"))) {
                            Route route = (Route) arg3;
                            activity.selectedRouteName = route.name;
                            // Auto-fit is enabled only around setReferenceRoute and switched off
                            // right after, so it applies to that single call.
                            activity.routeMapView.setAutoFit(true);
                            activity.routeMapView.setReferenceRoute(route);
                            activity.routeMapView.setAutoFit(false);
                            // 0 is View.VISIBLE; mapReady is set before updateRouteMapVisibility
                            // so that method sees the map as ready.
                            activity.routeMapView.setVisibility(0);
                            activity.mapReady = true;
                            activity.updateRouteMapVisibility();
                            activity.refreshRouteStatus(activity.pendingNotice, activity.gpsReady);
                        }
                    }
                }
                return;
            }
            case 5: {
                // Delivers an AI coach text: arg1 is the speech request, arg2 the text, arg3 the
                // run id it belongs to.
                RideProgressRenderer renderer = (RideProgressRenderer) target;
                RunActivity activity = (RunActivity) renderer.activity;
                SpeechRequest request = (SpeechRequest) arg1;
                if (activity.tryAttachSession(request)) {
                    String userKey = AppSupport.currentUserKey(activity.planCache);
                    String token = activity.planCache.getToken();
                    String coachText = (String) arg2;
                    // recordResult receives the user key and token read just now; only a true
                    // result refreshes the views and may notify the HUD.
                    if (activity.cacheManager.recordResult(request, userKey, token, coachText)) {
                        activity.refreshCoachViews();
                        // The user key is read again after the refresh. The HUD gets the text only
                        // when arg3 equals the run id RunRecordingService reports for that key.
                        String currentUserKey = AppSupport.currentUserKey(activity.planCache);
                        String runId = (String) arg3;
                        if (runId != null && runId.equals(RunRecordingService.findRunId(currentUserKey))) {
                            // The payload is a JSON object with one coachText field, the localized
                            // prefix resource followed by the text. JSON or runtime failures are
                            // swallowed, so a HUD problem does not affect the screen.
                            try {
                                HudSessionManager.instance.get(activity)
                                        .onCoachText(currentUserKey, runId,
                                                new JSONObject().put("coachText", activity.getString(R.string.ride_prog_renderer_ai_coaching) + coachText)
                                                        .toString());
                            } catch (JSONException | RuntimeException ignored) {
                            }
                        }
                    }
                }
                return;
            }
            case 6: {
                // Writes export bytes to a user-chosen document and rechecks the account before
                // each chunk.
                Account account = (Account) arg1;
                Uri uri = (Uri) arg2;
                byte[] bytes = (byte[]) arg3;
                RunDetailActivity activity = (RunDetailActivity) target;
                boolean written = false;
                boolean stillValid = false;
                try {
                    // Each validity check builds a new SessionManager from the application
                    // context, so it reflects the state at that moment.
                    if (account.isValidFor(new SessionManager(activity.getApplicationContext()))) {
                        try (OutputStream stream = activity.getContentResolver().openOutputStream(uri, "wt")) {
                            if (stream == null) {
                                throw new IOException("document unavailable");
                            }
                            written = true;
                            // Write in chunks and stop as soon as the account is no longer valid
                            for (int offset = 0; offset < bytes.length; offset += 16384) {
                                if (!account.isValidFor(new SessionManager(activity.getApplicationContext()))) {
                                    written = false;
                                    break;
                                }
                                stream.write(bytes, offset, Math.min(16384, bytes.length - offset));
                            }
                            if (written) {
                                stream.flush();
                            }
                        }
                        // Validity is checked once more after the stream closes. A completed write
                        // whose account has since changed is deleted below, yet still reported
                        // through the final callback with stillValid false.
                        if (written) {
                            stillValid = account.isValidFor(new SessionManager(activity.getApplicationContext()));
                        }
                    }
                } catch (Exception ex) {
                    written = false;
                } catch (Throwable ex) {
                    activity.deleteDocumentQuietly(uri);
                    activity.runOnUiThread(new RunDetailRunnable(activity, 0));
                    throw ex;
                }
                // A failed or interrupted write deletes the partial document and posts
                // RunDetailRunnable, not the result callback.
                if (!written) {
                    activity.deleteDocumentQuietly(uri);
                    activity.runOnUiThread(new RunDetailRunnable(activity, 0));
                    return;
                }
                if (!stillValid) {
                    activity.deleteDocumentQuietly(uri);
                }
                // The result callback receives stillValid, which tells it whether the saved
                // document was kept.
                activity.runOnUiThread(new com.airbnb.lottie.l_2(activity, stillValid, 3));
                return;
            }
            case 7: {
                // Finishes a gallery save: arg1 is the saved item's uri, arg2 an optional document
                // uri, arg3 the status text to show.
                RunPhotoGalleryActivity gallery = (RunPhotoGalleryActivity) target;
                Uri pendingUri = (Uri) arg1;
                Uri documentUri = (Uri) arg2;
                String status = (String) arg3;
                // If the session ended meanwhile, pendingUri is removed in both branches. With
                // documentUri set, deleteDocumentQuietly does it; otherwise ContentResolver.delete
                // does, with failures ignored. Then the gallery is cleared.
                if (!gallery.isSessionValid()) {
                    if (documentUri != null) {
                        gallery.deleteDocumentQuietly(pendingUri);
                    } else {
                        try {
                            gallery.getContentResolver().delete(pendingUri, null, null);
                        } catch (Exception ignored) {
                        }
                    }
                    gallery.clearGallery();
                } else {
                    // saving is cleared only on the valid path; the invalid path relies on
                    // clearGallery instead.
                    gallery.saving = false;
                    gallery.statusText.setText(status);
                    // The toast text is chosen by whether documentUri is null.
                    String message = documentUri == null
                            ? LanguageStrings.localize(LanguageText.app, "\u5df2\u4fdd\u5b58\u5230\u7cfb\u7edf\u76f8\u518c")
                            : LanguageStrings.localize(LanguageText.app, "\u5df2\u4fdd\u5b58\u56fe\u7247");
                    // 0 is Toast.LENGTH_SHORT.
                    Toast.makeText(gallery, message, 0).show();
                }
                return;
            }
            case 8: {
                // Writes a GPX export of the run in arg2 with the points in arg3 to the document
                // at uri.
                Uri uri = (Uri) arg1;
                RunEntity run = (RunEntity) arg2;
                ArrayList points = (ArrayList) arg3;
                SaveRunActivity activity = (SaveRunActivity) target;
                if (activity.isSessionActive()) {
                    // Mode "wt" truncates the document, so no stale trailing bytes remain.
                    try (OutputStream stream = activity.getContentResolver().openOutputStream(uri, "wt")) {
                        if (stream == null) {
                            throw new IOException("document unavailable");
                        }
                        // The session is checked again after opening. If it changed meanwhile,
                        // nothing is written and neither outcome action is posted.
                        if (activity.isSessionActive()) {
                            // The GPX text is encoded as UTF-8 and written in one call.
                            stream.write(RunUploads.buildGpx(run, points).getBytes(StandardCharsets.UTF_8));
                            // SaveRunUiAction is posted with 5 after writing and with 6 on any
                            // exception, a null stream included.
                            activity.postToUi(new SaveRunUiAction(activity, 5));
                        }
                    } catch (Exception ex) {
                        activity.postToUi(new SaveRunUiAction(activity, 6));
                    }
                }
                return;
            }
            case 9: {
                // Runs arg1's task on the current thread and hands its result or its exception to
                // the UI thread. At most one of result and error is non-null.
                IoCallable task = (IoCallable) arg1;
                SettingsActivity settings = (SettingsActivity) target;
                Object result;
                Exception error;
                try {
                    result = task.run();
                    error = null;
                } catch (Exception ex) {
                    error = ex;
                    result = null;
                }
                // The dialog in arg2 and the code in arg3 are passed through unchanged with the
                // outcome.
                settings.runOnUiThread(new UiResultTask(settings, (AlertDialog) arg2, result, error, (ActivityCode) arg3, 6));
                return;
            }
            case 10: {
                // Syncs the warmup section views with preflight.warmupExpanded; this kind reads
                // the flag and never changes it.
                SportPreflightActivity preflight = (SportPreflightActivity) target;
                LinearLayout steps = (LinearLayout) arg1;
                TextView toggle = (TextView) arg2;
                LinearLayout header = (LinearLayout) arg3;
                // 8 is View.GONE and 0 is View.VISIBLE, so the steps are hidden whenever the
                // section is collapsed.
                steps.setVisibility(!preflight.warmupExpanded ? 8 : 0);
                toggle.setText(preflight.warmupExpanded ? "\u2212" : "\uff0b");
                // The content description joins a fixed localized label with one of two localized
                // phrases chosen by the same flag, so accessibility services read the current
                // state.
                header.setContentDescription(LanguageStrings.localize(LanguageText.app, "\u8dd1\u524d\u70ed\u8eab\uff0c8 \u5230 12 \u5206\u949f\uff0c")
                        + (preflight.warmupExpanded
                                ? LanguageStrings.localize(LanguageText.app, "\u6536\u8d77\u52a8\u4f5c")
                                : LanguageStrings.localize(LanguageText.app, "\u5c55\u5f00\u52a8\u4f5c")));
                return;
            }
            default: {
                // Handles every kind not listed above: a dialog for the platform named by arg1,
                // with text from the platform JSON, that can open the link in arg3.
                SportsPlatformsActivity activity = (SportsPlatformsActivity) target;
                String platformName = (String) arg1;
                JSONObject platform = (JSONObject) arg2;
                String link = (String) arg3;
                // setup is read before the session check, so a non-JSON arg2 fails even when no
                // dialog would be shown.
                String setup = platform.optString("setup");
                // Nothing is shown while a sync is running or once the session is invalid.
                if (activity.isSessionValid() && !activity.syncing) {
                    // When parseSafeUri returns null for the link, no dialog is built at all.
                    Uri uri = activity.parseSafeUri(link);
                    if (uri != null) {
                        DialogBuilder builder = new DialogBuilder(activity);
                        // The title is the platform name followed by a localized suffix, and the
                        // message is the setup text followed by a localized note.
                        StringBuilder titleBuilder = StringBuilders.startWith(platformName);
                        String title = TextJoiner.appendLocalized(LanguageText.app, " \u5b98\u65b9\u63a5\u5165\u8bf4\u660e", titleBuilder);
                        ((androidx.appcompat.app.e_2) builder.params).d = title;
                        StringBuilder messageBuilder = StringBuilders.startWith(setup);
                        String message = TextJoiner.appendLocalized(LanguageText.app,
                                "\n\n\u6587\u4ef6\u5bfc\u51fa\u4e0e\u8d26\u53f7\u3001\u5730\u533a\u53ca\u5177\u4f53\u8bbe\u5907\u6709\u5173\uff1b\u5bfc\u5165\u6587\u4ef6\u4e0d\u8bc1\u660e\u54c1\u724c\u5b98\u65b9\u8ba4\u8bc1\u3002\u5c06\u6253\u5f00\u5b98\u65b9\u8d44\u6599\u9875\u9762\u3002",
                                messageBuilder);
                        ((androidx.appcompat.app.e_2) builder.params).f = message;
                        builder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "\u53d6\u6d88"), null);
                        // Only the positive button has a listener, an OpenUriClickListener bound
                        // to the parsed uri; cancel just closes the dialog.
                        builder.setPositiveButton(LanguageStrings.localize(LanguageText.app, "\u6253\u5f00\u5b98\u65b9\u8bf4\u660e"), new OpenUriClickListener(activity, uri, 1));
                        activity.showDialog(builder.buildDialog());
                    }
                }
                return;
            }
        }
    }
}
