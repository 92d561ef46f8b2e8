/*
 * Handles link events for the manager. Each mode first compares the manager's current link, by
 * reference, with the link captured when the task was created, so events from a replaced link are
 * dropped. Mode 0 ends a pending icon upload as rejected and reopens the custom view. Every other
 * mode dismisses the dialog with a disconnect message and tells the mic monitor.
 */
package app.device;

import com.qualerix.cxr.link.CXRLink;

// Link events, acted on only while the given link is still the current one.
public final class LinkEventTask implements Runnable {
    public final HudSessionManager owner;
    public final CXRLink link;
    public final int mode;
    public LinkEventTask(HudSessionManager owner, CXRLink link, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.link = link;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                HudSessionManager owner = this.owner;
                CXRLink link = this.link;
                // All three must hold when the task runs. If the upload was already resolved, for
                // example by CaptureStepTask step 6 falling back to text, nothing happens.
                if (owner.link == link
                        && owner.iconUploadPending
                        && owner.isReady()) {
                    // Cancels the scheduled hideRunnable before changing the flags, so it cannot
                    // fire after the icon outcome is settled.
                    owner.mainHandler.removeCallbacks(owner.hideRunnable);
                    owner.iconUploadPending = false;
                    owner.iconRejected = true;
                    owner.openCustomView(true);
                }
                return;
            case 1:
                HudSessionManager owner1 = this.owner;
                CXRLink link1 = this.link;
                if (owner1.link == link1) {
                    owner1.dismissDialog("眼镜已断开，快拍未保存");
                    owner1.micMonitor.onDisconnect();
                }
                return;
            // Every mode other than 0 and 1 lands here; only the dialog message differs from mode
            // 1.
            default:
                HudSessionManager owner2 = this.owner;
                CXRLink link2 = this.link;
                if (owner2.link == link2) {
                    owner2.dismissDialog("眼镜蓝牙已断开，快拍未保存");
                    owner2.micMonitor.onDisconnect();
                }
        }
    }
}
