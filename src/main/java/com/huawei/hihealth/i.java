package com.huawei.hihealth;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.session.Account;
import app.session.CoachApiClient;
import app.session.JsonCallback2;
import app.session.SessionManager;
import app.ui4.LeaderboardFragment;
import app.ui4.NutritionFragment;
import app.ui4.PageFragment;

import com.example.relay_apk.ui.NutritionConfirmActivity;

import org.json.JSONObject;

import push.PushStateStore;
import push.RemotePushManager;
import push.StatusPoster;
import work.scheduler.TimedCallback;

/**
 * A step posted to a thread, chosen by kind: 8 checks the push status of an account on the
 * server; 13 sends a coach chat post again once AI data sharing is allowed; 14 shows or hides
 * the brand connection guides of the device page and labels the toggle to match (each run flips the state; the first run, made while building the page, collapses the
 * guides); 18 runs an action while the info page still shows the account; 19 shows the insights read for the info page, one card each; 20 shows the goals read for the goals page, one row each; 21 runs an action while the leaderboard still shows the account; 22 shows a board read for the leaderboard; 23 opens the meal
 * confirmation with the nutrition page's AI estimate; 26 ends a failed plan action with its
 * message; 27 puts back the route selection of a route load; 28 ends a failed route load with its
 * message; 29 asks the sports overview's coach question again once AI data sharing is allowed.
 */
public final class i implements Runnable {
    public final Object host;
    public final Object first;
    public final Object second;
    public final int kind;
    public final TextView toggle;
    public final View guides;

    public i(Object host, TextView toggle, View guides, int kind) {
        this.host = host;
        this.toggle = toggle;
        this.guides = guides;
        this.first = toggle;
        this.second = guides;
        this.kind = kind;
    }

    public i(Object host, Object first, Object second, int kind) {
        this.host = host;
        this.first = first;
        this.second = second;
        this.kind = kind;
        this.toggle = null;
        this.guides = null;
    }

    public i(int kind, Object host, Object first, Object second) {
        this(host, first, second, kind);
    }

