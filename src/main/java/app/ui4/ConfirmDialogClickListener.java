package app.ui4;

import android.content.Context;
import android.content.DialogInterface;

import app.device.GlassAuthHelper;
import app.device.HudSessionManager;

public final class ConfirmDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final HeartRateFragment owner;
    public ConfirmDialogClickListener(HeartRateFragment o, int mode) { this.mode = mode; owner = o; }
    @Override public final void onClick(DialogInterface d, int which) {
        // Mode 0 starts a scan with false. Other modes reset the HUD session and clear the glass
        // token before updating the status, so the status reads the cleared state.
        if (mode == 0) {
            owner.startHeartRateScan(false);
        } else {
            HeartRateFragment o = owner;
            Context context = o.O();
            HudSessionManager.registry.getInstance(context).reset();
            GlassAuthHelper.clearToken(o.O());
            o.updateQualerixStatus();
        }
    }
}
