package com.example.relay_apk.ui;

/**
 * Closes the Huawei Health screen once its account or consent no longer allows it: the flow is
 * aborted, which tells the user (2131820878) and finishes. Kind 0 is the only kind.
 */
public final class HuaweiHealthDialogRunnable implements Runnable {
    public final HuaweiHealthActivity activity;
    public final int kind;

    public HuaweiHealthDialogRunnable(HuaweiHealthActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (!activity.destroyed) activity.abortFlow();
    }
}
