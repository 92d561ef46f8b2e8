/*
 * A Runnable whose kind picks one of two updates to JalvenorLibraryActivity. Kind 0 empties the
 * list and its views and shows the empty status text. Any other kind shows a session-expired toast
 * and finishes the activity. Both branches clear the busy state.
 */
package com.example.relay_apk.ui;

import android.widget.Toast;

import com.example.relay_apk.R;

public final class JalvenorLibraryTask implements Runnable {
    public final JalvenorLibraryActivity activity;
    public final int kind;

    public JalvenorLibraryTask(JalvenorLibraryActivity jalvenorLibraryActivity, int i) {
        this.kind = i;
        this.activity = jalvenorLibraryActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        JalvenorLibraryActivity jalvenorLibraryActivity = this.activity;
        switch (this.kind) {
            case 0:
                jalvenorLibraryActivity.contentLayout.removeAllViews();
                jalvenorLibraryActivity.items.clear();
                // 8 is View.GONE, so the empty placeholder is hidden and statusText carries the
                // empty message instead.
                jalvenorLibraryActivity.emptyText.setVisibility(8);
                jalvenorLibraryActivity.setBusy(false);
                jalvenorLibraryActivity.statusText.setText(R.string.jalvenor_empty);
                return;
            default:
                jalvenorLibraryActivity.setBusy(false);
                // Duration 1 is Toast.LENGTH_LONG; finish() runs right after show().
                Toast.makeText(jalvenorLibraryActivity, R.string.session_expired, 1).show();
                jalvenorLibraryActivity.finish();
                return;
        }
    }
}
