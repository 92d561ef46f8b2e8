package app.task;

import app.ui4.FitnessDevicesFragment;

/**
 * A repeating status refresh; kind 1 is the devices page's glasses status, refreshed every 1.5 s
 * while the page still shows its glasses card.
 */
public final class StatusRefresher implements Runnable {
    public final int kind;
    public final Object target;

    public StatusRefresher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        FitnessDevicesFragment fragment = (FitnessDevicesFragment) target;
        if (!fragment.isAdded() || fragment.getView() == null || fragment.getQualerixStatus() == null) return;
        fragment.updateQualerixStatus();
        fragment.getUiHandler().postDelayed(this, 1500L);
    }
}
