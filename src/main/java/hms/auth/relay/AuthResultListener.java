package hms.auth.relay;

import app.ble.DispatchTask;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.support.account.result.AuthAccount;

/**
 * Routes the result of one authorization task to the controller's main-thread
 * handler, tagged with the generation it was started for.
 */
public final class AuthResultListener implements
        OnSuccessListener, OnFailureListener {
    public final HealthAuthController controller;
    public final long generation;

    public AuthResultListener(HealthAuthController controller, long generation) {
        this.controller = controller;
        this.generation = generation;
    }

    @Override
    public void onFailure(Exception error) {
        // Both callbacks only post to the main-looper handler, so the dispatch runs on the main
        // thread wherever the task reports. Failures are posted with 2 and successes with 3.
        controller.handler.post(new DispatchTask(
                controller, generation, error, 2));
    }

    @Override
    public void onSuccess(Object result) {
        // A result that is not an AuthAccount throws ClassCastException here, before anything is
        // posted.
        AuthAccount account = (AuthAccount) result;
        controller.handler.post(new DispatchTask(
                controller, generation, account, 3));
    }
}
