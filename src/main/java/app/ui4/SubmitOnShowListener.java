/*
 * Attaches the report dialog's confirm handler once the dialog is showing, since getButton can
 * return null before then. Every captured value (message and client ids, input views, labels,
 * account and host) is passed unchanged to a ReportSubmitListener. Replacing the button's own
 * listener stops the dialog from closing by itself on confirm, so closing depends on that
 * listener.
 */
package app.ui4;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.session.Account;

public final class SubmitOnShowListener implements DialogInterface.OnShowListener {
    public final CoachChatFragment host;
    public final AlertDialog dialog;
    public final Account session;
    /**
     * Both ids are only stored and forwarded; nothing here reads them.
     */
    public final long messageId, targetClientId;
    public final RadioGroup typeGroup;
    public final String[] labels;
    public final EditText detail;
    public final TextView errorView;

    public SubmitOnShowListener(long messageId, long targetClientId, AlertDialog dialog,
                                EditText detail, RadioGroup typeGroup, TextView errorView,
                                Account session, CoachChatFragment host, String[] labels) {
        this.host = host;
        this.dialog = dialog;
        this.session = session;
        this.messageId = messageId;
        this.targetClientId = targetClientId;
        this.typeGroup = typeGroup;
        this.labels = labels;
        this.detail = detail;
        this.errorView = errorView;
    }

    @Override
    public final void onShow(DialogInterface ignored) {
        // 确定按钮的点击交给 ReportSubmitListener 处理
        View button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(new ReportSubmitListener(messageId, targetClientId, dialog,
                detail, typeGroup, errorView, session, host, labels));
    }
}
