/*
 * Runs when the dialog appears and removes the line limit and ellipsis from the dialog's message
 * view.
 */
package app.map;

import android.content.DialogInterface;
import android.widget.TextView;

public final class DialogShowListener implements DialogInterface.OnShowListener {
        public final androidx.appcompat.app.i dialog;

        public DialogShowListener(androidx.appcompat.app.i dialog) {
            this.dialog = dialog;
        }

        @Override
        public final void onShow(DialogInterface ignored) {
            // Let the message wrap over as many lines as it needs.
            TextView messageView = (TextView) dialog.findViewById(2131230826);
            // findViewById gives null when the dialog has no view with that id, and in that case
            // the dialog is left unchanged.
            if (messageView != null) {
                messageView.setSingleLine(false);
                messageView.setMaxLines(Integer.MAX_VALUE);
                messageView.setEllipsize(null);
            }
        }
    }
