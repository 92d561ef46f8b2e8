/*
 * Runs one of three follow-up steps for coach requests, chosen by mode. Modes 0 and 1 update the
 * CoachPlanFragment reached through a RunContext host. Every other mode sends a companion coach
 * request from a CompanionCoachActivity host. Each path compares requestId with the host's
 * requestSeq and returns when they differ, so a superseded request never changes the screen. The
 * explain flag picks the banner text in mode 0, skips the reminder sync in mode 1, and picks the
 * endpoint otherwise.
 */
package app.ui4;

import java.util.Collections;

import org.json.JSONObject;

import com.example.relay_apk.ui.AsyncCallback;
import com.example.relay_apk.ui.CompanionCoachActivity;

import app.session.Account;
import app.session.CoachApiClient;
import runner.RunContext;

public final class CoachTask implements Runnable {
    public final int mode;
    public final Object host;
    public final long requestId;
    public final boolean explain;

    public CoachTask(Object host, long requestId, boolean explain, int mode) {
        this.mode = mode;
        this.host = host;
        this.requestId = requestId;
        this.explain = explain;
    }

    @Override public void run() {
        switch (mode) {
            case 0: {
                CoachPlanFragment f = (CoachPlanFragment) ((RunContext) host).fragment;
                if (requestId != f.requestSeq) {
                    return;
                }
                // explain chooses between two fixed banner texts. Both pass false as the second
                // argument.
                f.setBannerMessage(explain ? "上次课表 · 正在联网核对" : "课表已联网核对 · 点选日期查看完整课程", false);
                return;
            }
            case 1: {
                CoachPlanFragment f = (CoachPlanFragment) ((RunContext) host).fragment;
                if (requestId != f.requestSeq) {
                    return;
                }
                // syncReminder runs only when explain is false, and always before the state reset,
                // so the reset and banner come last.
                if (!explain) {
                    f.syncReminder(f.accountId, null);
                }
                f.resetState();
                f.updateWeekTitle(Collections.emptyList());
                f.setBannerMessage("这周还没有已采用课表，可先生成并采用训练草稿", false);
                return;
            }
            default: {
                CompanionCoachActivity activity = (CompanionCoachActivity) host;
                // Only send while the session and request are still current and sharing is accepted.
                if (!activity.session(activity.authSession)
                        || requestId != activity.requestSeq
                        || !activity.session(activity.authSession)
                        || !activity.aiAccepted()
                        || requestId != activity.requestSeq) {
                    return;
                }
                Account session = activity.authSession;
                try {
                    JSONObject body = new JSONObject().put("domain", activity.domain);
                    String sourceId = activity.sourceId;
                    if (sourceId != null) {
                        body.put("source_id", sourceId);
                    }
                    // explain chooses the explain or the briefing endpoint. The AsyncCallback
                    // carries the same activity, session, requestId and flag, so the reply can be
                    // matched to this request.
                    CoachApiClient.getInstance(activity.authClient).postToSession(explain
                                    ? "/companion/coach/explain" : "/companion/coach/briefing",
                            body, session.ownerId, session.sessionToken,
                            new AsyncCallback(activity, session, requestId, explain));
                    return;
                } catch (Exception error) {
                    activity.error = "评估请求未发送";
                    activity.render();
                    return;
                }
            }
        }
    }
}
