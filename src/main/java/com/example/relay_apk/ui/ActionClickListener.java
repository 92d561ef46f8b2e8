/*
 * Wraps a Runnable as a view click listener together with an int index, and a click runs the
 * stored action exactly once.
 */
package com.example.relay_apk.ui;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final int index;
    public final Runnable action;

    public ActionClickListener(int index, Runnable action) {
        this.index = index;
        this.action = action;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Runnable action = this.action;
        // Every case, the default included, makes the same single action.run() call, so an index
        // of 0, 7 or 42 leads to the same result. The index is only kept in the public field.
        switch (index) {
            case 0:
                action.run();
                return;
            case 1:
                action.run();
                return;
            case 2:
                action.run();
                return;
            case 3:
                action.run();
                return;
            case 4:
                action.run();
                return;
            case 5:
                action.run();
                return;
            case 6:
                action.run();
                return;
            case 7:
                action.run();
                return;
            case 8:
                action.run();
                return;
            case 9:
                action.run();
                return;
            case 10:
                action.run();
                return;
            default:
                action.run();
                return;
        }
    }
}
