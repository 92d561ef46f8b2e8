/*
 * Clears bookkeeping when a dialog is dismissed: for type 0 it removes the activity from
 * GlassAuthHelper's pending map, otherwise it drops the LeaderboardFragment's pending dialog and
 * record list.
 */
package app.device;

import android.app.Activity;
import android.content.DialogInterface;

import java.util.WeakHashMap;

import app.ui4.LeaderboardFragment;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final int type;    // 0 = activity dialog, other = fragment dialog
    public final Object arg;

    public DialogDismissListener(int type, Object arg) {
        this.type = type;
        this.arg = arg;
    }

    @Override
    public final void onDismiss(DialogInterface d) {
        switch (type) {
            case 0 -> {
                Activity waiting = (Activity) arg;
                WeakHashMap<?, ?> pending = GlassAuthHelper.pendingActivities;
                // WeakHashMap has no synchronization of its own, so the removal holds the map's
                // monitor.
                synchronized (pending) {
                    pending.remove(waiting);
                }
            }
            default -> {
                LeaderboardFragment f = (LeaderboardFragment) arg;
                f.pendingDialog = null;
                f.recordList = null;
            }
        }
    }

}
