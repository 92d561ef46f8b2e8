/*
 * Click listener that opens the host activity's unbind dialog for one binding record. The kind
 * value selects a switch branch. Each branch, default included, reads the activity's initial-state
 * constant into a local and then calls showUnbindDialog with the stored record, so what the user
 * sees does not depend on kind.
 */
package com.example.relay_apk.ui;

import android.view.View;

import app.session.BindingRecord;

public final class AiuiBindingClickListener2 implements View.OnClickListener {
    /**
     * Any int is accepted; values other than 0, 1 and 2 go to the default branch, which acts the
     * same as the others.
     */
    public final int kind;
    public final BindingRecord item;
    public final AiuiBindingActivity activity;

    public AiuiBindingClickListener2(AiuiBindingActivity activity, BindingRecord item, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        BindingRecord item = this.item;
        AiuiBindingActivity activity = this.activity;
        switch (kind) {
            case 0: {
                int defaultState = AiuiBindingActivity.INITIAL_STATE;
                activity.showUnbindDialog(item);
                return;
            }
            case 1: {
                int defaultState = AiuiBindingActivity.INITIAL_STATE;
                activity.showUnbindDialog(item);
                return;
            }
            case 2: {
                int defaultState = AiuiBindingActivity.INITIAL_STATE;
                activity.showUnbindDialog(item);
                return;
            }
            default: {
                int defaultState = AiuiBindingActivity.INITIAL_STATE;
                activity.showUnbindDialog(item);
                return;
            }
        }
    }
}
