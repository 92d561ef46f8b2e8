/*
 * Handles clicks for dialogs in several activities, choosing the branch by mode and casting the
 * four untyped slots to the types that branch expects. The input branches report problems with
 * setError on the field and leave the dialog open, and they dismiss it once input passes or the
 * owning screen is no longer valid. Accepted input is handed on: a route rename to a background
 * worker, a lap total to navigation, a record name to the recording service as a stop intent, and
 * HUD and companion commands to RunActivity.
 */
package com.example.relay_apk.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.relay_apk.run.RunRecordingService;

import java.util.WeakHashMap;

import app.jaldaren.session.JaldaRenManager;
import app.device.GlassAuthHelper;
import app.device.HudSessionManager;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.plan.AdaptationRequest;
import app.route.NavigationSnapshot;
import app.route.RouteSummary;
import app.session.Account;
import sheet.SheetDialog;
import app.relay.Utils;

// Click listener for several dialogs, selected by mode.
public final class DialogClickHandler implements View.OnClickListener {
    /**
     * Selects the branch in onClick; modes 0 to 5 each have a branch and any other value falls to
     * the HUD branch.
     */
    public final int mode;
    public final Object owner;
    public final Object input;
    public final Object dialog;
    public final Object extra;

    /**
     * The activity lands in owner, the name input in input, the draft in extra and the dialog in
     * dialog; the mode must match these types.
     */
    public DialogClickHandler(AppCompatActivity activity, EditText nameInput, Object deviceDraft, androidx.appcompat.app.AlertDialog dialog, int mode) {
        this.mode = mode;
        this.owner = activity;
        this.input = nameInput;
        this.extra = deviceDraft;
        this.dialog = dialog;
    }

