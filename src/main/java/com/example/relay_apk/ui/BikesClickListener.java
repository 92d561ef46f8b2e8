/*
 * Click listener whose action field picks the response: 0 finishes the activity, 1 reloads it, and
 * any other value opens the edit dialog with a null argument.
 */
package com.example.relay_apk.ui;

import android.view.View;

/** BikesActivity 的返回、刷新与添加按钮共用的 OnClickListener。 */
public final class BikesClickListener implements View.OnClickListener {
    public final BikesActivity activity;
    public final int action;

    public BikesClickListener(BikesActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override public void onClick(android.view.View view) {
        BikesActivity bikesActivity = activity;
        // The labels array read in each branch is never used afterwards.
        switch (action) {
            default: {
                String[] labels = BikesActivity.STATUS_LABELS;
                bikesActivity.showEditDialog(null);
                break;
            }
            case 1: {
                String[] labels = BikesActivity.STATUS_LABELS;
                bikesActivity.reload();
                break;
            }
            case 0: {
                String[] labels = BikesActivity.STATUS_LABELS;
                bikesActivity.finish();
                break;
            }
        }
    }
}
