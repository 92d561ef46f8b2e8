/*
 * Runs one HUD action on the shared HudSessionManager, chosen by the step number fixed at
 * construction, so callers can post it to a handler and have it act when it runs. Steps 0, 1, 2,
 * 3, 5, 8, 9 and 11 refresh the layout, steps 4 and 12 close the HUD, step 10 notifies a status
 * change, and step 7 and every step outside 0–12 close and then refresh.
 */
package app.device;

// Main-thread HUD refresh steps, selected by step number.
public final class CaptureStepTask implements Runnable {
    public final HudSessionManager owner;
    public final int step;

    public CaptureStepTask(HudSessionManager owner, int step) {
        this.step = step;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (step) {
            case 0:
                owner.updateHudLayout();
                return;
            case 1:
                owner.updateHudLayout();
                return;
            case 2:
                owner.updateHudLayout();
                return;
            case 3:
                owner.updateHudLayout();
                return;
            case 4:
                owner.closeHud();
                return;
            case 5:
                owner.updateHudLayout();
                return;
            case 6: {
                HudSessionManager owner = this.owner;
                // The flag is read when the task runs, not when it was queued. If anything cleared
                // iconUploadPending in between (LinkEventTask mode 0 does), this step does
                // nothing.
                if (owner.iconUploadPending) {
                    owner.fallBackToText("图标上传未回执，已改用文字 HUD");
                    // The text fallback is recorded first, then the custom view is reopened with
                    // false. This is the opposite argument to the one LinkEventTask passes after a
                    // confirmed upload.
                    owner.openCustomView(false);
                    return;
                }
                return;
            }
            case 7:
                // Closes before refreshing, so the layout update sees the HUD already closed.
                HudSessionManager owner1 = this.owner;
                owner1.closeHud();
                owner1.updateHudLayout();
                return;
            case 8:
                owner.updateHudLayout();
                return;
            case 9:
                owner.updateHudLayout();
                return;
            case 10:
                owner.notifyStatusChanged();
                return;
            case 11:
                owner.updateHudLayout();
                return;
            case 12:
                owner.closeHud();
                return;
            // Negative steps and steps above 12 land here and behave exactly like step 7.
            default:
                HudSessionManager owner2 = this.owner;
                owner2.closeHud();
                owner2.updateHudLayout();
        }
    }
}
