/*
 * Service connection for the recording service, shared by three screens and chosen by mode: 0 for
 * the indoor showcase, 1 for the run screen and any other value for the trainer control screen. On
 * connect it takes the service from the RecordingBinder, stores it on the screen and refreshes the
 * screen. On disconnect it clears that reference and refreshes again.
 */
package com.example.relay_apk.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.workout.RecordingBinder;
import com.example.relay_apk.run.RunRecordingService;

public final class RunServiceConnection implements ServiceConnection {
    public final int mode;
    /**
     * The stored activity must be the screen type its mode names, or the casts below throw
     * ClassCastException.
     */
    public final androidx.appcompat.app.l_2 activity;

    public RunServiceConnection(androidx.appcompat.app.l_2 activity, int i) {
        this.mode = i;
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        switch (mode) {
            case 0:
                // The binder must be a RecordingBinder, or the cast fails.
                RunRecordingService indoorVolumeService = ((RecordingBinder) binder).service;
                IndoorExhibitionActivity indoorVolume = (IndoorExhibitionActivity) activity;
                indoorVolume.recordingService = indoorVolumeService;
                // The service is stored before onServiceBound and refreshUi run, so both can read
                // it.
                indoorVolume.onServiceBound();
                indoorVolume.refreshUi();
                return;
            case 1:
                RunRecordingService service = ((RecordingBinder) binder).service;
                RunActivity runActivity = (RunActivity) activity;
                runActivity.recordingService = service;
                runActivity.refreshDashboard();
                return;
            default:
                RunRecordingService trainerControlService = ((RecordingBinder) binder).service;
                TrainerControlActivity trainerControl = (TrainerControlActivity) activity;
                trainerControl.recordingService = trainerControlService;
                trainerControl.refreshUi();
                return;
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        switch (mode) {
            case 0:
                // The indoor screen also shows a localized notice and clears serviceActive before
                // refreshing.
                String indoorVolume = IndoorExhibitionActivity.localized("设备连接中断，演示已暂停", "Connection lost. Showcase paused");
                IndoorExhibitionActivity indoorVolume2 = (IndoorExhibitionActivity) activity;
                indoorVolume2.showStatus(indoorVolume);
                indoorVolume2.recordingService = null;
                indoorVolume2.serviceActive = false;
                indoorVolume2.refreshUi();
                return;
            case 1:
                RunActivity runActivity = (RunActivity) activity;
                runActivity.recordingService = null;
                runActivity.refreshDashboard();
                return;
            default:
                TrainerControlActivity trainerControl = (TrainerControlActivity) activity;
                trainerControl.recordingService = null;
                trainerControl.refreshUi();
                return;
        }
    }
}
