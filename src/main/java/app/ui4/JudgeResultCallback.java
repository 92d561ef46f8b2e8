/*
 * Receives the reply to one ranking-detail request on the leaderboard. A successful reply is
 * parsed with the captured time into a BindingResult and shown by a RankingResultRunnable. A parse
 * failure or a network error instead posts a UiUpdateRunnable with tag 2 and a message. Each
 * outcome goes through runOnUiIfCurrent with the captured request and position.
 */
package app.ui4;

import com.example.relay_apk.ui.RankingResultRunnable;

import app.session.Account;
import app.session.JsonCallback2;

import org.json.JSONException;
import org.json.JSONObject;

/** Leaderboard ranking-detail judge callback; success parses the returned {@link BindingResult}. */
public final class JudgeResultCallback implements JsonCallback2 {
        public final Account request;
        public final long time;
        public final int position;
        public final LeaderboardFragment host;
        /**
         * time feeds the parser, while target and index are handed back with every UI post.
         */
        public JudgeResultCallback(LeaderboardFragment outer, long time, Account target, int index) {
            this.host = outer;
            this.time = time;
            this.request = target;
            this.position = index;
        }
        @Override
        public final void onSuccess(JSONObject data) {
            int index = position;
            Account target = request;
            LeaderboardFragment parent = host;
            long time = this.time;
            BindingResult window;
            try {
                // A JSONException from parsing is caught here, so a malformed reply yields the
                // data-error message and not a crash.
                window = RunDataUtils.parseRankingRun(time, data);
            } catch (JSONException e) {
                parent.runOnUiIfCurrent(target, index,
                        new UiUpdateRunnable(parent, "本条判定数据异常", 2));
                // Returning here keeps the success runnable from being posted after a parse
                // failure.
                return;
            }
            parent.runOnUiIfCurrent(target, index,
                    new RankingResultRunnable(this, window, time, 27));
        }
        @Override
        public final void onError(String message) {
            int index = position;
            Account target = request;
            LeaderboardFragment parent = host;
            // Network errors use the same tag 2 as parse errors but a different message, one that
            // tells the user to tap to retry.
            parent.runOnUiIfCurrent(target, index,
                    new UiUpdateRunnable(parent, "本条判定读取失败，点击重试", 2));
        }
    }
