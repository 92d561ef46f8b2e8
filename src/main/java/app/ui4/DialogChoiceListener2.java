/*
 * Handles a choice in a FitnessDevicesFragment dialog, with the action chosen by mode. Modes 0 and
 * 1 act only while the fragment's searchGeneration and heartRateSession still equal the generation
 * and manager captured when the listener was built; mode 0 shows a status message and mode 1
 * starts the heart rate scan again. Any other mode acts only for a matching selectionSession while
 * smartRingSession is non-null, and passes the picked candidate to that session.
 */
package app.ui4;

import android.content.DialogInterface;

import app.backup.BackupJob;
import app.ble.Candidate;
import app.ble.HeartRateBleManager;

import java.util.List;

public final class DialogChoiceListener2 implements DialogInterface.OnClickListener {
    public final int mode;
    public final FitnessDevicesFragment fragment;
    public final int generation;
    /**
     * Holds a HeartRateBleManager in modes 0 and 1, and a List of Candidate in any other mode.
     */
    public final Object payload;

    public DialogChoiceListener2(FitnessDevicesFragment fragment, int generation, Object payload, int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.generation = generation;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0: {
                FitnessDevicesFragment fitnessDevicesFragment = this.fragment;
                int searchGeneration = fitnessDevicesFragment.searchGeneration;
                // This is a reference comparison, so a newer search or a replaced manager turns
                // the click into a no-op.
                if (this.generation == searchGeneration && fitnessDevicesFragment.heartRateSession == (HeartRateBleManager) this.payload) {
                    fitnessDevicesFragment.showHeartRateStatus("已取消心率广播接收 · 未保存新的心率来源");
                }
                break;
            }
            case 1: {
                FitnessDevicesFragment fitnessDevicesFragment = this.fragment;
                int searchGeneration = fitnessDevicesFragment.searchGeneration;
                if (this.generation == searchGeneration && fitnessDevicesFragment.heartRateSession == (HeartRateBleManager) this.payload) {
                    fitnessDevicesFragment.startHeartRateScan(true);
                }
                break;
            }
            default: {
                FitnessDevicesFragment fitnessDevicesFragment = this.fragment;
                int selectionSession = fitnessDevicesFragment.selectionSession;
                if (this.generation == selectionSession && fitnessDevicesFragment.smartRingSession != null) {
                    List list = (List) this.payload;
                    // which is used as an index into payload, so the list must line up with the
                    // dialog items; the name is stored before the job is queued.
                    fitnessDevicesFragment.lastPowerId = ((Candidate) list.get(which)).getName();
                    HeartRateBleManager smartRingSession = fitnessDevicesFragment.smartRingSession;
                    String deviceId = ((Candidate) list.get(which)).getId();
                    // The candidate id is handed to smartRingSession as a BackupJob with mode 2,
                    // through its runOnMainThread.
                    smartRingSession.runOnMainThread(new BackupJob(smartRingSession, 2, deviceId));
                }
                break;
            }
        }
    }
}
