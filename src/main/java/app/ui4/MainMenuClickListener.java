/*
 * Handles taps on the sport home screen's entries. Each instance is bound to one SportHomeFragment
 * and a fixed actionId, and onClick switches on that id to pick what happens. Most branches check
 * host.isActive() and then pass an Intent for the chosen activity to host.S. A few branches read
 * fragment state (levelInfo, sportType, viewModel) or the run-recording state to choose between
 * two outcomes. Id 10 may instead build and show a bottom sheet in code, whose route button gets
 * its own NavigationClickListener. Arrow cases do not fall through, so a return only ends the
 * current tap.
 */
package app.ui4;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.relay_apk.intercom.IntercomActivity;
import com.example.relay_apk.journey.JourneyActivity;
import com.example.relay_apk.run.RunRecordingService;
import com.example.relay_apk.ui.GrowthActivity;
import com.example.relay_apk.ui.GrowthState;
import com.example.relay_apk.ui.LoginActivity;
import com.example.relay_apk.ui.MainShellActivity;
import com.example.relay_apk.ui.NavigationClickListener;
import com.example.relay_apk.ui.OutdoorPlanActivity;
import com.example.relay_apk.ui.JalvenorLibraryActivity;
import com.example.relay_apk.ui.RouteDrawActivity;
import com.example.relay_apk.ui.RouteLibraryActivity;
import com.example.relay_apk.ui.SportPreflightActivity;
import com.example.relay_apk.ui.SubScreenActivity;
import com.example.relay_apk.ui.TrainingThresholdActivity;
import com.example.relay_apk.ui.WorkoutPickerActivity;

import compat.ColorResolver;
import app.coach.GuidePlan;
import app.session.Account;
import app.session.SessionManager;
import app.workout.CoachHelpers;
import sheet.SheetDialog;
import com.example.relay_apk.ui.RunShareHelper;

/**
 * 运动主页各入口的点击监听器，按 actionId 分派到对应的操作。
 */
public final class MainMenuClickListener implements android.view.View.OnClickListener {
    /**
     * Selects the branch in onClick. Values 0 to 16 have their own cases, and every other value,
     * including negatives, takes the default branch.
     */
    public final int actionId;
    /**
     * The fragment whose state and helpers every branch uses; it is fixed at construction.
     */
    public final app.ui4.SportHomeFragment host;


    public MainMenuClickListener(app.ui4.SportHomeFragment host, int actionId) {
        this.actionId = actionId;
        this.host = host;
    }

