/*
 * Handles picking a heart rate source from a candidate list in FitnessDevicesFragment. A pick
 * counts only while the fragment's searchGeneration and heartRateSession match the values captured
 * with this listener. If the recording service check reports it is not running, the candidate's
 * name is stored and its id is passed to the manager through a BackupJob; if it is running, a
 * status message is shown instead.
 */
package app.ui4;

import android.content.DialogInterface;

import app.backup.BackupJob;
import app.ble.Candidate;
import app.ble.HeartRateBleManager;
import app.workout.CoachHelpers;
import com.example.relay_apk.run.RunRecordingService;

import java.util.List;

public final class SourcePickListener implements DialogInterface.OnClickListener {
    public final FitnessDevicesFragment fragment;
    public final int generation;
    public final HeartRateBleManager heartRateBleManager;
    public final List candidates;

    public SourcePickListener(FitnessDevicesFragment fragment, int generation, HeartRateBleManager heartRateBleManager, List candidates) {
        this.fragment = fragment;
        this.generation = generation;
        this.heartRateBleManager = heartRateBleManager;
        this.candidates = candidates;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        FitnessDevicesFragment fitnessDevicesFragment = this.fragment;
        int searchGeneration = fitnessDevicesFragment.searchGeneration;
        int generation = this.generation;
        HeartRateBleManager heartRateBleManager = this.heartRateBleManager;
        if (generation == searchGeneration && fitnessDevicesFragment.heartRateSession == heartRateBleManager) {
            RunRecordingService runRecordingService = RunRecordingService.instance;
            // When the service is running, control falls through to the second check, which
            // repeats the staleness test before showing the message.
            if (!CoachHelpers.isServiceRunning()) {
                List list = this.candidates;
                // which indexes candidates, so the list must match the order of the dialog items.
                fitnessDevicesFragment.lastHeartRateId = ((Candidate) list.get(which)).getName();
                String deviceId = ((Candidate) list.get(which)).getId();
                heartRateBleManager.runOnMainThread(new BackupJob(heartRateBleManager, 2, deviceId));
                return;
            }
        }
        if (generation == fitnessDevicesFragment.searchGeneration && fitnessDevicesFragment.heartRateSession == heartRateBleManager) {
            fitnessDevicesFragment.showHeartRateStatus("\u8bad\u7ec3\u5df2\u5f00\u59cb \u00b7 \u5fc3\u7387\u8fde\u63a5\u7531\u5f55\u5236\u670d\u52a1\u7ba1\u7406");
        }
    }
}
