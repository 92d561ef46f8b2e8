package tasks;

import com.example.relay_apk.db.RunEntity;
import com.example.relay_apk.ui.GrowthState;
import com.example.relay_apk.ui.SaveRunActivity;

import java.util.Objects;

/**
 * Claims today's check-in for the run SaveRunActivity shows, once the run read back is still the
 * one the tap was made for (same request, start time and server id).
 */
public final class SaveRunActivityTask implements Runnable {
    public final SaveRunActivity activity;
    public final int requestId;
    public final RunEntity run;
    public final long startTime;
    public final Long serverId;
    public final GrowthState growth;

    public SaveRunActivityTask(SaveRunActivity activity, int requestId, RunEntity run, long startTime, Long serverId,
                               GrowthState growth) {
        this.activity = activity;
        this.requestId = requestId;
        this.run = run;
        this.startTime = startTime;
        this.serverId = serverId;
        this.growth = growth;
    }

    @Override
    public void run() {
        if (!activity.isCoachRequestCurrent(requestId)) return;
        activity.rewardPending = false;
        if (!activity.isRunValidFor(run, startTime) || !Objects.equals(run.getServerId(), serverId)) {
            activity.statusText = activity.getString(2131824282);
            activity.showRewardButton = true;
            activity.updateCoachCard();
            return;
        }
        activity.viewModel.checkIn(growth);
        activity.updateCoachCard();
    }
}
