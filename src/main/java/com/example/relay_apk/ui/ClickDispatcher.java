/*
 * Serves as one click listener for many screens, with the action code deciding what to do with
 * target. Most codes finish a specific activity. Others run a stored Runnable, toggle a panel,
 * step back through a multi-step form, or start or stop the relay service after a permission
 * check. Any code not listed dismisses target as a Dialog. The target's type must match its action
 * code, or the cast throws ClassCastException.
 */
package com.example.relay_apk.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import app.coach.CoachErrorHandler;
import app.video.MapExportViewModel;

import com.example.relay_apk.service.RelayService;

public final class ClickDispatcher implements View.OnClickListener {
    public final int action;
    public final Object target;

    public ClickDispatcher(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            default: {
                ((Dialog) target).dismiss();
                return;
            }
            case 0: {
                ((Runnable[]) target)[0].run();
                return;
            }
            case 1: {
                ((CompanionCoachActivity) target).finish();
                return;
            }
            case 2: {
                ((FullscreenMapActivity) target).finish();
                return;
            }
            case 3: {
                MainActivity host = (MainActivity) target;
                // Without permission, this click only requests it and does not start the service.
                if (host.hasLocationPermission()) {
                    // serviceRunning is the activity's own flag; the stop path updates it and the
                    // button here, and the start path delegates to startRelayService.
                    if (host.serviceRunning) {
                        host.stopService(new Intent(host, RelayService.class));
                        host.serviceButton.setText("Start Service");
                        host.serviceButton.setBackgroundColor(C.b_2.a(host, android.R.color.holo_blue_dark));
                        host.serviceRunning = false;
                    } else {
                        host.startRelayService();
                    }
                } else {
                    // From Android 12 (API S) the Bluetooth scan and connect permissions are
                    // requested with location; older versions ask for location only, all under
                    // request code 1001.
                    androidx.core.app.ActivityCompat.requestPermissions(
                            host,
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                    ? new String[]{
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.BLUETOOTH_SCAN,
                                    Manifest.permission.BLUETOOTH_CONNECT
                            }
                                    : new String[]{
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION
                            },
                            1001
                    );
                }
                return;
            }
            case 4: {
                ((RouteDrawActionRunnable) target).run();
                return;
            }
            case 5: {
                PlanIntakeActivity host = (PlanIntakeActivity) target;
                // The first step closes the screen; later steps go back one and redraw, for
                // example from step 2 to step 1.
                if (host.step == 0) host.finish();
                else {
                    host.step--;
                    host.renderStep();
                }
                return;
            }
            case 6: {
                CoachErrorHandler handler = (CoachErrorHandler) target;
                ((PlanIntakeActivity) handler.owner).nextStep();
                return;
            }
            case 7: {
                PlanPresetActivity host = (PlanPresetActivity) target;
                host.finish();
                return;
            }
            case 8: {
                RunPhotoGalleryActivity host = (RunPhotoGalleryActivity) target;
                host.finish();
                return;
            }
            case 9: {
                View panel = (View) target;
                // VISIBLE becomes GONE; both GONE and INVISIBLE become VISIBLE.
                panel.setVisibility(panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                return;
            }
            case 10: {
                ShareVideoActivity host = (ShareVideoActivity) target;
                MapExportViewModel vm = host.viewModel;
                // The view model's temp file is reset before the screen finishes, and this is
                // skipped if there is no view model.
                if (vm != null) vm.resetTempFile();
                host.finish();
                return;
            }
            case 11: {
                ((SubScreenActivity) target).finish();
                return;
            }
            case 12: {
                ((WeeklyReportActivity) target).finish();
                return;
            }
        }
    }
}
