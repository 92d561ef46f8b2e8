/*
 * Applies the result of a coach/growth load to SaveRunActivity, but only if the result still
 * applies. A request id that is no longer current drops the result. An invalid run, or a server id
 * that has changed, shows the unavailable status with the reward button. A state counter that
 * differs from expectedVersion triggers refreshCoach. Otherwise the run and its stats are
 * installed and the reward button is hidden.
 */
package com.example.relay_apk.ui;

import com.example.relay_apk.R;
import com.example.relay_apk.db.RunEntity;

import app.ble2.RunGrowthCallback;

public final class LoadRunTask implements Runnable {
    public final GrowthSaveCallback presenter;
    public final int requestId;
    public final RunEntity run;
    public final long startTime;
    public final Long serverId;
    public final long expectedVersion;
    public final RunGrowthCallback stats;

    public LoadRunTask(GrowthSaveCallback presenter, int requestId, RunEntity run, long startTime, Long serverId, long expectedVersion, RunGrowthCallback stats) {
        this.presenter = presenter;
        this.requestId = requestId;
        this.run = run;
        this.startTime = startTime;
        this.serverId = serverId;
        this.expectedVersion = expectedVersion;
        this.stats = stats;
    }

    @Override
    public final void run() {
        GrowthSaveCallback growthSaveCallback = this.presenter;
        int[] titleIds = SaveRunActivity.STAGE_TITLE_IDS;
        SaveRunActivity saveRunActivity2 = growthSaveCallback.activity;
        // A newer request replaces this one, so a stale result changes nothing.
        if (!saveRunActivity2.isCoachRequestCurrent(this.requestId)) {
            return;
        }
        RunEntity runEntity = this.run;
        if (saveRunActivity2.isRunValidFor(runEntity, this.startTime)) {
            Long serverId = runEntity.getServerId();
            // equals is called on this.serverId, so it must be non-null; a null server id on the
            // run simply fails the match.
            if (!this.serverId.equals(serverId)) {
                saveRunActivity2.statusText = saveRunActivity2.getString(R.string.growth_coach_unavailable);
                saveRunActivity2.showRewardButton = true;
                saveRunActivity2.updateCoachCard();
                return;
            }
            long j = saveRunActivity2.viewModel.stateCounter;
            // The view model's state changed after the load began, so the coach is refreshed
            // instead of showing stats that may be out of date.
            if (this.expectedVersion != j) {
                saveRunActivity2.refreshCoach();
                return;
            }
            saveRunActivity2.run = runEntity;
            // xpProgress is cleared whenever new stats are installed as rewardResult.
            saveRunActivity2.xpProgress = null;
            saveRunActivity2.rewardResult = this.stats;
            saveRunActivity2.showRewardButton = false;
            saveRunActivity2.updateCoachCard();
            return;
        }
        saveRunActivity2.statusText = saveRunActivity2.getString(R.string.growth_coach_unavailable);
        saveRunActivity2.showRewardButton = true;
        saveRunActivity2.updateCoachCard();
    }
}
