/*
 * When a dialog is cancelled, moves the spinner back to the position in slot 0 of the shared
 * selection array, so a custom entry chosen in CustomOptionSelectListener does not stay selected.
 */
package app.ui4;

import android.content.DialogInterface;
import android.widget.Spinner;

public final class SpinnerCancelListener implements DialogInterface.OnCancelListener
{
    public final Spinner spinner;
    public final int[] selection;

    public SpinnerCancelListener(Spinner spinner, int[] selection)
    {
        this.spinner = spinner;
        this.selection = selection;
    }

    @Override public final void onCancel(DialogInterface dialog)
    {
        int i = this.selection[0];
        this.spinner.setSelection(i);
    }
}
