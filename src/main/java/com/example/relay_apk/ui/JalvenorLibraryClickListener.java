/*
 * Turns a click into one of the library screen's actions, chosen by the int passed at construction
 * and held in the field action.
 */
package com.example.relay_apk.ui;

import android.content.Intent;
import android.view.View;

public final class JalvenorLibraryClickListener implements View.OnClickListener {
    public final int action;
    public final JalvenorLibraryActivity activity;

    public JalvenorLibraryClickListener(JalvenorLibraryActivity activity, int index) {
        this.action = index;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        JalvenorLibraryActivity activity = this.activity;
        // 0 closes the screen, 1 calls openJalvenor with null, and 2 refreshes. Any other value
        // may open the routes screen.
        switch (action) {
            case 0:
                activity.finish();
                return;
            case 1:
                activity.openEditor(null);
                return;
            case 2:
                activity.reload();
                return;
            default:
                // The routes screen opens only when ensureActive returns true and busy is false,
                // and otherwise the click does nothing. Any action value other than 0, 1 or 2,
                // such as 3 or -1, reaches this branch.
                if (!activity.ensureActive() || activity.busy) {
                    return;
                }
                Intent intent = new Intent(activity, SubScreenActivity.class);
                // SubScreenActivity receives the extra "screen" with the value "routes".
                activity.startActivity(intent.putExtra("screen", "routes"));
                return;
        }
    }
}
