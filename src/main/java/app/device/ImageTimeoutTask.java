package app.device;

// Mode 0 clears a route; otherwise reports an invalid returned image if the request is still current.
public final class ImageTimeoutTask implements Runnable {
    public final HudSessionManager owner;
    public final long timestamp;
    public final int mode;

    public ImageTimeoutTask(HudSessionManager owner, long timestamp, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        // Mode 0 is passed straight through to the owner.
        switch (mode) {
            case 0:
                owner.onRouteCleared(timestamp);
                return;
            default:
                HudSessionManager owner = this.owner;
                // Matching closeCount against the captured value makes a timeout from a superseded
                // request do nothing.
                if (owner.closeCount == timestamp) {
                    owner.dismissDialog("眼镜回传图片无效");
                }
        }
    }
}
