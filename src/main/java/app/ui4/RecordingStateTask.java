/*
 * Runnable posted for a device connection event that refreshes the fragment's Garmin status only
 * while its token still equals the fragment's cycleCounter, so events from an earlier cycle are
 * dropped.
 */
package app.ui4;

import com.example.relay_apk.run.RunRecordingService;

public final class RecordingStateTask implements Runnable {
    public final int mode;
    public final DeviceStateListener listener;
    public final int token;

    public RecordingStateTask(DeviceStateListener listener, int token, int mode) {
        this.mode = mode;
        this.listener = listener;
        this.token = token;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> {
                FitnessDevicesFragment fragment = listener.owner;
                if (token == fragment.cycleCounter) fragment.updateGarminStatus();
            }
            // Any mode other than 0 also requires the fragment to be resumed before requireContext
            // is used to start the run recording service; with a stale token or a fragment that is
            // not resumed nothing happens.
            default -> {
                FitnessDevicesFragment fragment = listener.owner;
                if (token == fragment.cycleCounter && fragment.isResumed()) {
                    fragment.updateGarminStatus();
                    RunRecordingService.startInProgress(fragment.requireContext());
                }
            }
        }
    }
}
