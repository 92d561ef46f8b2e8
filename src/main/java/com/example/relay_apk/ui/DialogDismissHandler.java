/*
 * Runs cleanup when one of several dialogs is dismissed, using a mode chosen at construction to
 * pick the branch and three untyped slots whose real types depend on that mode. The owner slot
 * holds the screen or manager that tracks the dialog, and the first and second slots hold the
 * extra objects that branch needs, such as a view and bitmap, a scanner and callback, or the
 * dialog and activity to compare against. Callers must pass objects of the exact types the chosen
 * branch casts to, or the dismiss callback throws ClassCastException.
 */
package com.example.relay_apk.ui;

import android.app.Activity;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ImageView;

import com.example.relay_apk.ui.widget.RouteMapView;

import app.map.LocationConsentController;
import app.lock.DialogState;
import app.lock.UpdatePromptManager;
import app.ui4.BindingResult;
import app.ui4.HeartRateScanCallback;
import app.ui4.LabelHolder;
import app.ui4.LeaderboardFragment;
import app.ui4.PageFragment;
import sheet.SheetDialog;
import app.workout.SwitchRunnable;

public final class DialogDismissHandler implements DialogInterface.OnDismissListener {
    /**
     * Branch selector; values 0 to 3 pick specific cases and any other value runs the
     * update-prompt cleanup.
     */
    public final int mode;
    public final Object owner;
    public final Object first;
    public final Object second;

    @Override
    public final void onDismiss(DialogInterface dialog) {
        int index = mode;
        Object targetInstance = owner;
        switch (index) {
            case 0:
                // Clears the activity's dialog reference and detaches the bitmap from the image
                // view before recycling it, so the view never draws a recycled bitmap.
                RunActivity runActivity = (RunActivity) targetInstance;
                runActivity.confirmDialog = null;
                ImageView imageView = (ImageView) first;
                imageView.setImageDrawable(null);
                Bitmap bitmap = (Bitmap) second;
                bitmap.recycle();
                break;
            case 1:
                int[] stageTitles = SaveRunActivity.STAGE_TITLE_IDS;
                SaveRunActivity fileTransferServiceJob = (SaveRunActivity) targetInstance;
                RouteMapView routeMapView = (RouteMapView) first;
                routeMapView.pauseMap();
                // The dialog field is cleared only if it still refers to this dialog, so a newer
                // dialog shown in the meantime keeps its reference.
                if (fileTransferServiceJob.postRunDialog == (android.app.Dialog) second) {
                    fileTransferServiceJob.postRunDialog = null;
                }
                // Follow-up steps are posted only while the activity is resumed, step 2 after 250
                // ms and, if prompts are enabled, step 4 after 300 ms, so they run in that order
                // after the dismissal settles.
                if (fileTransferServiceJob.resumed) {
                    fileTransferServiceJob.titleView.postDelayed(
                            new SaveRunStepRunnable(fileTransferServiceJob, 2), 250);
                }
                if (fileTransferServiceJob.postRunPromptsEnabled
                        && fileTransferServiceJob.resumed) {
                    fileTransferServiceJob.titleView.postDelayed(
                            new SaveRunStepRunnable(fileTransferServiceJob, 4), 300);
                }
                break;
            case 2:
                // Stops the heart-rate BLE scan that was running while the dialog was open, using
                // the context, scanner and callback captured at construction.
                PageFragment.stopScan(
                        (Context) targetInstance,
                        (BluetoothLeScanner) first,
                        (HeartRateScanCallback) second);
                break;
            case 3:
                LeaderboardFragment editText = (LeaderboardFragment) targetInstance;
                EditText bindingResult = editText.reportInput;
                // Typed report text is copied to the label holder only when the input still exists
                // and the fragment's pending run id equals the result's id, so text is not
                // attached to a different run.
                if (bindingResult != null
                        && editText.reportRunId
                                == ((BindingResult) first).id) {
                    String labelHolder = bindingResult.getText().toString();
                    ((LabelHolder) second).text = labelHolder;
                }
                // All report fields are reset even when nothing was copied, leaving the fragment
                // ready for a new report dialog.
                editText.reportDialog = null;
                editText.reportInput = null;
                editText.reportCounter = null;
                editText.reportRunId = 0;
                break;
            default:
                UpdatePromptManager updatePromptManager = (UpdatePromptManager) targetInstance;
                // Acts only if the manager's current dialog is the one captured at construction; a
                // stale dismissal of an older dialog changes nothing.
                if (updatePromptManager.dialog == first) {
                    updatePromptManager.dialog = null;
                    DialogState dialogState = updatePromptManager.state;
                    // The shown flag is written under the DialogState lock because other code can
                    // read or update it from other threads.
                    synchronized (dialogState) {
                        dialogState.shown = false;
                    }
                    updatePromptManager.mainHandler.post(new SwitchRunnable(18, updatePromptManager));
                    LocationConsentController controller = LocationConsentController.instance;
                    // The consent controller is refreshed only when it exists and is bound to the
                    // same activity that was captured with this dialog.
                    if (controller != null && controller.activityRef.get() == (Activity) second) {
                        LocationConsentController.instance.refresh();
                    }
                }
                break;
        }
    }

    public DialogDismissHandler(Object target, Object task, Object prepared, int index) {
        mode = index;
        owner = target;
        first = task;
        second = prepared;
    }
}
