/*
 * Handles the buttons of a save-run bottom sheet by action code. Codes 0 to 5 set postRunConsumed
 * and dismiss the dialog. Codes 3, 4 and 5 then add a scroll, the share screen or the stretch
 * dialog. Any other code dismisses without setting the flag and opens the achievements screen.
 */
package com.example.relay_apk.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ScrollView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/** Listener dei pulsanti del dialog di SaveRunActivity. */
public final class SaveRunDialogClickListener implements View.OnClickListener {
    public final int action;
    public final SaveRunActivity activity;
    public final BottomSheetDialog dialog;

    public SaveRunDialogClickListener(SaveRunActivity activity, BottomSheetDialog dialog, int action) {
        this.action = action;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0:
                activity.postRunConsumed = true;
                dialog.dismiss();
                break;
            case 1:
                activity.postRunConsumed = true;
                dialog.dismiss();
                break;
            case 2:
                activity.postRunConsumed = true;
                dialog.dismiss();
                break;
            case 3:
                activity.postRunConsumed = true;
                dialog.dismiss();
                // The scroll is posted to the ScrollView's queue rather than run inline, and it is
                // skipped unless the session is active.
                if (activity.isSessionActive()) {
                    ScrollView scrollView = (ScrollView) activity.findViewById(2131231923);
                    View target = activity.findViewById(2131231878);
                    scrollView.post(new ActivityAction3(scrollView, 28, target));
                }
                break;
            case 4:
                activity.postRunConsumed = true;
                dialog.dismiss();
                // Share opens whatever the session state, with a null argument.
                activity.openShare(null);
                break;
            case 5:
                activity.postRunConsumed = true;
                dialog.dismiss();
                if (activity.isSessionActive()) {
                    activity.maybeShowStretchDialog();
                }
                break;
            // This branch leaves postRunConsumed unchanged and opens achievements only while the
            // session is active.
            default:
                dialog.dismiss();
                if (activity.isSessionActive()) {
                    activity.startActivity(new Intent(activity, SubScreenActivity.class).putExtra("screen", "achievements"));
                }
                break;
        }
    }
}
