/*
 * Forwards cancellation to a listener that can be set from outside and lets the dialog to show be
 * supplied from outside. When no dialog is supplied, onCreateDialog turns off dialog display and
 * returns one empty AlertDialog, built lazily and reused on later calls.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import app.util.Checks;

public class CancelableDialogFragment extends DialogFragment {
    public DialogInterface.OnCancelListener cancelListener;
    public AlertDialog createdDialog;
    public AlertDialog dialog;

    public CancelableDialogFragment() {}

    @Override
    public final void onCancel(DialogInterface di) {
        // The field is copied to a local so the null check and the call see the same value.
        DialogInterface.OnCancelListener listener = cancelListener;
        if (listener != null) {
            listener.onCancel(di);
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        AlertDialog dialog = this.dialog;
        if (dialog != null) return dialog; else {
            setShowsDialog(false);
            // The fallback dialog is built at most once per fragment instance, and each later call
            // returns that same object.
            if (createdDialog == null) {
                Activity activity = getActivity();
                Checks.checkNotNull(activity);
                createdDialog = new AlertDialog.Builder(activity).create();
            }
            return createdDialog;
        }
    }

    public CancelableDialogFragment(int i) {}
}
