/*
 * Forwards JSON request results to a WaterLogFragment by wrapping each outcome in a runnable and
 * passing it to runWhenActive with the account and time captured at creation. Mode 0 and the other
 * modes wrap success and error in different runnable classes.
 */
package app.ui4;

import app.session.Account;
import app.session.JsonCallback2;
import app.workout.SwitchRunnable;
import com.example.relay_apk.ui.ActionRunnable3;

public final class ResultCallback2 implements JsonCallback2 {
    public final int mode;
    public final WaterLogFragment presenter;

    public final Account account;
    public final long time;

    public ResultCallback2(WaterLogFragment presenter, Account account, long time, int mode) {
        this.mode = mode;
        this.presenter = presenter;
        this.account = account;
        this.time = time;
    }

    @Override
    public final void onSuccess(org.json.JSONObject response) {
        switch (mode) {
            case 0: {
                // The runnable keeps this callback and the response, so it can reach presenter,
                // account and time when it runs later.
                WaterLogFragment.runWhenActive(presenter, account, time, new ActionRunnable3(this, 29, response));
                return;
            }
            default: {
                WaterLogFragment.runWhenActive(presenter, account, time, new TaggedRunnable(this, 1, response));
            }
        }
    }

    @Override
    public final void onError(String message) {
        switch (mode) {
            case 0: {
                WaterLogFragment.runWhenActive(presenter, account, time, new ActionRunnable3(this, 28, message));
                return;
            }
            default: {
                WaterLogFragment.runWhenActive(presenter, account, time, new SwitchRunnable(5, this));
            }
        }
    }
}
