/*
 * On dialog cancel, stops the fragment's smart-ring session with a cancellation message, only if
 * token still equals selectionSession and a session exists, so an outdated dialog cannot end a
 * newer session.
 */
package app.ui4;

import android.content.DialogInterface;

public final class CancelImportListener implements DialogInterface.OnCancelListener {
    public final FitnessDevicesFragment owner;
    public final int token;
    public CancelImportListener(FitnessDevicesFragment o, int tk) { owner = o; token = tk; }
    @Override public final void onCancel(DialogInterface d) {
        FitnessDevicesFragment o = owner;
        int session = o.selectionSession;
        if (token == session && o.smartRingSession != null) o.stopSmartRing("已取消戒指接入 · 未保存新的心率来源");
    }
}
