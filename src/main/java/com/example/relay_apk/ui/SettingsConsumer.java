/*
 * Takes one value from a picker or dialog and applies it to the screen passed as target. Mode
 * decides both the target type and what the value means. Modes 3, 4 and the default store a
 * complete-route choice on the activity intent and reload the share content. Modes 1 and 2 switch
 * a rowing game variant, either directly or after a confirmation dialog, and mode 0 fills a text
 * field. Each branch casts both target and value, so a mode that does not match its objects throws
 * ClassCastException.
 */
package com.example.relay_apk.ui;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import app.achievements.AppSupport;
import app.i18n.LanguageStrings;
import app.ui.dialog.DialogBuilder;
import app.video.ExportState;
import app.video.MapExportViewModel;

import androidx.appcompat.app.AlertDialog;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class SettingsConsumer implements Consumer {
    public final KeyEvent.Callback target;
    public final int mode;

    public SettingsConsumer(final KeyEvent.Callback target, final int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void accept(final Object o) {
        switch (this.mode) {
            case 4: {
                final Boolean b = (Boolean)o;
                final ShareMakerActivity shareMakerActivity = (ShareMakerActivity)this.target;
                // The choice counts only while the run model is ready. A late answer is ignored.
                RunRequest request = shareMakerActivity.getRunRequest();
                if (!shareMakerActivity.isSessionValid() || request == null || !request.isReady()) {
                    return;
                }
                // The choice is stored on the activity's intent before the run model reloads.
                shareMakerActivity.getIntent().putExtra("share_confirmed_complete_route", b);
                request.confirmCompleteRoute(b);
                return;
            }
            case 3: {
                final Boolean b2 = (Boolean)o;
                final ShareCardActivity shareCardActivity = (ShareCardActivity)this.target;
                // The choice counts only while the poster model is ready and nothing is running.
                RunRequest poster = shareCardActivity.posterViewModel;
                if (!shareCardActivity.isSessionValid() || poster == null || !poster.isReady() || shareCardActivity.busy) {
                    return;
                }
                // The choice is stored on the activity's intent before the poster model reloads.
                shareCardActivity.getIntent().putExtra("share_confirmed_complete_route", b2);
                poster.confirmCompleteRoute(b2);
                return;
            }
            case 2: {
                final String s = (String)o;
                final RunActivity runActivity = (RunActivity)this.target;
                // The request is dropped unless all of these hold: the activity is active, the
                // variant is classic or rower_rpg, rowing is running, the training store and
                // session manager exist, and the signed-in user and account key still match those
                // stored on the screen.
                if (!runActivity.isActive() || (!"classic".equals(s) && !"rower_rpg".equals(s)) || !runActivity.rowingActive || runActivity.trainingStore == null || runActivity.sessionManager == null || !AppSupport.isCurrentUser(runActivity.sessionManager, runActivity.userId) || !Objects.equals(runActivity.accountKey, AppSupport.currentUserKey(runActivity.sessionManager))) {
                    return;
                }
                final String userId = runActivity.userId;
                // The client epoch and token the switch is checked against later.
                final String accountKey = runActivity.sessionManager.getClientEpoch();
                final String authToken = runActivity.sessionManager.getToken();
                JSONObject optJSONObject;
                JSONObject optJSONObject2;
                String optString;
                long optLong;
                try {
                    // The stored machine status needs an experience object in adventure mode. The
                    // current variant comes from experience.arcade.variant and defaults to
                    // classic, and picking the current variant again does nothing.
                    optJSONObject = new JSONObject(runActivity.trainingStore.getMachineStatusJson(userId, "rowing")).optJSONObject("experience");
                    if (optJSONObject == null || !"adventure".equals(optJSONObject.optString("mode"))) {
                        return;
                    }
                    optJSONObject2 = optJSONObject.optJSONObject("arcade");
                    optString = "classic";
                    if (optJSONObject2 != null) {
                        optString = optJSONObject2.optString("variant", optString);
                    }
                    if (s.equals(optString)) {
                        return;
                    }
                    // Long.MIN_VALUE marks a missing epoch, and a status without an epoch aborts
                    // the switch. Otherwise the epoch goes to the confirm listener.
                    optLong = optJSONObject.optLong("epoch", Long.MIN_VALUE);
                    if (optLong == Long.MIN_VALUE) {
                        return;
                    }
                }
                catch (Exception ex) {
                    return;
                }
                // Any earlier variant dialog is dismissed first, so only one is open at a time.
                if (runActivity.variantDialog != null) {
                    runActivity.variantDialog.dismiss();
                }
                // The one-element array lets listeners built before create() reach the dialog,
                // which is stored into the array once it exists.
                final androidx.appcompat.app.i[] array = { null };
                final DialogBuilder builder = new DialogBuilder(runActivity);
                final androidx.appcompat.app.e_2 alertController = (androidx.appcompat.app.e_2)builder.params;
                alertController.d = LanguageStrings.translate("\u5207\u6362\u865a\u62df\u73a9\u6cd5\uff1f", "Change the virtual game?");
                alertController.f = LanguageStrings.translate("\u65b0\u73a9\u6cd5\u7684\u76ee\u6807\u3001\u7ecf\u9a8c\u548c\u80fd\u91cf\u91cd\u65b0\u5f00\u59cb\uff1b\u8bfe\u7a0b\u8fdb\u5ea6\u3001\u8fd0\u52a8\u65f6\u957f\u3001\u8bb0\u5f55\u8ddd\u79bb\u548c\u5668\u68b0\u8bbe\u7f6e\u4fdd\u6301\u3002", "The new game starts its own targets, XP and energy. Course progress, workout time, recorded distance and machine settings stay the same.");
                builder.setNegativeButton(LanguageStrings.translate("\u7ee7\u7eed\u5f53\u524d\u73a9\u6cd5", "Keep current game"), null);
                // Confirming passes the user id, client epoch, token, chosen variant and status
                // epoch, all captured above, to VariantSwitchListener. The negative button has no
                // listener.
                builder.setPositiveButton(LanguageStrings.translate("\u5207\u6362\u73a9\u6cd5", "Change game"), new VariantSwitchListener(runActivity, array, userId, accountKey, authToken, s, optLong));
                final androidx.appcompat.app.i dialog = builder.create();
                runActivity.variantDialog = dialog;
                array[0] = dialog;
                dialog.setOnDismissListener(new DismissListener(runActivity, 2, array));
                runActivity.variantDialog.show();
                return;
            }
            case 1: {
                final String s2 = (String)o;
                final IndoorExhibitionActivity indoorExhibitionActivity = (IndoorExhibitionActivity)this.target;
                // The local game accepts only classic or rower_rpg and ignores the variant already
                // in use. It refuses changes during the first 90000 ms of a started game: a pick
                // at 60 s is ignored, and one at 95 s applies.
                if (!indoorExhibitionActivity.isActive() || (!"classic".equals(s2) && !"rower_rpg".equals(s2)) || (indoorExhibitionActivity.gameStarted && indoorExhibitionActivity.elapsedSinceStartMs() < 90000L) || s2.equals(indoorExhibitionActivity.variant)) {
                    return;
                }
                // A switch resets score, start flag, message and progress and gives the game a
                // fresh random id. The UI is refreshed before the state is persisted.
                indoorExhibitionActivity.variant = s2;
                indoorExhibitionActivity.score = 0L;
                indoorExhibitionActivity.gameStarted = false;
                indoorExhibitionActivity.lastMessage = "";
                indoorExhibitionActivity.gameId = UUID.randomUUID().toString();
                indoorExhibitionActivity.resetProgress();
                indoorExhibitionActivity.updateUi();
                indoorExhibitionActivity.persistState();
                return;
            }
            case 0: {
                final String s3 = (String)o;
                final EditText editText = (EditText)this.target;
                // The cursor is placed after the last character of the new text.
                editText.setText(s3);
                editText.setSelection(s3.length());
                return;
            }
            default: {
                final Boolean b3 = (Boolean)o;
                final ShareVideoActivity shareVideoActivity = (ShareVideoActivity)this.target;
                // Playback stops and the current video file and preview are released before any
                // rebuild.
                shareVideoActivity.getIntent().putExtra("share_confirmed_complete_route", b3);
                shareVideoActivity.videoView.stopPlayback();
                shareVideoActivity.videoFile = null;
                shareVideoActivity.previewView.releasePlayer();
                shareVideoActivity.lastPreviewKey = null;
                final MapExportViewModel viewModel = shareVideoActivity.viewModel;
                final Intent intent = shareVideoActivity.getIntent();
                final ExportState exportState = (ExportState)viewModel.state.getValue();
                // The export restarts only in stage 2, with a valid map and no cancel pending.
                // Otherwise the choice is just kept on the intent.
                if (exportState != null && exportState.stage == 2 && viewModel.hasValidMap() && !viewModel.cancelRequested) {
                    // The temp file, saved file and started flag are reset, so the next export
                    // begins from nothing.
                    viewModel.resetTempFile();
                    viewModel.savedFile = null;
                    viewModel.exportStarted = false;
                    viewModel.state.setValue(new ExportState(1, 0, "\u6b63\u5728\u8bfb\u53d6\u8fd9\u6b21\u8fd0\u52a8\u2026"));
                    // The run is read again with the new full-track choice.
                    viewModel.intentHandled = false;
                    viewModel.handleIntent(intent);
                }
                return;
            }
        }
    }
}