    @Override
    public final void onClick(android.view.View v) {
        switch (actionId) {
            case 0 -> {
                    SportHomeFragment host = this.host;
                    if (!host.isActive()) return;
                    host.S(new Intent(host.O(), SportPreflightActivity.class));
                }
            case 1 -> {
                    SportHomeFragment host = this.host;
                    // Besides the isActive guard, a tap coming from a view that is not currently
                    // shown is dropped.
                    if (!host.isActive() || !v.isShown()) return;
                    RunRecordingService svc = RunRecordingService.instance;
                    // The preflight screen opens only when no recording service is running and no
                    // recording is paused. Either condition routes to resumeActiveRun instead, so
                    // a paused recording with the service stopped still resumes rather than
                    // starting over.
                    if (!CoachHelpers.isServiceRunning() && !CoachHelpers.isRecordingPaused()) {
                        host.S(new Intent(host.O(), SportPreflightActivity.class));
                    } else {
                        host.resumeActiveRun();
                    }
                }
            case 2 -> {
                    SportHomeFragment host = this.host;
                    if (host.isActive())      // 登录守卫：未登录时先去登录
                        if (Account.fromSession(new SessionManager(host.O())) == null) {
                            // The toast text comes from a string resource. After it the login
                            // screen is launched, and the threshold screen is not opened on this
                            // tap.
                            Toast.makeText(host.O(), host.q(2131821078), Toast.LENGTH_SHORT).show();
                            host.S(new Intent(host.O(), LoginActivity.class));
                        } else {
                            // Reached only when the current session yields a non-null account.
                            host.S(new Intent(host.O(), TrainingThresholdActivity.class));
                        }
                }
            case 3 -> {
                    SportHomeFragment host = this.host;
                    if (host.isActive()) host.S(new Intent(host.O(), GrowthActivity.class));
                }
            case 4 -> {
                    SportHomeFragment host = this.host;
                    // 今日未签到 → 直接签到；否则打开成长中心
                    if (!host.isActive()) return;
                    GrowthState ls = host.levelInfo;
                    // A null levelInfo goes to the growth screen, as does a day already checked
                    // in. Only a known state with checkedInToday false triggers checkIn, which
                    // receives that same object.
                    if (ls != null && !ls.checkedInToday)
                        host.viewModel.checkIn(ls);
                    else
                        host.S(new Intent(host.O(), GrowthActivity.class));
                }
            case 5 -> {
                    SportHomeFragment host = this.host;
                    if (host.isActive()) host.S(new Intent(host.O(), IntercomActivity.class));
                }
            case 6 -> {
                    SportHomeFragment host = this.host;
                    // This is the same preflight screen as ids 0 and 1, with the
                    // show_cockpit_preview extra set to true.
                    if (host.isActive()) host.S(new Intent(host.O(), SportPreflightActivity.class)
                        .putExtra("show_cockpit_preview", true));
                }
            case 7 -> {
                    SportHomeFragment host = this.host;
                    if (host.isActive()) host.S(new Intent(host.O(), JourneyActivity.class));
                }
            case 8 -> {
                    SportHomeFragment host = this.host;
                    if (host.isActive()) host.S(new Intent(host.O(), SubScreenActivity.class).putExtra("screen", "devices"));
                }
            case 9 -> {
                    SportHomeFragment host = this.host;
                    // The instanceof test also rejects a null result from host.k(). The start goes
                    // through the activity's own startActivity rather than host.S.
                    if (host.k() instanceof MainShellActivity) {
                        Context context = (MainShellActivity) host.k();
                        context.startActivity(new Intent(context, SubScreenActivity.class)
                                .putExtra("screen", "activities"));
                    }
                }
            case 10 -> {
                    SportHomeFragment host = this.host;
                    if (!host.isActive()) return;
                    // 有指导计划模板时直接进入户外计划页，否则弹出选项面板
                    if (GuidePlan.hasTemplate(host.sportType)) {
                        host.S(OutdoorPlanActivity.createIntent(
                                host.O(), host.sportType));
                        return;
                    }
                    if (!host.isActive()) return;
                    // The whole sheet layout is built in code: a padded vertical box holding a
                    // title, a subtitle, one checkbox per option and a rounded route button. The
                    // box is wrapped in a ScrollView.
                    SheetDialog sheet = new SheetDialog(host.O());
                    LinearLayout box = new LinearLayout(host.O());
                    box.setOrientation(LinearLayout.VERTICAL);
                    box.setPadding(host.dpToPx(20.0F), host.dpToPx(18.0F), host.dpToPx(20.0F), host.dpToPx(24.0F));
                    box.setBackgroundColor(ColorResolver.resolve(host.O(), 2131034160));
                    TextView title = new TextView(host.O());
                    // The title is a formatted resource string that takes the localized label of
                    // the current sport type.
                    title.setText(host.r(2131820929, RunShareHelper.sportTypeLabel(host.O(), host.sportType)));
                    title.setTextColor(ColorResolver.resolve(host.O(), 2131034925));
                    title.setTextSize(21f);
                    title.setTypeface(null, Typeface.BOLD);
                    box.addView(title);
                    TextView sub = new TextView(host.O());
                    sub.setText(host.q(2131821094));
                    sub.setTextColor(ColorResolver.resolve(host.O(), 2131034926));
                    sub.setTextSize(12f);
                    sub.setPadding(0, host.dpToPx(8.0F), 0, host.dpToPx(12.0F));
                    box.addView(sub);
                    // Calling equals on the literal keeps a null sportType harmless; it yields
                    // false and the non-rowing set is used. For example, "rowing" selects option
                    // strings 2131821095 to 2131821098 and button label 2131821102, and any other
                    // value gets the other set.
                    boolean rowing = "rowing".equals(host.sportType);
                    String[] options;
                    if (rowing) {
                        // Both sets hold four options and share the same second string.
                        options = new String[]{host.q(2131821095), host.q(2131821096), host.q(2131821097), host.q(2131821098)};
                    } else {
                        options = new String[]{host.q(2131821099), host.q(2131821096), host.q(2131821100), host.q(2131821101)};
                    }
                    for (String option : options) {
                        CheckBox check = new CheckBox(host.O());
                        check.setText(option);
                        check.setTextSize(13f);
                        check.setTextColor(ColorResolver.resolve(host.O(), 2131034925));
                        // Each checkbox is at least 44dp tall and tinted with the same color later
                        // used for the route button's background.
                        check.setButtonTintList(ColorStateList.valueOf(ColorResolver.resolve(host.O(), 2131034137)));
                        check.setMinHeight(host.dpToPx(44.0F));
                        box.addView(check);
                    }
                    TextView route = new TextView(host.O());
                    route.setText(host.q(rowing ? 2131821102 : 2131821103));
                    route.setGravity(Gravity.CENTER);
                    route.setTextSize(14f);
                    route.setTypeface(null, Typeface.BOLD);
                    route.setTextColor(Color.BLACK);
                    route.setMinHeight(host.dpToPx(48.0F));
                    route.setTag("home_guide_choose_route");
                    GradientDrawable routeBg = new GradientDrawable();
                    routeBg.setColor(ColorResolver.resolve(host.O(), 2131034137));
                    // A 24dp radius is half the button's 48dp minimum height, so at that height
                    // its short ends are fully rounded.
                    routeBg.setCornerRadius(host.dpToPx(24.0F));
                    route.setBackground(routeBg);
                    // MATCH_PARENT width stretches the button across the box, and the 16dp top
                    // margin separates it from the last checkbox.
                    LinearLayout.LayoutParams routeLp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    routeLp.topMargin = host.dpToPx(16.0F);
                    box.addView(route, routeLp);
                    // The button's listener receives the host, the sheet and the rowing flag, so
                    // it knows which option set was shown.
                    route.setOnClickListener(new NavigationClickListener(host, sheet, rowing));
                    ScrollView scroll = new ScrollView(host.O());
                    scroll.addView(box);
                    sheet.setContentView(scroll);
                    sheet.show();
                    // This lookup runs after show(). When no view with that id is found, the sheet
                    // keeps its default background.
                    View designSheet = (FrameLayout) sheet.findViewById(2131230967);
                    if (designSheet != null) designSheet.setBackgroundColor(Color.TRANSPARENT);
                }
            case 11 -> host.S(new Intent(host.O(), WorkoutPickerActivity.class).putExtra("indoor", true));
            case 12 -> host.S(new Intent(host.O(), JalvenorLibraryActivity.class));
            case 13 -> {
                    SportHomeFragment host = this.host;
                    // Ids 13, 14 and 15 all run this same guarded launch of the route library.
                    if (host.isActive()) host.S(new Intent(host.O(), RouteLibraryActivity.class));
                }
            case 14 -> {
                    SportHomeFragment host = this.host;
                    if (host.isActive()) host.S(new Intent(host.O(), RouteLibraryActivity.class));
                }
            case 15 -> {
                    SportHomeFragment host = this.host;
                    if (host.isActive()) host.S(new Intent(host.O(), RouteLibraryActivity.class));
                }
            case 16 -> {
                    SportHomeFragment host = this.host;
                    if (host.isActive()) host.S(new Intent(host.O(), RouteDrawActivity.class));
                }
            // Any id above 16 or below 0 lands here and, like id 9, opens the activities
            // sub-screen through the host's activity when that activity is a MainShellActivity.
            default -> {
                    androidx.appcompat.app.l_2 activity = this.host.k();
                    if (activity instanceof MainShellActivity) {
                        Context context = (MainShellActivity) activity;
                        context.startActivity(new Intent(context, SubScreenActivity.class)
                                .putExtra("screen", "activities"));
                    }
                }
        }
    }
}
