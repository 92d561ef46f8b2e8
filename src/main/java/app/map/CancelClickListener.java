package app.map;

import android.content.DialogInterface;

/** The cancel button of a dialog: cancels it, so its cancel and dismiss listeners run. */
public final class CancelClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
