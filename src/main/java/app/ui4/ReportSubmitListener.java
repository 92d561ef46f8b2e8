/*
 * Submits a report on one coach chat message from a dialog. It checks that the chat session is
 * unchanged, reads the picked reason and an optional note into a JSON body, and posts the body to
 * the message's report endpoint. Before the request, the positive button is disabled and messageId
 * is recorded in renderedIds. A RouteDraft with mode 4 receives the response together with the
 * dialog and the status view.
 */
package app.ui4;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.session.Account;
import app.session.CoachApiClient;
import app.intercom.RouteDraft;

public final class ReportSubmitListener implements android.view.View.OnClickListener {
    public final long sessionId;
    public final long messageId;
    public final AlertDialog dialog;
    public final EditText noteInput;
    public final RadioGroup reasonGroup;
    public final String[] reasons;
    public final TextView statusView;
    public final Account session;
    public final CoachChatFragment coachFragment;

    @Override
    public final void onClick(android.view.View view) {
        CoachChatFragment coachFragment = this.coachFragment;
        Account session = this.session;
        // 会话已切换或账号不一致时直接关闭对话框
        if (session != coachFragment.chatSession
                || !session.isOwnedBy(coachFragment.chatClient)
                || sessionId != coachFragment.sessionEpoch) {
            dialog.dismiss();
            return;
        }
        // The reason is the checked button's position among reasonGroup's children, so the
        // children must be in the same order as reasons. With nothing checked the id is -1,
        // findViewById returns null and the index is -1.
        int reason = reasonGroup.indexOfChild(reasonGroup.findViewById(reasonGroup.getCheckedRadioButtonId()));
        if (reason < 0 || reason >= reasons.length) {
            // An invalid pick leaves the dialog open with the button still enabled.
            return;
        }
        org.json.JSONObject body = new org.json.JSONObject();
        try {
            body.put("reason", reasons[reason]);
            String note = noteInput.getText().toString().trim();
            if (!note.isEmpty()) {
                body.put("note", note);
            }
        } catch (org.json.JSONException ex) {
            return;
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        coachFragment.renderedIds.add(messageId);
        // For messageId 42 the path is /coach/chat/42/report.
        CoachApiClient.getInstance(coachFragment.chatClient).postToSession(
                "/coach/chat/" + messageId + "/report",
                body,
                session.userId,
                session.token,
                new RouteDraft(4, sessionId, messageId, coachFragment, statusView, dialog));
    }

    public ReportSubmitListener(long sessionId, long messageId, AlertDialog dialog, EditText noteInput, RadioGroup reasonGroup, TextView statusView, Account session, CoachChatFragment coachFragment, String[] reasons) {
        this.coachFragment = coachFragment;
        this.session = session;
        this.sessionId = sessionId;
        this.dialog = dialog;
        this.reasonGroup = reasonGroup;
        this.reasons = reasons;
        this.noteInput = noteInput;
        this.messageId = messageId;
        this.statusView = statusView;
    }
}
