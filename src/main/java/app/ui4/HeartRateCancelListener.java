/*
 * Handles cancelling a heart rate dialog in FitnessDevicesFragment. The status message is shown
 * only while the fragment's searchGeneration and heartRateSession still match the generation and
 * manager captured at construction, so a later search or another manager makes the cancel a no-op.
 */
package app.ui4;

import android.content.DialogInterface;

import app.ble.HeartRateBleManager;

public final class HeartRateCancelListener implements DialogInterface.OnCancelListener {
    public final FitnessDevicesFragment fragment;
    public final int generation;
    public final HeartRateBleManager heartRateBleManager;

    public HeartRateCancelListener(FitnessDevicesFragment fragment, int generation, HeartRateBleManager heartRateBleManager) {
        this.fragment = fragment;
        this.generation = generation;
        this.heartRateBleManager = heartRateBleManager;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        FitnessDevicesFragment fitnessDevicesFragment = this.fragment;
        int searchGeneration = fitnessDevicesFragment.searchGeneration;
        if (this.generation == searchGeneration && fitnessDevicesFragment.heartRateSession == this.heartRateBleManager) {
            fitnessDevicesFragment.showHeartRateStatus("已取消心率广播接收 · 未保存新的心率来源");
        }
    }
}