    /**
     * Fixes mode 2, renaming a route from the library screen.
     */
    public DialogClickHandler(RouteLibraryActivity activity, androidx.appcompat.app.AlertDialog dialog, EditText nameInput, RouteSummary route) {
        this.mode = 2;
        this.owner = activity;
        this.dialog = dialog;
        this.input = nameInput;
        this.extra = route;
    }
    /**
     * Slot names do not fit every branch: the HUD branch reads a HudSessionManager from dialog and
     * an AlertDialog from input.
     */
    public DialogClickHandler(Object owner, Object session, Object revision, Object completion, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.input = session;
        this.dialog = revision;
        this.extra = completion;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        if (mode == 0) {
            Runnable action = (Runnable) this.extra;
            int isSessionValid = CompanionCoachActivity.INITIAL_STATE;
            // When the session check fails for this account, the dialog just closes without
            // running the action.
            if (!((CompanionCoachActivity) this.owner).session((Account) this.input)) {
                ((androidx.appcompat.app.AlertDialog) this.dialog).dismiss();
                return;
            }
            // An IllegalArgumentException from the action keeps the dialog open and shows the
            // exception message as its title; other exceptions propagate.
            try {
                action.run();
                ((androidx.appcompat.app.AlertDialog) this.dialog).dismiss();
            } catch (IllegalArgumentException exc) {
                ((androidx.appcompat.app.AlertDialog) this.dialog).setTitle(exc.getMessage());
            }
            return;
        } else if (mode == 1) {
            ((SheetDialog) this.owner).dismiss();
            // The sheet is dismissed in every case; GrowthActivity is opened only when eligible
            // and when the current screen is not already a GrowthActivity.
            if (((SessionViewModel) this.input).isEligible((RouteDraftSnapshot) this.dialog)) {
                AppCompatActivity summary = (AppCompatActivity) this.extra;
                if (!(summary instanceof GrowthActivity)) {
                    summary.startActivity(new Intent(summary, GrowthActivity.class));
                    return;
                }
                return;
            }
            return;
        } else if (mode == 2) {
            RouteLibraryActivity runnable = (RouteLibraryActivity) this.owner;
            androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) this.dialog;
            EditText input = (EditText) this.input;
            RouteSummary route = (RouteSummary) this.extra;
            int requestCode = RouteLibraryActivity.INITIAL_STATE;
            // If the screen's scope is no longer valid, the dialog closes without saving.
            if (!runnable.isScopeValid()) {
                dialog.dismiss();
                return;
            }
            String name = Utils.readText(input);
            // An empty name keeps the dialog open with an error on the field.
            if (name.isEmpty()) {
                input.setError("请输入路线名称");
                return;
            }
            dialog.dismiss();
            runnable.statusView.setText(LanguageStrings.localize(LanguageText.app, "正在保存名称…"));
            // After the status text shows saving, the rename runs on the activity's worker through
            // a mode 1 RouteLibraryRunnable.
            runnable.worker.execute(new RouteLibraryRunnable(runnable, route, name, 1));
            return;
        } else if (mode == 3) {
            EditText input = (EditText) this.input;
            int requestCode = RouteNavigationActivity.DEFAULT_RESULT_CODE;
            RouteNavigationActivity runnable = (RouteNavigationActivity) this.owner;
            int laps;
            try {
                // Non-numeric input such as "abc" throws NumberFormatException and leaves the
                // dialog open with an error.
                laps = Integer.parseInt(input.getText().toString().trim());
            } catch (NumberFormatException e) {
                input.setError("请输入整数圈数");
                return;
            }
            // Accepts 1 to 100 and no fewer than the laps already completed: with 5 completed, 4
            // is rejected while 5 or 12 pass.
            if (laps < 1 || laps > 100 || laps < ((NavigationSnapshot) this.extra).completedLaps) {
                input.setError("总圈数须为 1—100，且不少于已完成圈数");
                return;
            }
            ((androidx.appcompat.app.AlertDialog) this.dialog).dismiss();
            runnable.sendCommand((NavigationSnapshot) this.extra, "SET_TOTAL_LAPS", laps);
            return;
        } else if (mode == 4) {
            boolean zero = RunActivity.authPromptShown;
            RunActivity runnable = (RunActivity) this.owner;
            EditText input = (EditText) this.input;
            String name = input.getText().toString().trim();
            if (name.isEmpty()) {
                // A name that is empty after trimming is rejected before the character scan.
                input.setError(runnable.getString(2131825111));
                return;
            }
            int length = name.length();
            int i = 0;
            // Scans every character, and a single ISO control character, such as a newline inside
            // the name, rejects it.
            while (true) {
                if (i < length) {
                    if (Character.isISOControl(name.charAt(i))) {
                        input.setError(runnable.getString(2131825112));
                        return;
                    } else {
                        i++;
                    }
                } else {
                    AdaptationRequest request = (AdaptationRequest) this.extra;
                    // If stopping is not allowed for this request, the dialog closes and no intent
                    // is sent.
                    if (!runnable.canStopRecording(request)) {
                        ((androidx.appcompat.app.AlertDialog) this.dialog).dismiss();
                        return;
                    }
                    // Remembers the request before the service is asked to stop.
                    runnable.pendingStopRequest = request;
                    // The stop intent carries the record name and the request's fields under fixed
                    // extra keys.
                    Intent intent = new Intent(runnable, RunRecordingService.class).setAction("fpsr.run.STOP").putExtra("record_name", name).putExtra("activity_owner", request.sessionId).putExtra("activity_session_id", request.actionId).putExtra("local_run_id", request.previousRevision).putExtra("terminal_token", request.adaptationType).putExtra("started_at_ms", request.createdAtNanos);
                    runnable.startService(intent);
                    ((androidx.appcompat.app.AlertDialog) this.dialog).dismiss();
                    return;
                }
            }
        } else if (mode != 5) {
            boolean zero2 = RunActivity.authPromptShown;
            RunActivity runnable = (RunActivity) this.owner;
            WeakHashMap pendingActivities = GlassAuthHelper.pendingActivities;
            HudSessionManager hud = (HudSessionManager) this.dialog;
            // When the HUD is not ready and no token is stored, authorization starts; with a
            // token, authorization is checked and the sensor status refreshed. Either way the
            // dialog closes first.
            if (!hud.isReady()) {
                boolean z2 = GlassAuthHelper.hasToken(runnable);
                Dialog ok = (AlertDialog) this.input;
                if (!z2) {
                    ok.dismiss();
                    GlassAuthHelper.startAuthorization(runnable, false);
                    return;
                }
                ok.dismiss();
                GlassAuthHelper.checkAuthorization(runnable);
                runnable.updateSensorStatus();
                return;
            }
            boolean zero3 = false;
            // Any failure in tryRefreshHud is treated like a false result.
            try {
                zero3 = hud.tryRefreshHud();
            } catch (Throwable th) {
            }
            // A successful refresh shows a fixed string, otherwise the toast shows the HUD status
            // text; the extra task then runs in both cases.
            Toast.makeText(runnable, zero3 ? runnable.getString(2131825141) : runnable.hudStatusText(hud), 0).show();
            ((UiUpdateTask) this.extra).run();
            return;
        } else {
            boolean zero4 = RunActivity.authPromptShown;
            RunActivity runnable = (RunActivity) this.owner;
            ((TextView[]) this.input)[0].setText(runnable.getString(2131825140));
            runnable.sendWithRetry((JaldaRenManager) this.dialog, 0, (UiUpdateTask) this.extra);
            return;
        }
    }
}
