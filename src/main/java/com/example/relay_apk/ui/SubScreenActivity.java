/*
 * Hosts many secondary screens in one activity, with the "screen" extra choosing a title and a
 * fragment for the sub container. createChatIntent builds the intent for the coach chat case,
 * validating the sport and context before packing the extras that case reads back. Every activity
 * result also goes to GlassAuthHelper, and the back button finishes the activity.
 */
package com.example.relay_apk.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.example.relay_apk.R;
import app.device.GlassAuthHelper;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.plan.CoachContext;
import app.ui4.AchievementsFragment;
import app.ui4.AiAccessFragment;
import app.ui4.CoachChatFragment;
import app.ui4.CoachPlanFragment;
import app.ui4.DiscoveryFragment;
import app.ui4.FitnessDevicesFragment;
import app.ui4.HistoryCalendarFragment;
import app.ui4.HistoryFragment;
import app.ui4.LeaderboardFragment;
import app.ui4.NutritionFragment;
import app.ui4.PageFragment;
import app.ui4.RunDataUtils;
import app.ui4.ShoeListFragment;
import app.ui4.TicketFragment;
import app.ui4.WaterLogFragment;
import app.ui4.WorkoutListFragment;
import app.workout.ActivityTypes;
import app.workout.CoachHelpers;

import org.json.JSONObject;

