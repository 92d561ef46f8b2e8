package app.ble;

import androidx.appcompat.app.u_2;

import app.achievements.WeeklyDraftHolder;
import app.device.HudSessionManager;
import app.entitlement.EntitlementParser;
import app.plan.CalendarItemStyle;
import app.plan.ScheduleJson;
import app.session.Account;
import app.session.SessionManager;
import app.ui4.AchievementsFragment;
import app.ui4.AiAccessFragment;
import app.ui4.CoachChatFragment;

import com.example.relay_apk.journey.JourneyActivity;
import com.example.relay_apk.ui.AiSharingUtils;
import com.example.relay_apk.ui.DispatchRunnable;
import com.example.relay_apk.ui.PreWorkoutScheduleActivity;
import app.entitlement.EntitlementRequestCallback;
import com.qualerix.cxr.link.CXRLink;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;

import org.json.JSONObject;

/**
 * An answer handed to the UI thread; kind picks the screen: 5 the training calendar of the
 * schedule screen, 12 a failed chat post of the coach
 * chat (sent again once allowed where AI data sharing was missing), 18 a photo sent back by the
 * glasses, 21 the achievements answer of the achievements page, 25 the paid-AI access of the
 * access page.
 */
public final class ImageReceivedTask implements Runnable {
    public final int kind;
    public final Object target;
    public final long token;
    public final Object first;
    public final Object second;
    public final Object third;

    /** Kind 12: target the chat's holder, first the error, second the path, third the body. */
    public ImageReceivedTask(WeeklyDraftHolder holder, String error, long token, String path, JSONObject body) {
        this(holder, token, error, path, body, 12);
    }

    /**
     * Kind 18: the glasses session, its link, the photo token, the screen's callback and the JPEG.
     * Kind 5: the schedule screen's holder, the account, the read generation, the first day and the body.
     */
    public ImageReceivedTask(Object target, Object first, long token, Object second, Object third, int kind) {
        this(target, token, first, second, third, kind);
    }

    /** Kind 21: the achievements page, its view, the account and request it was made for, and the step. */
    public ImageReceivedTask(Object target, Object first, Object second, long token, Object third, int kind) {
        this(target, token, first, second, third, kind);
    }

    /** Kind 25: the access page's holder, the request, the account, its session and the answer. */
    public ImageReceivedTask(Object target, long token, Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.target = target;
        this.token = token;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public void run() {
        switch (kind) {
            case 5: {
                WeeklyDraftHolder holder = (WeeklyDraftHolder) target;
                PreWorkoutScheduleActivity screen = (PreWorkoutScheduleActivity) holder.weekStart;
                Account account = (Account) first;
                // Only the latest read for the account still on screen is shown; a calendar that
                // fails its checks is reported as unreadable, like a failed request.
                if (!screen.isSessionActive(account) || token != screen.calendarSeq) return;
                CalendarItemStyle calendar;
                try {
                    calendar = ScheduleJson.parseTrainingCalendar(new JSONObject((String) third), (LocalDate) second);
                } catch (Exception e) {
                    new DispatchTask(holder, account, token, 29).run();
                    return;
                }
                screen.showCalendar(account, calendar);
                return;
            }
            case 12: {
                CoachChatFragment fragment = (CoachChatFragment) ((WeeklyDraftHolder) target).weekStart;
                fragment.removeTypingIndicator();
                fragment.sending = false;
                // A meal the service keeps back until AI data sharing is allowed is sent again once it is.
                if (String.valueOf(first).contains("ai_data_sharing_consent_required")) {
                    AiSharingUtils.runIfAlive(fragment.N(), fragment.chatClient, fragment.chatSession,
                            new DispatchRunnable(target, second, third, token, 9));
                    return;
                }
                fragment.addSystemMessage("餐食识别未完成（" + first + "），请稍后重试。");
                return;
            }
            case 21: {
                // The answer is shown only while the page still shows this view for the account and
                // the request it was made for.
                AchievementsFragment page = (AchievementsFragment) target;
                if (page.s() && page.I == first && page.account == second && page.requestSeq == token) ((Runnable) third).run();
                return;
            }
            case 18: {
                HudSessionManager hud = (HudSessionManager) target;
                u_2 host = (u_2) second;
                // A photo for a replaced link, a newer request or a request already closed is dropped.
                if (hud.link != (CXRLink) first || hud.closeCount != token || (Object) hud.dialog != host) return;
                JourneyActivity activity = (JourneyActivity) host.c;
                hud.dismissDialog(null);
                File directory;
                try {
                    directory = activity.sessionDirectory();
                } catch (Exception e) {
                    return;
                }
                File file = new File(directory, "glasses-" + token + ".jpg");
                activity.worker.execute(() -> {
                    try {
                        Files.write(file.toPath(), (byte[]) third);
                        activity.importFile((EntitlementRequestCallback) host.b, file);
                    } catch (IOException e) {
                        file.delete();
                    }
                });
                return;
            }
            default: {
                AiAccessFragment fragment = (AiAccessFragment) ((WeeklyDraftHolder) target).weekStart;
                Account owner = (Account) first;
                if (!AiAccessFragment.isRequestCurrent(fragment, token, owner, (SessionManager) second)) return;
                JSONObject answer = (JSONObject) third;
                AiAccessFragment.showEntitlementState(fragment, fragment.coachView,
                        fragment.localize("AI教练", "AI coach", "AIコーチ", "Coach IA"),
                        EntitlementParser.parse(owner.userId, "ai_coach", answer));
                AiAccessFragment.showEntitlementState(fragment, fragment.plansView,
                        fragment.localize("AI训练规划", "AI training plans", "AIトレーニング計画", "Plans d’entraînement IA"),
                        EntitlementParser.parse(owner.userId, "ai_training", answer));
                AiAccessFragment.showEntitlementState(fragment, fragment.companionView,
                        fragment.localize("实时伴随", "Realtime companion", "リアルタイム伴走", "Accompagnement en temps réel"),
                        EntitlementParser.parse(owner.userId, "realtime_companion", answer));
                fragment.statusView.setText(fragment.localize("已核对本人付费权益", "Paid access checked",
                        "有料権限を確認しました", "Droits vérifiés"));
            }
        }
    }
}
