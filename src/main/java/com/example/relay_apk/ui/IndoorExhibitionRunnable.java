/*
 * Delivers a delayed result to one of two targets, chosen by mode: a request outcome for the
 * indoor exhibition screen, or another Garmin scan attempt for the fitness devices screen.
 */
package com.example.relay_apk.ui;

import app.ui4.FitnessDevicesFragment;

public final class IndoorExhibitionRunnable implements Runnable {
    public final int mode;
    public final Object target;
    public final int sequence;
    public final int value;

    public IndoorExhibitionRunnable(Object obj, int i, int i2, int i3) {
        this.mode = i3;
        this.target = obj;
        this.sequence = i;
        this.value = i2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                IndoorExhibitionActivity indoorExhibitionActivity = (IndoorExhibitionActivity) this.target;
                int i = this.sequence;
                int i2 = indoorExhibitionActivity.requestSequence;
                // Ignore results of requests that have been superseded
                if (i == i2 && indoorExhibitionActivity.activeRequest != null) {
                    // A value of 0 counts as success, and any other value marks the last result as
                    // failed before the views are refreshed.
                    indoorExhibitionActivity.lastResultOk = this.value == 0;
                    indoorExhibitionActivity.updateViews();
                    return;
                }
                return;
            default:
                ((FitnessDevicesFragment) this.target).retryGarminScan(this.sequence + 1, this.value);
                return;
        }
    }
}