    @Override
    public void run() {
        switch (kind) {
            case 8: {
                Account account = (Account) host;
                Context context = (Context) first;
                StatusPoster notifier = (StatusPoster) second;
                CoachApiClient.getInstance(new SessionManager(context)).postToSession("/me/push/status", new JSONObject(),
                        account.ownerId, account.token, new JsonCallback2() {
                            @Override
                            public void onSuccess(JSONObject data) {
                                // Only a well-formed answer for the still active account is kept.
                                new PushStateStore(context).saveStatus(account, data, System.currentTimeMillis());
                                notifier.postStatus(RemotePushManager.describeStatus(context));
                            }

                            @Override
                            public void onError(String reason) {
                                notifier.postStatus(LanguageStrings.localize(LanguageText.app, "提醒状态暂未核对：") + reason);
                            }
                        });
                return;
            }
            case 13: {
                // The coach chat's post (its path and body) is sent again, now that AI data sharing is allowed.
                app.ui4.CoachChatFragment chat = (app.ui4.CoachChatFragment) ((app.achievements.WeeklyDraftHolder) host).weekStart;
                chat.sending = true;
                chat.addTypingIndicator();
                chat.postJson((String) second, (JSONObject) first);
                return;
            }
            case 18: {
                PageFragment page = (PageFragment) host;
                if (page.isCurrentSession((Account) first)) ((Runnable) second).run();
                return;
            }
            case 19: {
                // The cached answer and the fresh one may both arrive: the later one replaces the cards.
                PageFragment page = ((app.ui4.ResponseCallback) host).owner;
                android.widget.LinearLayout cards = (android.widget.LinearLayout) first;
                org.json.JSONArray insights = (org.json.JSONArray) second;
                cards.removeAllViews();
                for (int n = 0; n < insights.length(); n++) {
                    JSONObject insight = insights.optJSONObject(n);
                    if (insight != null) cards.addView(page.infoCard(insight.optString("title"), insight.optString("body")));
                }
                return;
            }
            case 20: {
                // Goal rows as the setup screen lists them: the label (else "目标") and the target,
                // in minutes for "pr_" kinds and in km otherwise. A later answer replaces the rows.
                app.ui4.ResponseCallback callback = (app.ui4.ResponseCallback) host;
                PageFragment page = callback.owner;
                android.widget.LinearLayout rows = (android.widget.LinearLayout) first;
                org.json.JSONArray goals = (org.json.JSONArray) second;
                callback.statusText.setVisibility(View.GONE);
                rows.removeAllViews();
                for (int n = 0; n < goals.length(); n++) {
                    JSONObject goal = goals.optJSONObject(n);
                    if (goal != null) rows.addView(page.infoCard(goal.optString("label", page.getString(2131820738)),
                            goal.optString("target") + (goal.optString("kind").startsWith("pr_") ? page.getString(2131820817) : " km")));
                }
                return;
            }
            case 21: {
                LeaderboardFragment board = (LeaderboardFragment) host;
                if (board.isAdded() && board.session == first) ((Runnable) second).run();
                return;
            }
            case 22: {
                // A board read for the current request: its rows replace the ones shown.
                LeaderboardFragment board = ((app.ui4.ListLoadCallback) host).parent;
                leaderboard.Leaderboard result = (leaderboard.Leaderboard) first;
                board.rankingList.removeAllViews();
                for (Object entry : result.entries) {
                    app.ui4.LeaderboardRow row = (app.ui4.LeaderboardRow) entry;
                    board.rankingList.addView(board.createCard("#" + row.rank + " " + row.name + (row.isSelf ? " · 你" : ""),
                            String.format(java.util.Locale.getDefault(), "%.2f %s", row.score, row.unit)));
                }
                board.rankingStatus.setText(LanguageStrings.localize(LanguageText.app, result.entries.isEmpty()
                        ? "本周期暂无上榜成绩" : result.hasFollowees ? "公开榜单 · 按距离排序" : "公开榜单 · 你尚未公开参与"));
                return;
            }
            case 23: {
                TimedCallback callback = (TimedCallback) host;
                NutritionFragment nutrition = (NutritionFragment) callback.getOwner();
                Account account = (Account) second;
                nutrition.busy = false;
                if (nutrition.getActivity() == null || nutrition.currentProfile() != account) return;
                nutrition.startActivity(NutritionConfirmActivity.createIntent(nutrition.requireContext(),
                        account, (JSONObject) first));
                return;
            }
            case 26: {
                // A failed plan action: the plan screen takes its buttons back and says why.
                app.ui4.ScreenState state = (app.ui4.ScreenState) host;
                app.ui4.CoachPlanFragment.finishAction(state.fragment, ((app.plan.PlanSlot) first).requestSeq, (String) second);
                return;
            }
            case 27: {
                // Puts back the route selection a route load found, off the main thread.
                app.ui4.SessionConfig request = (app.ui4.SessionConfig) first;
                app.route.RouteUtils.setSelectedRoute((Context) host, request.baseUrl, request.appKey, (String) second);
                return;
            }
            case 28: {
                // A failed full-route load: a current one is cancelled (its earlier selection
                // comes back) and the route page says why.
                app.ui4.DiscoveryFragment routes = (app.ui4.DiscoveryFragment) host;
                boolean current = routes.pendingRouteLoad == first;
                routes.discardRouteLoad((app.ui4.SessionConfig) first);
                if (current && routes.statusText != null) routes.statusText.setText(LanguageStrings.localize(LanguageText.app, (String) second));
                return;
            }
            case 29: {
                // The AI data sharing the coach asked for is now allowed: the same question is asked again.
                ((app.ui4.SportsOverviewFragment) ((app.plan.RequestCallback) host).owner).askAiCoach((String) second, (String) first);
                return;
            }
            default: {
                boolean show = guides.getTag() == Boolean.FALSE;
                guides.setTag(show);
                guides.setVisibility(show ? View.VISIBLE : View.GONE);
                toggle.setText(LanguageStrings.localize(LanguageText.app, show ? "收起品牌设备接入指南 ▲" : "品牌手表与设备接入指南 ▼"));
            }
        }
    }
}
