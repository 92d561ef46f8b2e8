package com.example.relay_apk.ui;

/** Account change on the game result screen: a report of another account is closed (mode 2). */
public final class IndoorGameResultRunnable implements Runnable {
    public final IndoorGameResultActivity136 activity;
    public final int mode;

    public IndoorGameResultRunnable(IndoorGameResultActivity136 activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (!activity.isFinishing() && !activity.isOwnerValid()) activity.finish();
    }
}
