/*
 * Forwards its stored text to the share card activity's handleShareAction. Both switch branches
 * make the same call, so the mode value does not change what runs.
 */
package com.example.relay_apk.ui;

public final class ShareCardRunnable2 implements Runnable {
    public final int mode;
    public final ShareCardActivity activity;
    public final String text;

    public ShareCardRunnable2(ShareCardActivity shareCardActivity, String text, int i) {
        this.mode = i;
        this.activity = shareCardActivity;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.activity.handleShareAction(this.text);
                return;
            default:
                this.activity.handleShareAction(this.text);
                return;
        }
    }
}
