/*
 * Runs one of two follow-ups on a map export view model: kind 0 reports completion, and any other
 * kind restarts the preview load.
 */
package com.example.relay_apk.ui;

import app.video.MapExportViewModel;

public final class ReleaseTask implements Runnable {
    public final int kind;
    public final MapExportViewModel target;

    public ReleaseTask(MapExportViewModel held, int kind) {
        this.kind = kind;
        this.target = held;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                target.reportCompletion();
                break;
            default:
                MapExportViewModel exportViewModel = target;
                // previewStarted is cleared before startPreviewLoad is called, so the load is
                // requested from an unstarted state.
                exportViewModel.previewStarted = false;
                exportViewModel.startPreviewLoad();
                break;
        }
    }
}