public class SubScreenActivity extends androidx.appcompat.app.l_2 {
    public static final int DEFAULT_RESULT = 0;
    /**
     * The CoachContext is built before validation. An unsupported sport, or a context over 2000
     * characters, throws IllegalArgumentException: 2001 characters throws while exactly 2000
     * passes. A null context is accepted and stored as a null extra. The phase and session id
     * extras come from the CoachContext's scope and activityId rather than straight from sc and
     * sid.
     */
    public static Intent createChatIntent(Context c, String sport, String context,
            String sc, String sid, JSONObject reply) {
        CoachContext cc = new CoachContext(sport, sc, sid, reply);
        if (!ActivityTypes.supportedTypes.contains(sport))
            throw new IllegalArgumentException("unsupported_coach_sport");
        if (context != null && context.length() > 2000)
            throw new IllegalArgumentException("coach_context_too_long");
        // Setting screen to "chat" routes the intent to the chat case in onCreate.
        return new Intent(c, SubScreenActivity.class)
            .putExtra("screen", "chat").putExtra("chat_sport_type", sport)
            .putExtra("outdoor_context", context).putExtra("coach_phase", cc.scope)
            .putExtra("coach_activity_session_id", cc.activityId)
            .putExtra("coach_context_json", cc.toContextJson().toString());
    }
    /**
     * Every result reaches GlassAuthHelper after the superclass handles it, whatever the request
     * code.
     */
    @Override public final void onActivityResult(int rq,int res,Intent d){super.onActivityResult(rq,res,d);GlassAuthHelper.onAuthResult(this,rq,res,d);}
    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_screen);
        // A missing extra falls back to "routes", and unknown values also reach the routes screen
        // through the default label.
        String screen = getIntent().getStringExtra("screen");
        if (screen == null) screen = "routes";
        TextView title = findViewById(R.id.tv_sub_title);
        Fragment fragment;
        // Each case sets the title and creates a new fragment. Titles come from
        // LanguageStrings.localize with Chinese source text, except "about", "subscription" and
        // the chat and plan titles, which start with a sport name.
        switch (screen) {
            case "devices":
                title.setText(LanguageStrings.localize(LanguageText.app, "我的设备"));
                fragment = new FitnessDevicesFragment();
                break;
            case "insights":
                title.setText(LanguageStrings.localize(LanguageText.app, "AI 跑步洞察"));
                fragment = PageFragment.newInstance("insights");
                break;
            case "activities":
                title.setText(LanguageStrings.localize(LanguageText.app, "运动记录"));
                fragment = new HistoryFragment();
                break;
            case "calendar":
                title.setText(LanguageStrings.localize(LanguageText.app, "训练日历"));
                fragment = new HistoryCalendarFragment();
                break;
            case "shoes":
                title.setText(LanguageStrings.localize(LanguageText.app, "我的跑鞋"));
                fragment = new ShoeListFragment();
                break;
            case "achievements":
                title.setText(LanguageStrings.localize(LanguageText.app, "成长与成就"));
                fragment = new AchievementsFragment();
                break;
            case "goals":
                title.setText(LanguageStrings.localize(LanguageText.app, "目标管理"));
                fragment = PageFragment.newInstance("goals");
                break;
            case "invites":
                title.setText(LanguageStrings.localize(LanguageText.app, "邀请好友"));
                fragment = PageFragment.newInstance("invites");
                break;
            case "privacy":
                title.setText(LanguageStrings.localize(LanguageText.app, "隐私与数据"));
                fragment = PageFragment.newInstance("privacy");
                break;
            case "tickets":
                title.setText(LanguageStrings.localize(LanguageText.app, "帮助与反馈"));
                fragment = new TicketFragment();
                break;
            case "about":
                title.setText(R.string.about_settings);
                fragment = PageFragment.newInstance("about");
                break;
            case "leaderboard": {
                title.setText(LanguageStrings.localize(LanguageText.app, "社区与榜单"));
                LeaderboardFragment lf = new LeaderboardFragment();
                Bundle b = new Bundle();
                // The run id defaults to 0 when absent, and a sport not accepted by isKnownSport
                // is left out of the bundle.
                b.putLong("ranking_run_id", getIntent().getLongExtra("ranking_run_id", 0));
                String sport = getIntent().getStringExtra("ranking_sport");
                if (RunDataUtils.isKnownSport(sport)) b.putString("ranking_sport", sport);
                lf.R(b);
                fragment = lf;
                break;
            }
            case "notifs":
                title.setText(LanguageStrings.localize(LanguageText.app, "通知"));
                fragment = PageFragment.newInstance("notifs");
                break;
            case "persona":
                title.setText(LanguageStrings.localize(LanguageText.app, "教练人设"));
                fragment = PageFragment.newInstance("persona");
                break;
            case "subscription":
                title.setText(getString(R.string.ai_services));
                fragment = new AiAccessFragment();
                break;
            case "workouts":
                title.setText(LanguageStrings.localize(LanguageText.app, "自定义训练"));
                fragment = new WorkoutListFragment();
                break;
            case "chat": {
                // A missing sport falls back to the current sport mode. An unsupported one
                // finishes the activity before any fragment is set up.
                String sport = getIntent().getStringExtra("chat_sport_type");
                if (sport == null) sport = CoachHelpers.getCurrentSportMode(this);
                if (!ActivityTypes.supportedTypes.contains(sport)) { finish(); return; }
                title.setText(ActivityTypes.localizedNameZh(sport) + LanguageStrings.localize(LanguageText.app, " AI 教练"));
                CoachChatFragment chatFragment = new CoachChatFragment();
                String prompt = getIntent().getStringExtra("chat_prompt");
                Bundle chatArgs = new Bundle();
                chatArgs.putString("chat_sport_type", sport);
                // The extras written by createChatIntent are copied over unchanged, nulls
                // included, while a prompt is added only when non-empty.
                chatArgs.putString("outdoor_context", getIntent().getStringExtra("outdoor_context"));
                chatArgs.putString("coach_phase", getIntent().getStringExtra("coach_phase"));
                chatArgs.putString("coach_activity_session_id", getIntent().getStringExtra("coach_activity_session_id"));
                chatArgs.putString("coach_context_json", getIntent().getStringExtra("coach_context_json"));
                if (prompt != null && !prompt.isEmpty()) chatArgs.putString("prefill_prompt", prompt);
                chatFragment.R(chatArgs);
                fragment = chatFragment;
                break;
            }
            case "nutrition":
                title.setText(LanguageStrings.localize(LanguageText.app, "今日营养"));
                fragment = new NutritionFragment();
                break;
            case "hydration":
                title.setText(LanguageStrings.localize(LanguageText.app, "今日补水"));
                fragment = new WaterLogFragment();
                break;
            case "plan": {
                // The plan opens only for an outdoor sport that is also the current sport mode.
                // For example, an intent naming another sport gets a toast and finishes. When
                // coach_domain is absent the current mode is used, so only the outdoor test can
                // fail.
                String sport = getIntent().getStringExtra("coach_domain");
                if (sport == null) sport = CoachHelpers.getCurrentSportMode(this);
                if (!ActivityTypes.isOutdoorType(sport) || !sport.equals(CoachHelpers.getCurrentSportMode(this))) {
                    Toast.makeText(this, LanguageStrings.localize(LanguageText.app, "请从当前运动的教练页重新打开课表"), Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                title.setText(ActivityTypes.localizedNameZh(sport) + LanguageStrings.localize(LanguageText.app, "训练日历"));
                Bundle planArgs = new Bundle();
                planArgs.putString("coach_domain", sport);
                planArgs.putString("plan_week_start", getIntent().getStringExtra("plan_week_start"));
                planArgs.putString("plan_session_id", getIntent().getStringExtra("plan_session_id"));
                CoachPlanFragment planFragment = new CoachPlanFragment();
                planFragment.R(planArgs);
                fragment = planFragment;
                break;
            }
            case "routes":
            default:
                title.setText(LanguageStrings.localize(LanguageText.app, "云端跑步路线"));
                fragment = new DiscoveryFragment();
                break;
        }
        // On a fresh start the fragment is always added. After recreation it is added only if the
        // container is empty, since the fragment manager restores the earlier fragment itself.
        if (savedInstanceState == null || getSupportFragmentManager().findFragmentById(R.id.sub_fragment_container) == null) {
            FragmentManager manager = getSupportFragmentManager();
            manager.beginTransaction().replace(R.id.sub_fragment_container, fragment, null).commit();
        }
        // Back only finishes and sets no result, so a caller waiting for one gets the default
        // canceled result.
        findViewById(R.id.btn_sub_back).setOnClickListener(v -> finish());
    }
}
