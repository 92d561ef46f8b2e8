/*
 * Runs the stored Runnable on every click; kind never changes the behaviour, because every case
 * reaches the same call.
 */
package app.ui4;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {
    public final int kind;
    public final Runnable action;

    public RunnableClickListener(int kind, Runnable action) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: case 1: default:
                action.run();
                break;
        }
    }
}
