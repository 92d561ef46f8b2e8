/*
 * Serves as the click handler for two unrelated dialogs, picked by the action code, and casts the
 * six generic fields differently for each. Action 0 confirms a coach proposal at most once. A
 * shared one-element flag array guards it, and the proposal reaches the consumer only while the
 * check passes and the host activity is alive. Any other action adds a custom entry typed into an
 * edit text to a spinner's item list.
 */
package com.example.relay_apk.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.journey.TextJoiner;
import app.plan.CoachProposal;
import app.ui4.PageLoadConsumer;
import app.video.CancelCheck;
import app.relay.Utils;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Object stateOrInput;
    public final Object checkOrSuffix;
    public final Object hostOrItems;
    public final Object labelOrAdapter;
    public final Object consumerOrSpinner;
    public final Object proposalOrSelection;

    public DialogActionListener(Object obj, Object obj2, Object obj3, Object obj4, Object obj5, Object obj6, int i) {
        this.action = i;
        this.stateOrInput = obj;
        this.checkOrSuffix = obj2;
        this.hostOrItems = obj3;
        this.labelOrAdapter = obj4;
        this.consumerOrSpinner = obj5;
        this.proposalOrSelection = obj6;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.action) {
            case 0:
                boolean[] zArr = (boolean[]) this.stateOrInput;
                CancelCheck cancelCheck = (CancelCheck) this.checkOrSuffix;
                Activity activity = (androidx.appcompat.app.l_2) this.hostOrItems;
                TextView textView = (TextView) this.labelOrAdapter;
                PageLoadConsumer pageLoadConsumer = (PageLoadConsumer) this.consumerOrSpinner;
                CoachProposal coachProposal = (CoachProposal) this.proposalOrSelection;
                // The flag array is shared with the caller, so setting its element blocks any
                // later confirm through it. The label is disabled and relabelled before the
                // proposal is passed on.
                if (!zArr[0] && cancelCheck.getAsBoolean() && !activity.isFinishing() && !activity.isDestroyed()) {
                    zArr[0] = true;
                    textView.setEnabled(false);
                    textView.setText(LanguageStrings.localize(LanguageText.app, "已确认 · 查看处理结果"));
                    pageLoadConsumer.accept(coachProposal);
                    return;
                }
                return;
            default:
                String text = Utils.readText((EditText) this.stateOrInput);
                boolean isEmpty = text.isEmpty();
                Spinner spinner = (Spinner) this.consumerOrSpinner;
                // An empty entry adds nothing and restores the earlier selection kept in the
                // one-element int array.
                if (isEmpty) {
                    spinner.setSelection(((int[]) this.proposalOrSelection)[0]);
                    return;
                }
                String suffix = (String) this.checkOrSuffix;
                if (!suffix.isEmpty()) {
                    text = TextJoiner.join(text, " ", suffix);
                }
                ArrayList arrayList = (ArrayList) this.hostOrItems;
                // The new text goes before the last item, which stays last. For example, [A, B, Z]
                // becomes [A, B, text, Z]; the size is then 4, so selecting 4 − 2 = 2 picks the
                // new text. An empty list would give index −1 and throw.
                arrayList.add(arrayList.size() - 1, text);
                ((ArrayAdapter) this.labelOrAdapter).notifyDataSetChanged();
                spinner.setSelection(arrayList.size() - 2);
                return;
        }
    }
}
