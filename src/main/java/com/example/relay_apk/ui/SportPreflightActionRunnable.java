/*
 * Runs one pre-workout action on the sport preflight screen, picked by the action code given at
 * construction. Most codes first check the activity's session and then open a screen, request
 * location permission, or change route state. The start action moves through a fixed order of
 * checks: cancel a pending load, recreate on a sport-mode change, ask for fine location, then
 * either launch directly or start a background route load. The route-picker action builds a bottom
 * sheet in code and hands it to the activity, which fills it with local routes. The generation and
 * token counters on the activity are bumped here so each load or picker has its own number.
 */
package com.example.relay_apk.ui;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.account.AccountActions;
import app.permission.PermissionRequester;
import app.route.RouteUtils;
import app.session.SessionManager;
import app.workout.CoachHelpers;

import com.example.relay_apk.R;
import sheet.SheetDialog;

import java.io.File;
import java.util.Objects;

public final class SportPreflightActionRunnable implements Runnable {
    public final SportPreflightActivity activity;
    public final int action;

    public SportPreflightActionRunnable(SportPreflightActivity sportPreflightActivity, int i) {
        this.action = i;
        this.activity = sportPreflightActivity;
    }

    @Override
    public final void run() {
        final SportPreflightActivity sportPreflightActivity = this.activity;
        switch (this.action) {
            case 0:
                String[] strArr = SportPreflightActivity.warmupStepTitles;
                sportPreflightActivity.getClass();
                AccountActions.signOut(sportPreflightActivity);
                return;
            case 1:
                String[] strArr2 = SportPreflightActivity.warmupStepTitles;
                if (sportPreflightActivity.isSessionValid()) {
                    // The dialog is given a runnable with code 5, so it calls updatePacerLabel
                    // back through this same class.
                    LabelFormatter.showVirtualPacerDialog(sportPreflightActivity, sportPreflightActivity.ownerId, sportPreflightActivity.sportType, new SportPreflightActionRunnable(sportPreflightActivity, 5));
                    return;
                }
                return;
            case 2:
                String[] strArr3 = SportPreflightActivity.warmupStepTitles;
                if (sportPreflightActivity.isSessionValid()) {
                    // A tap while a route load is in flight cancels that load instead of starting
                    // a run.
                    if (sportPreflightActivity.activeLoad != null) {
                        sportPreflightActivity.cancelPendingLoad();
                        sportPreflightActivity.refreshState();
                        return;
                    }
                    // A mismatch between this screen's sport and the current sport mode rebuilds
                    // the activity rather than starting the wrong sport.
                    if (!Objects.equals(sportPreflightActivity.sportType, CoachHelpers.getCurrentSportMode(sportPreflightActivity))) {
                        sportPreflightActivity.recreate();
                        return;
                    }
                    if (!sportPreflightActivity.hasFineLocation()) {
                        sportPreflightActivity.requestLocationPermission();
                        return;
                    }
                    String selectedRoute = RouteUtils.getSelectedRoute(sportPreflightActivity, sportPreflightActivity.sportType);
                    // Non-running sports, or running with no selected route, launch directly. The
                    // exception is a selected route that differs from selectedRouteId or an indoor
                    // start button that is disabled; then only the status text changes. For
                    // example, an indoor sport with no route calls launchRun(null, null).
                    if (!RouteUtils.isRunningSport(sportPreflightActivity.sportType) || selectedRoute == null) {
                        if (selectedRoute != null && (!selectedRoute.equals(sportPreflightActivity.selectedRouteId) || !sportPreflightActivity.indoorStartButton.isEnabled())) {
                            sportPreflightActivity.routeStatusView.setText(sportPreflightActivity.getString(R.string.preflight_route_status_selected));
                            return;
                        } else {
                            sportPreflightActivity.launchRun(selectedRoute, null);
                            return;
                        }
                    }
                    // The load is built with loadGeneration + 1, and the field is then raised to
                    // that same value, so this load's generation equals the current one until
                    // another load starts.
                    ShareCardInfo shareCardInfo = new ShareCardInfo(sportPreflightActivity.ownerId, sportPreflightActivity.sportType, selectedRoute, new SessionManager(sportPreflightActivity), sportPreflightActivity.loadGeneration + 1);
                    sportPreflightActivity.activeLoad = shareCardInfo;
                    sportPreflightActivity.loadGeneration++;
                    sportPreflightActivity.requestToken++;
                    sportPreflightActivity.startButton.setText(sportPreflightActivity.getString(R.string.preflight_route_loading_start));
                    sportPreflightActivity.routeStatusView.setText(sportPreflightActivity.getString(R.string.preflight_route_status_loading));
                    new File(sportPreflightActivity.getNoBackupFilesDir(), "local_routes");
                    // Route loading runs on the background executor; the button and status text
                    // already show the loading state.
                    sportPreflightActivity.backgroundExecutor.execute(new PreflightTask(sportPreflightActivity, shareCardInfo, 0));
                    return;
                }
                return;
            case 3:
                String[] strArr4 = SportPreflightActivity.warmupStepTitles;
                sportPreflightActivity.cancelPendingLoad();
                // After cancelling, the state is refreshed only while the status view exists and
                // the activity is still alive.
                if (sportPreflightActivity.routeStatusView == null || sportPreflightActivity.isFinishing() || sportPreflightActivity.isDestroyed()) {
                    return;
                }
                sportPreflightActivity.refreshState();
                return;
            case 4:
                String[] strArr5 = SportPreflightActivity.warmupStepTitles;
                if (sportPreflightActivity.isSessionValid()) {
                    sportPreflightActivity.startActivity(new Intent(sportPreflightActivity, TrainerControlActivity.class).putExtra("trainer_machine_kind", "rowing"));
                    return;
                }
                return;
            case 5:
                String[] strArr6 = SportPreflightActivity.warmupStepTitles;
                sportPreflightActivity.updatePacerLabel();
                return;
            case 6:
                String[] strArr7 = SportPreflightActivity.warmupStepTitles;
                sportPreflightActivity.requestLocationPermission();
                return;
            case 7:
                SportPreflightActivity.showCyclingPreview(sportPreflightActivity);
                return;
            case 8:
                String[] strArr8 = SportPreflightActivity.warmupStepTitles;
                if (sportPreflightActivity.isSessionValid()) {
                    sportPreflightActivity.startActivity(new Intent(sportPreflightActivity, WorkoutPickerActivity.class));
                    return;
                }
                return;
            case 9:
                String[] strArr9 = SportPreflightActivity.warmupStepTitles;
                // The automatic location request happens at most once, tracked by
                // auto_location_requested. It is skipped when fine location is already granted,
                // the session is invalid or the flag is already set.
                if (!sportPreflightActivity.hasFineLocation() && sportPreflightActivity.isSessionValid() && !sportPreflightActivity.getSharedPreferences("sport_master_location_permission_v1", 0).getBoolean("auto_location_requested", false)) {
                    // When this condition holds, only the flag is stored and no request is made;
                    // otherwise the permission is requested and the flag stays unset.
                    if (PermissionRequester.shouldShowRationale(sportPreflightActivity) || C.g_2.a(sportPreflightActivity, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                        sportPreflightActivity.getSharedPreferences("sport_master_location_permission_v1", 0).edit().putBoolean("auto_location_requested", true).apply();
                        return;
                    } else {
                        sportPreflightActivity.requestLocationPermission();
                        return;
                    }
                }
                return;
            case 10:
                SportPreflightActivity.openDevices(sportPreflightActivity);
                return;
            case 11:
                String[] strArr10 = SportPreflightActivity.warmupStepTitles;
                if (sportPreflightActivity.isSessionValid()) {
                    sportPreflightActivity.startActivity(new Intent(sportPreflightActivity, TrainerControlActivity.class));
                    return;
                }
                return;
            case 12:
                String[] strArr11 = SportPreflightActivity.warmupStepTitles;
                if (sportPreflightActivity.isSessionValid()) {
                    sportPreflightActivity.cancelPendingLoad();
                    Dialog dialog = sportPreflightActivity.activeDialog;
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    // The picker bumps destroyToken and keeps the new value in j, which is later
                    // handed to loadLocalRoutes with the views it fills.
                    long j = sportPreflightActivity.destroyToken + 1;
                    sportPreflightActivity.destroyToken = j;
                    sportPreflightActivity.routePending = false;
                    SheetDialog bottomSheetDialog = new SheetDialog(sportPreflightActivity);
                    sportPreflightActivity.activeDialog = bottomSheetDialog;
                    LinearLayout linearLayout = new LinearLayout(sportPreflightActivity);
                    linearLayout.setOrientation(1);
                    // Padding is 20 dp horizontally and 18 dp vertically, converted to pixels.
                    linearLayout.setPadding(RunShareHelper.dpToPx(sportPreflightActivity, 20), RunShareHelper.dpToPx(sportPreflightActivity, 18), RunShareHelper.dpToPx(sportPreflightActivity, 20), RunShareHelper.dpToPx(sportPreflightActivity, 18));
                    linearLayout.setBackground(sportPreflightActivity.roundedBackground(-15263977, 587202559, 24));
                    linearLayout.setTag("preflight_route_picker");
                    LinearLayout linearLayout2 = new LinearLayout(sportPreflightActivity);
                    linearLayout2.setGravity(16);
                    // The zero width with weight 1 lets the title take all space left beside the
                    // close label.
                    linearLayout2.addView(sportPreflightActivity.createLabel(sportPreflightActivity.getString(R.string.preflight_route_picker_title), 21, R.color.ink_0, true), new LinearLayout.LayoutParams(0, -2, 1.0f));
                    TextView createLabel = sportPreflightActivity.createLabel("×", 25, R.color.ink_0, false);
                    createLabel.setGravity(17);
                    createLabel.setContentDescription(sportPreflightActivity.getString(R.string.preflight_route_picker_close_content_description));
                    createLabel.setTag("preflight_route_close");
                    // The close label gets a minimum 44 by 44 dp tap area.
                    createLabel.setMinWidth(RunShareHelper.dpToPx(sportPreflightActivity, 44));
                    createLabel.setMinHeight(RunShareHelper.dpToPx(sportPreflightActivity, 44));
                    createLabel.setOnClickListener(new DialogDismissListener(bottomSheetDialog, 2));
                    linearLayout2.addView(createLabel);
                    linearLayout.addView(linearLayout2);
                    TextView makeTextLine = RunShareHelper.makeTextLine(sportPreflightActivity, 12, sportPreflightActivity.getString(R.string.preflight_route_picker_offline_hint));
                    linearLayout.addView(makeTextLine);
                    ScrollView scrollView = new ScrollView(sportPreflightActivity);
                    scrollView.setVerticalScrollBarEnabled(false);
                    LinearLayout linearLayout3 = new LinearLayout(sportPreflightActivity);
                    linearLayout3.setOrientation(1);
                    scrollView.addView(linearLayout3);
                    // The route list gets zero height with weight 1, so it takes whatever height
                    // is left in the sheet.
                    linearLayout.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
                    View createActionButton = sportPreflightActivity.createActionButton(sportPreflightActivity.getString(R.string.preflight_route_manage_action), new ActionRunnable3(sportPreflightActivity, 6, bottomSheetDialog));
                    createActionButton.setTag("preflight_route_manage");
                    linearLayout.addView(createActionButton);
                    // The sheet content is fixed at 250 dp high and fills the width.
                    bottomSheetDialog.setContentView(linearLayout, new ViewGroup.LayoutParams(-1, RunShareHelper.dpToPx(sportPreflightActivity, 250)));
                    bottomSheetDialog.setOnDismissListener(new DismissListener(sportPreflightActivity, 5, bottomSheetDialog));
                    bottomSheetDialog.show();
                    // The container is looked up after show and may be null, so the transparent
                    // background (color 0) is applied only when it is found.
                    FrameLayout frameLayout = (FrameLayout) bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
                    if (frameLayout != null) {
                        frameLayout.setBackgroundColor(0);
                    }
                    // The list container and the hint line are passed in so the activity can fill
                    // them once local routes are read.
                    sportPreflightActivity.loadLocalRoutes(bottomSheetDialog, linearLayout3, makeTextLine, j);
                    return;
                }
                return;
            case 13:
                String[] strArr12 = SportPreflightActivity.warmupStepTitles;
                sportPreflightActivity.cancelPendingLoad();
                // Route navigation opens only when a route id is selected; a pending load is
                // cancelled either way.
                if (sportPreflightActivity.isSessionValid() && sportPreflightActivity.selectedRouteId != null) {
                    sportPreflightActivity.startActivity(new Intent(sportPreflightActivity, RouteNavigationActivity.class).putExtra("route_id", sportPreflightActivity.selectedRouteId));
                    return;
                }
                return;
            default:
                String[] strArr13 = SportPreflightActivity.warmupStepTitles;
                sportPreflightActivity.cancelPendingLoad();
                // The selection is cleared by storing a null route, and the state is refreshed
                // only when setSelectedRoute returns true.
                if (sportPreflightActivity.isSessionValid() && RouteUtils.setSelectedRoute(sportPreflightActivity, sportPreflightActivity.ownerId, sportPreflightActivity.sportType, null)) {
                    sportPreflightActivity.refreshState();
                    return;
                }
                return;
        }
    }
}
