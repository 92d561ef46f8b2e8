/*
 * Routes a JSON request's result back to the sports overview. Kind selects which of four follow-up
 * tasks runs, and both outcomes are posted through the owner's postIfSameSession together with
 * key. The failure path uses SwitchRunnable and the success path uses TaggedRunnable, each
 * constructed with a numeric tag and this callback.
 */
package app.ui4;

import org.json.JSONObject;

import app.session.JsonCallback2;
import app.workout.SwitchRunnable;

public final class PlanCallback implements JsonCallback2 {
    public final int kind;
    public final SportsOverviewFragment owner;
    public final long key;

    public PlanCallback(SportsOverviewFragment owner, long key, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.key = key;
    }

    @Override
    public final void onError(String message) {
        // Error tags run from 13 to 16 for kinds 0, 1, 2 and any other kind; for example, kind 1
        // posts SwitchRunnable tag 14.
        switch (kind) {
            case 0:
                SwitchRunnable task = new SwitchRunnable(13, this);
                owner.postIfSameSession(task, key);
                break;
            case 1:
                SwitchRunnable task2 = new SwitchRunnable(14, this);
                owner.postIfSameSession(task2, key);
                break;
            case 2:
                SwitchRunnable task3 = new SwitchRunnable(15, this);
                owner.postIfSameSession(task3, key);
                break;
            default:
                SwitchRunnable task4 = new SwitchRunnable(16, this);
                owner.postIfSameSession(task4, key);
                break;
        }
    }

    @Override
    public final void onSuccess(JSONObject response) {
        // Success tags run from 15 to 18 in the same kind order; for example, kind 2 posts
        // TaggedRunnable tag 17 with the response object.
        switch (kind) {
            case 0:
                TaggedRunnable task = new TaggedRunnable(this, 15, response);
                owner.postIfSameSession(task, key);
                break;
            case 1:
                TaggedRunnable task2 = new TaggedRunnable(this, 16, response);
                owner.postIfSameSession(task2, key);
                break;
            case 2:
                TaggedRunnable task3 = new TaggedRunnable(this, 17, response);
                owner.postIfSameSession(task3, key);
                break;
            default:
                TaggedRunnable task4 = new TaggedRunnable(this, 18, response);
                owner.postIfSameSession(task4, key);
                break;
        }
    }
}
