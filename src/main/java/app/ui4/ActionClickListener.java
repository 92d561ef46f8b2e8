/*
 * Routes a tap on a sports overview action to a new screen or an AI coach prompt, using the action
 * code fixed at construction and the host fragment's sportType. Codes 0, 1 and 3 do nothing unless
 * isStateCurrent() is true. Codes 1 and 3 then split on whether GuidePlan has a template for the
 * sport. Codes 2, 4, 5 and any other value only call askAiCoach with a fixed topic and question.
 */
package app.ui4;

import android.content.Intent;
import android.view.View;

import com.example.relay_apk.ui.CoachPlanBuilderActivity;
import com.example.relay_apk.ui.CompanionCoachActivity;
import com.example.relay_apk.ui.OutdoorPlanActivity;
import com.example.relay_apk.ui.SubScreenActivity;

import app.achievements.AppSupport;
import app.coach.GuidePlan;
import app.plan.CoachContext;
import app.session.SessionManager;
import app.workout.ActivityTypes;
import training.TrainingPlan;

public final class ActionClickListener implements View.OnClickListener {
    public final int action;
    public final SportsOverviewFragment host;

    public ActionClickListener(SportsOverviewFragment f, int action) {
        this.action = action;
        host = f;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            // Any code outside 0 to 5 lands here and sends the sport.assess topic with the first
            // fixed question. Java matches cases by value, so listing default first changes
            // nothing.
            default:
                host.askAiCoach("sport.assess", "看看我的恢复状态");
                break;
            case 0: {
                SportsOverviewFragment f = host;
                // Only outdoor sport types open the plan builder. Any other sport is ignored, and
                // so is a fragment whose state is not current.
                if (f.isStateCurrent() && ActivityTypes.isOutdoorType(f.sportType)) {
                    f.startActivity(new Intent(f.O(), CoachPlanBuilderActivity.class)
                            .putExtra("coach_domain", f.sportType));
                    break;
                }
                break;
            }
            case 1: {
                SportsOverviewFragment f = host;
                if (!f.isStateCurrent()) {
                    break;
                }
                if (GuidePlan.hasTemplate(f.sportType)) {
                    // u_2.G is called with the user key and sport type. A null plan still opens
                    // the chat, with a null description, and the same null plan is passed to
                    // buildOutdoorContext.
                    String userKey = AppSupport.currentUserKey(new SessionManager(f.O()));
                    TrainingPlan plan = androidx.appcompat.app.u_2.G(f.O(), userKey, f.sportType);
                    f.startActivity(SubScreenActivity.createChatIntent(f.O(),
                            f.sportType, plan == null ? null : plan.describe(), "before", null,
                            CoachContext.buildOutdoorContext(f.sportType, plan)));
                    break;
                }
                // Without a template the companion coach opens with its domain extra fixed to
                // cycling, whatever sportType holds.
                f.startActivity(new Intent(f.O(), CompanionCoachActivity.class)
                        .putExtra("domain", "cycling"));
                break;
            }
            case 2:
                host.askAiCoach("sport.assess", "综合评估");
                break;
            case 3: {
                SportsOverviewFragment f = host;
                if (!f.isStateCurrent()) {
                    break;
                }
                // Sports with a template get the outdoor plan screen. Others fall back to the
                // sport.preparation prompt.
                if (GuidePlan.hasTemplate(f.sportType)) {
                    f.startActivity(OutdoorPlanActivity.createIntent(f.O(), f.sportType));
                    break;
                }
                f.askAiCoach("sport.preparation", "出发准备");
                break;
            }
            case 4:
                host.askAiCoach("sport.assess", "今天补给记录如何？");
                break;
            case 5:
                host.askAiCoach("sport.assess", "天气会怎样影响运动？");
                break;
        }
    }
}
