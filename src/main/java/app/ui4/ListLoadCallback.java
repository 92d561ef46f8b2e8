/*
 * Receives network replies for the leaderboard screen, with mode choosing the parser. Mode 0
 * parses the leaderboard itself and any other mode parses the records that were not counted. Both
 * parsers get the reply and the captured RankFetcher. A parse failure or a network error posts a
 * UiUpdateRunnable with a mode-specific message: tag 0 for the excluded-records list and tag 1 for
 * the leaderboard. Each result or error goes through runOnUiIfCurrent with the captured request
 * and position.
 */
package app.ui4;

import com.example.relay_apk.ui.CountdownState;

import leaderboard.Leaderboard;
import app.ranking.RankFetcher;
import app.session.Account;
import app.session.JsonCallback2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network callback for the leaderboard screen; mode 0 parses the leaderboard,
 * other modes parse the list of records that were not counted.
 */
public final class ListLoadCallback implements JsonCallback2 {
        public final Account request;
        public final LeaderboardFragment parent;
        public final RankFetcher source;
        public final int position;
        public final int mode;

        /**
         * source is passed into parsing and, for the leaderboard, into the runnable that shows the
         * result.
         */
        public ListLoadCallback(LeaderboardFragment outer, RankFetcher source, Account target, int index, int mode) {
            this.mode = mode;
            this.parent = outer;
            this.source = source;
            this.request = target;
            this.position = index;
        }

        @Override
        public final void onSuccess(JSONObject data) {
            switch (mode) {
                default: {
                    int index = position;
                    Account target = request;
                    LeaderboardFragment parent = this.parent;
                    CountdownState snapshot;
                    try {
                        // A JSONException from parsing is caught and turned into the data-error
                        // message instead of being thrown back to the network layer.
                        snapshot = RunDataUtils.parseExclusions(data, source);
                    } catch (JSONException e) {
                        parent.runOnUiIfCurrent(target, index,
                                new UiUpdateRunnable(parent, "未计入记录数据异常，请重试", 0));
                        // The early return keeps the TaggedRunnable from being posted after a
                        // failed parse.
                        return;
                    }
                    // The parsed snapshot goes to a TaggedRunnable with tag 4, which gets this
                    // callback as well.
                    parent.runOnUiIfCurrent(target, index,
                            new TaggedRunnable(this, 4, snapshot));
                    break;
                }
                case 0: {
                    int index = position;
                    Account target = request;
                    LeaderboardFragment parent = this.parent;
                    Leaderboard leaderboard;
                    try {
                        // Leaderboard parsing also receives source, and on failure it falls back
                        // to the tag 1 message.
                        leaderboard = RunDataUtils.parseLeaderboard(data, source);
                    } catch (JSONException e) {
                        parent.runOnUiIfCurrent(target, index,
                                new UiUpdateRunnable(parent, "榜单数据异常，请稍后刷新", 1));
                        return;
                    }
                    parent.runOnUiIfCurrent(target, index,
                            new com.huawei.hihealth.i(this, leaderboard, source, 22));
                    break;
                }
            }
        }

        @Override
        public final void onError(String message) {
            // Errors keep the same tag per mode as parse failures, 0 for excluded records and 1
            // for the leaderboard, but with load-failure messages.
            switch (mode) {
                default: {
                    LeaderboardFragment parent = this.parent;
                    parent.runOnUiIfCurrent(request, position,
                            new UiUpdateRunnable(parent, "未计入记录加载失败，点击重试", 0));
                    break;
                }
                case 0: {
                    LeaderboardFragment parent = this.parent;
                    parent.runOnUiIfCurrent(request, position,
                            new UiUpdateRunnable(parent, "榜单加载失败，返回页面可重试", 1));
                    break;
                }
            }
        }
    }
