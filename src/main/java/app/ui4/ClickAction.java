/*
 * Dispatches a click to one of four fragment actions chosen by kind, with key and payload meaning
 * something different in each branch. Each branch first checks that the click still belongs to the
 * current request, account or week, and does nothing if it does not. Kind 0 confirms a
 * proposal-draft retry, kind 1 builds a report dialog for a coach reply, kind 2 opens the plan
 * builder with a weekly draft, and any other kind opens a saved run's history.
 */
package app.ui4;

import android.app.AlertDialog;
import android.view.View;
import android.widget.RadioButton;

public final class ClickAction implements android.view.View.OnClickListener {
    public final int kind;
    public final androidx.fragment.app.Fragment owner;
    public final long key;
    public final Object payload;

    public ClickAction(androidx.fragment.app.Fragment owner, long key, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.key = key;
        this.payload = payload;
    }

    @Override
    public final void onClick(android.view.View v) {
        long j = key;
        switch (kind) {
            case 0:
                app.ui4.CoachChatFragment chatFragment = (app.ui4.CoachChatFragment) owner;
                app.plan.CoachProposal proposal = (app.plan.CoachProposal) payload;
                // A stale request id means the proposal belongs to an earlier chat request, so the
                // click is ignored.
                if (!chatFragment.isCurrentRequest(j)) {
                    break;
                }
                // A proposal whose id is already in draftKeys gets no dialog, so repeated taps
                // cannot stack confirmations for the same draft.
                if (chatFragment.draftKeys.contains(proposal.proposalId)) {
                    break;
                }
                app.ui.dialog.DialogBuilder dialogBuilder = new app.ui.dialog.DialogBuilder(chatFragment.O());
                ((androidx.appcompat.app.e_2)dialogBuilder.target).d = proposal.title;
                StringBuilder builder = new StringBuilder().append(proposal.buildSummaryText());
                ((androidx.appcompat.app.e_2)dialogBuilder.target).f = app.journey.TextJoiner.appendTranslated(app.i18n.LanguageStrings.app, "\n\n仅重试同一草稿操作，不会自动采用、预约或开练。", builder);
                dialogBuilder.setNegativeButton(app.i18n.LanguageText.translate(app.i18n.LanguageStrings.app, "取消"), null);
                // The retry runs only from the positive button, through DialogClickListener
                // carrying the same request id and proposal.
                dialogBuilder.setPositiveButton(app.i18n.LanguageText.translate(app.i18n.LanguageStrings.app, "确认重试"), new app.ui4.DialogClickListener(chatFragment, j, proposal, 0));
                dialogBuilder.show();
                break;
            case 1:
                app.ui4.CoachChatFragment reportFragment = (app.ui4.CoachChatFragment) owner;
                android.widget.TextView view = (android.widget.TextView) payload;
                android.app.Dialog dialogSnapshot = reportFragment.dialog;
                // Only one report dialog may be open at a time, and message ids in failedIds get
                // no dialog.
                if ((dialogSnapshot != null && dialogSnapshot.isShowing()) || reportFragment.failedIds.contains(j)) {
                    break;
                }
                // An id in renderedIds only triggers a toast saying a report is being submitted.
                if (reportFragment.renderedIds.contains(j)) {
                    app.journey.TextJoiner.showToast(app.i18n.LanguageStrings.app, "举报正在提交，请稍候", reportFragment.O(), 0);
                    break;
                }
                app.session.Account accountSnapshot = reportFragment.chatSession;
                // The account snapshot must still match the chat client, and the same snapshot is
                // passed to the submit listener, so the listener receives the account seen at
                // click time.
                if (accountSnapshot == null || !accountSnapshot.matches(reportFragment.chatClient)) {
                    break;
                }
                // Non-positive message ids are not reportable.
                if (j <= 0L) {
                    break;
                }
                // The session epoch is captured now and handed to the submit listener along with
                // the other click-time state.
                long epoch = reportFragment.sessionEpoch;
                // reasonLabels and reasonCodes are parallel arrays, and the loop below adds
                // exactly five buttons in the same order. The label at index i therefore pairs
                // with reasonCodes[i]; for example, index 3 pairs with medical.
                String[] reasonLabels = new String[] { "内容不安全", "有害建议", "违法内容", "医疗误导", "其他" };
                String[] reasonCodes = new String[] { "content_safety", "harmful", "illegal", "medical", "other" };
                android.widget.LinearLayout layout = new android.widget.LinearLayout(reportFragment.O());
                layout.setOrientation(1);
                layout.setPadding(reportFragment.dp(24.0f), reportFragment.dp(8.0f), reportFragment.dp(24.0f), 0);
                android.widget.TextView notice = new android.widget.TextView(reportFragment.O());
                notice.setText(app.i18n.LanguageText.translate(app.i18n.LanguageStrings.app, "提交后，这条回复和你的说明会发送给运动大师客服审核。"));
                notice.setTextSize(2, 13.0f);
                layout.addView(notice);
                android.widget.RadioGroup reasonGroup = new android.widget.RadioGroup(reportFragment.O());
                for (int index = 0; index < 5; index = index + 1) {
                    RadioButton rb = new android.widget.RadioButton(reportFragment.O());
                    rb.setId(View.generateViewId());
                    rb.setText(reasonLabels[index]);
                    rb.setTextSize(2, 13.0f);
                    reasonGroup.addView(rb);
                    // The first reason is preselected, so the group never starts with no checked
                    // button.
                    if (index == 0) {
                        rb.setChecked(true);
                    }
                }
                layout.addView(reasonGroup);
                android.widget.EditText editText = new android.widget.EditText(reportFragment.O());
                editText.setHint(app.i18n.LanguageText.translate(app.i18n.LanguageStrings.app, "补充说明（可选，最多 500 字）"));
                editText.setSingleLine(false);
                editText.setMinLines(2);
                // The length filter enforces the 500-character limit stated in the hint.
                editText.setFilters(new android.text.InputFilter[] { new android.text.InputFilter.LengthFilter(500) });
                layout.addView(editText);
                // The positive button gets no listener here; the dialog, its inputs and the
                // captured state go to SubmitOnShowListener when the dialog is shown.
                AlertDialog alertDialog = new android.app.AlertDialog.Builder(reportFragment.O()).setTitle(app.i18n.LanguageText.translate(app.i18n.LanguageStrings.app, "举报教练回复")).setView(layout).setNegativeButton(app.i18n.LanguageText.translate(app.i18n.LanguageStrings.app, "取消"), new app.map.CancelClickListener()).setPositiveButton(app.i18n.LanguageText.translate(app.i18n.LanguageStrings.app, "提交举报"), null).create();
                // The stored dialog is what the open-dialog check above reads on the next tap.
                reportFragment.dialog = alertDialog;
                alertDialog.setOnDismissListener(new com.example.relay_apk.ui.DismissListener(reportFragment, 8, alertDialog));
                alertDialog.setOnShowListener(new app.ui4.SubmitOnShowListener(epoch, j, alertDialog, editText, reasonGroup, view, accountSnapshot, reportFragment, reasonCodes));
                alertDialog.show();
                break;
            case 2:
                app.ui4.CoachPlanFragment planFragment = (app.ui4.CoachPlanFragment) owner;
                if (j != planFragment.requestSeq) {
                    break;
                }
                app.achievements.WeeklyDraftHolder holder = (app.achievements.WeeklyDraftHolder) payload;
                // The holder must still be the fragment's cached week and the domain must be
                // current. The draft must also match today's week for coachDomain before the
                // builder opens.
                if (planFragment.weekCache != holder) {
                    break;
                }
                if (!planFragment.isDomainCurrent()) {
                    break;
                }
                if (!holder.matchesWeek(planFragment.coachDomain, java.time.LocalDate.now())) {
                    break;
                }
                android.content.Intent intent = new android.content.Intent(planFragment.O(), com.example.relay_apk.ui.CoachPlanBuilderActivity.class);
                intent.putExtra("coach_domain", planFragment.coachDomain);
                // The builder receives the draft as JSON text, plus the owner account id and the
                // account-check epoch.
                intent.putExtra("suggested_weekly_draft", holder.toJson().toString());
                intent.putExtra("suggested_weekly_owner", planFragment.accountId);
                intent.putExtra("suggested_weekly_epoch", planFragment.accountCheck.epoch);
                planFragment.S(intent);
                break;
            default:
                app.ui4.SportHomeFragment homeFragment = (app.ui4.SportHomeFragment) owner;
                boolean hasRun = j > 0;
                if (!hasRun) {
                    break;
                }
                if (!homeFragment.isActive()) {
                    break;
                }
                String str = (String) payload;
                // The owner namespace in payload must belong to the current user before the
                // history view opens.
                if (!app.achievements.AppSupport.isCurrentUser(new app.session.SessionManager(homeFragment.O()), str)) {
                    break;
                }
                homeFragment.S(new android.content.Intent(homeFragment.O(), com.example.relay_apk.ui.SaveRunActivity.class).putExtra("local_run_id", j).putExtra("local_owner_namespace", str).putExtra("history_view", true));
                break;
        }
    }
}
