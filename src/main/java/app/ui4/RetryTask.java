/*
 * Submits a meal in two steps. Mode 0, made by the first constructor, posts a mode 1 copy through
 * NutritionFragment.runOnUiThread with the same account and time. Mode 1 submits the meal unless
 * the fragment is busy. The constructors differ only in parameter order, which is what picks the
 * mode.
 */
package app.ui4;

import app.session.Account;
import work.scheduler.TimedCallback;

public final class RetryTask implements Runnable {
    public final int mode;

    public final TimedCallback owner;
    public final Account account;
    public final long time;
    public final String text;
    public final org.json.JSONObject payload;

    public RetryTask(TimedCallback owner, Account account, long time, String text, org.json.JSONObject payload) {
        mode = 0;
        this.owner = owner;
        this.account = account;
        this.time = time;
        this.text = text;
        this.payload = payload;
    }

    public RetryTask(TimedCallback owner, String text, org.json.JSONObject payload, Account account, long time) {
        mode = 1;
        this.owner = owner;
        this.text = text;
        this.payload = payload;
        this.account = account;
        this.time = time;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                RetryTask retry = new RetryTask(owner, text, payload, account, time);
                ((NutritionFragment) owner.getOwner()).runOnUiThread(account, time, retry);
                return;
            }
            default: {
                NutritionFragment fragment = (NutritionFragment) owner.getOwner();
                if (!fragment.busy) {
                    // busy is set before submitMeal, so the fragment's click handlers that check
                    // it ignore taps while the submit runs.
                    fragment.busy = true;
                    fragment.submitMeal(text, payload, account, time);
                }
            }
        }
    }
}
