/*
 * Finishes setting up a dialog once it is shown, with a mode chosen at construction picking the
 * branch and two untyped slots whose types depend on it. Bottom-sheet branches size and expand the
 * sheet; alert-dialog branches restyle buttons, move focus or attach a click handler and start a
 * delayed refresh. The owner and callback passed in must match the casts of the chosen mode, or
 * onShow throws ClassCastException.
 */
package com.example.relay_apk.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import compat.ColorResolver;
import app.journey.ActionClickListener;
import sheet.SheetDialog;
import androidx.core.view.ViewCompat;
import views.ViewRegistry;

import com.example.relay_apk.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.WeakHashMap;

public final class DialogShowListener2 implements DialogInterface.OnShowListener {
    public final int mode;
    public final Object owner;
    public final KeyEvent.Callback callback;

    @Override
    public final void onShow(DialogInterface dialog) {
        KeyEvent.Callback nativeLibraryDir = callback;
        Object backupPath = owner;
        switch (mode) {
            // Mode 0 expects the owner to be a BodyMeasureSheet and the callback to be the host
            // Activity used for display metrics.
            case 0:
                SheetDialog bottomSheetDialog = ((BodyMeasureSheet) backupPath).dialog;
                FrameLayout bottomSheet = (FrameLayout) bottomSheetDialog.findViewById(
                        R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    // Sheet height is 90% of the screen height; for example a 2000 px tall display
                    // gives Math.round(2000 * 0.9) = 1800 px.
                    int height = Math.round((float) ((Activity) nativeLibraryDir)
                            .getResources().getDisplayMetrics().heightPixels * 0.9f);
                    bottomSheet.getLayoutParams().height = height;
                    bottomSheet.setBackgroundColor(0);
                    BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                    behavior.setSkipCollapsed(true);
                    // Skipping the collapsed state and setting state 3
                    // (BottomSheetBehavior.STATE_EXPANDED) opens the sheet fully instead of at a
                    // peek height.
                    behavior.setState(3);
                }
                if (bottomSheetDialog.getWindow() != null) {
                    // Mode 16 is SOFT_INPUT_ADJUST_RESIZE, so the window resizes when the keyboard
                    // appears and input fields in the sheet stay visible.
                    bottomSheetDialog.getWindow().setSoftInputMode(16);
                }
                break;
            case 1:
                boolean fileTransferServiceJob = RunActivity.sessionActive;
                RunActivity runActivity = (RunActivity) backupPath;
                AlertDialog alertDialog = (AlertDialog) nativeLibraryDir;
                // Button -1 is the positive button and -2 the negative one; focus is moved to the
                // negative button so a key press does not confirm by default.
                alertDialog.getButton(-1).setTextColor(ColorResolver.getColor(runActivity, 2131034227));
                Button negativeButton = alertDialog.getButton(-2);
                negativeButton.setFocusableInTouchMode(true);
                negativeButton.requestFocus();
                break;
            case 2:
                int[] stageTitles = SaveRunActivity.STAGE_TITLE_IDS;
                SaveRunActivity saveRunActivity = (SaveRunActivity) backupPath;
                AlertDialog confirmDialog = (AlertDialog) nativeLibraryDir;
                // The positive button gets its own click listener, replacing AlertDialog's default
                // handler, which dismisses the dialog on any press.
                confirmDialog.getButton(-1).setOnClickListener(new ActionClickListener(
                        saveRunActivity, 14, confirmDialog));
                saveRunActivity.sendStretchCoachText();
                // The activity's refresh runnable is scheduled 8 seconds after the dialog appears,
                // on the activity's main handler.
                saveRunActivity.mainHandler.postDelayed(saveRunActivity.refreshRunnable, 8000L);
                break;
            default:
                // The default mode expects the owner to be a SheetDialog and the callback to be
                // the sheet's content view.
                SheetDialog bottomSheetDialog2 = (SheetDialog) backupPath;
                View sheetView = bottomSheetDialog2.findViewById(R.id.design_bottom_sheet);
                if (sheetView != null) {
                    sheetView.setBackgroundColor(0);
                }
                // The behavior is created on demand if the sheet has not built it yet, so the
                // calls below have an instance to configure.
                if (bottomSheetDialog2.behavior == null) {
                    bottomSheetDialog2.ensureBehavior();
                }
                BottomSheetBehavior sheetBehavior = bottomSheetDialog2.behavior;
                sheetBehavior.setSkipCollapsed(true);
                if (sheetBehavior == null) {
                    bottomSheetDialog2.ensureBehavior();
                }
                bottomSheetDialog2.behavior.setState(3);
                WeakHashMap views = ViewRegistry.views;
                // Requests a fresh insets pass for the content view so any insets listener on it
                // can apply padding now that the sheet is laid out.
                ViewCompat.requestApplyInsets((View) nativeLibraryDir);
                break;
        }
    }

    public DialogShowListener2(Object dialog, KeyEvent.Callback callback,
                               int i) {
        this.mode = i;
        this.owner = dialog;
        this.callback = callback;
    }
}
