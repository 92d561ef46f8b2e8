/*
 * Delivers a string response to a SportHomeFragment: text that parses as JSON goes out as a
 * MainThreadTask, anything else and any error as a ToastRunnable, each through postIfAttached with
 * the stored deadline and request id.
 */
package app.intercom;

import org.json.JSONObject;

import app.session.TokenCallback;
import app.ui4.SportHomeFragment;
import app.ui4.MainThreadTask;
import app.ui4.ToastRunnable;

public final class JsonResponseHandler implements TokenCallback {
        public final long deadline;
        public final long requestId;
        public final Object target;

        public JsonResponseHandler(long deadline, long requestId, byte[] data) {
            this.deadline = deadline;
            this.requestId = requestId;
            this.target = data;
        }

        public JsonResponseHandler(SportHomeFragment historyFragment, long deadline, long requestId) {
            this.target = historyFragment;
            this.deadline = deadline;
            this.requestId = requestId;
        }

        @Override
        public void onToken(String token) {
            long requestId = this.requestId;
            long deadline = this.deadline;
            SportHomeFragment historyFragment = (SportHomeFragment) this.target;
            try {
                // Any parse exception selects ToastRunnable variant 1, while onError uses variant
                // 0 and ignores its message.
                JSONObject json = new JSONObject(token);
                historyFragment.postIfAttached(new MainThreadTask(this, requestId, json, 6), deadline);
            } catch (Exception unused) {
                historyFragment.postIfAttached(new ToastRunnable(this, requestId, 1), deadline);
            }
        }

        @Override
        public void onError(String message) {
            ((SportHomeFragment) this.target).postIfAttached(new ToastRunnable(this, this.requestId, 0), this.deadline);
        }
    }
