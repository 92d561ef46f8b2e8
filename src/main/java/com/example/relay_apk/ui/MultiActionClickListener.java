/*
 * Routes a click to one of several screens, chosen by the action code fixed at construction. The
 * index carries the item, tab, day or option that the clicked view stands for. The target is cast
 * to the screen class that the chosen branch expects. Actions 0 and 1 remove a list entry and
 * rebuild the rows, 2 and 5 switch a tab and reload, 3 opens a day's detail dialog in the history
 * calendar, 4 logs water, and 6 and any other code open a sub-screen, the profile editor or a
 * detail dialog. The listener holds no state beyond its three final fields.
 */
package com.example.relay_apk.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import compat.ColorResolver;
import app.ble.RegionLabel;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.journey.TextJoiner;
import app.session.Account;
import app.ranking.RankFetcher;
import app.relay.Utils;
import app.ui.dialog.DialogBuilder;
import app.ui4.CoachPlanFragment;
import app.ui4.DaySummary;
import app.ui4.CodeLabel;
import app.ui4.HistoryCalendarFragment;
import app.ui4.HistoryFragment;
import app.ui4.LeaderboardFragment;
import app.ui4.MonthSchedule;
import app.ui4.RouteRecord;
import app.ui4.SportsOverviewFragment;
import app.ui4.WaterLogFragment;
import app.workout.ActivityTypes;

import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

public final class MultiActionClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick. Any value other than 0 to 6 goes to the sports overview
     * branch, so target must then be a SportsOverviewFragment.
     */
    public final int action;
    public final int index;
    /**
     * The screen the click acts on. Its runtime class must match the cast in the action's branch,
     * or onClick throws ClassCastException.
     */
    public final Object target;

    /**
     * Argument order differs from field order: the second argument is the index and the third is
     * the action. For example, (waterFragment, 3, 4) calls addWater(3) on a WaterLogFragment.
     */
    public MultiActionClickListener(Object obj, int i, int i2) {
        this.action = i2;
        this.target = obj;
        this.index = i;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                ShareMakerActivity shareMakerActivity = (ShareMakerActivity) this.target;
                // When the session check fails, the activity is closed and no photo is removed.
                if (!shareMakerActivity.isSessionValid()) {
                    shareMakerActivity.finish();
                    return;
                }
                int i = this.index;
                // The index was fixed when the listener was made, so it is checked against the
                // current size. An earlier removal can shrink the list and leave the index past
                // its end.
                if (i < 0 || i >= shareMakerActivity.photoUris.size()) {
                    return;
                }
                // remove returns the URI it took out, and its string form names the poster to
                // delete for this intent and owner namespace.
                Uri remove = (Uri) shareMakerActivity.photoUris.remove(this.index);
                RunShareHelper.deleteSharePoster(shareMakerActivity, shareMakerActivity.getIntent(), shareMakerActivity.ownerNamespace, remove.toString());
                // Rebuilds the thumbnails, the count and the empty state, and keeps the shorter list.
                shareMakerActivity.refreshPhotos();
                return;
            case 1:
                WorkoutBuilderActivity workoutBuilderActivity = (WorkoutBuilderActivity) this.target;
                // Later segments shift down one place, so the rows are rebuilt rather than left
                // with their old positions.
                workoutBuilderActivity.workout.segments.remove(this.index);
                workoutBuilderActivity.rebuildSegmentRows();
                return;
            case 2:
                HistoryFragment historyFragment = (HistoryFragment) this.target;
                // Scope 2 is set together with range = index. The header, tabs and data are then
                // refreshed in that order.
                historyFragment.scope = 2;
                historyFragment.range = this.index;
                historyFragment.updateHeader();
                historyFragment.rebuildScopeTabs();
                historyFragment.reload();
                return;
            case 3:
                HistoryCalendarFragment historyCalendarFragment = (HistoryCalendarFragment) this.target;
                // Nothing happens if the state check fails or if no month or month summary is
                // loaded yet.
                if (!historyCalendarFragment.isStateValid()) {
                    return;
                }
                YearMonth yearMonth = historyCalendarFragment.displayedMonth;
                MonthSchedule monthSchedule = historyCalendarFragment.monthSummary;
                if (yearMonth == null || monthSchedule == null) {
                    return;
                }
                int i2 = this.index;
                // Days are keyed by day of month as an Integer. A missing entry means the day has
                // no recorded sessions.
                DaySummary daySummary = (DaySummary) monthSchedule.daysByDate.get(Integer.valueOf(i2));
                if (daySummary == null) {
                    // An empty day either opens the add dialog or shows a toast. The toast gives
                    // the first reason that holds: a past month, then a day after today, otherwise
                    // the sign-in message.
                    if (historyCalendarFragment.isLoggableDay(yearMonth, i2)) {
                        historyCalendarFragment.showAddWorkoutDialog(yearMonth, i2);
                        return;
                    }
                    // Example: in the current month on the 10th, a non-loggable day 15 gives the
                    // future-date text, and a non-loggable day 5 gives the sign-in text.
                    String str = yearMonth.isBefore(YearMonth.now(ZoneId.systemDefault())) ? "目前仅支持补录本月训练" : i2 > LocalDate.now().getDayOfMonth() ? "不能补录未来日期" : "登录后可手动补录训练";
                    Toast.makeText(historyCalendarFragment.requireContext(), str, 0).show();
                    return;
                }
                // Account, namespace and load generation are read once here and handed to every
                // card's action, so those actions get the state the dialog was opened under.
                Context context = historyCalendarFragment.requireContext();
                Account account = historyCalendarFragment.cache;
                String namespace = historyCalendarFragment.ownerNamespace;
                long generation = historyCalendarFragment.loadGeneration;
                Dialog dialog = new Dialog(context);
                // Feature 1 is Window.FEATURE_NO_TITLE, so the dialog shows only the rounded panel
                // built below.
                dialog.requestWindowFeature(1);
                LinearLayout linearLayout = new LinearLayout(context);
                // Orientation 1 is VERTICAL, so the title, summary and cards stack top to bottom.
                linearLayout.setOrientation(1);
                linearLayout.setPadding(historyCalendarFragment.dp(22.0f), historyCalendarFragment.dp(24.0f), historyCalendarFragment.dp(22.0f), historyCalendarFragment.dp(18.0f));
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setColor(-14935010);
                gradientDrawable.setCornerRadius(historyCalendarFragment.dp(26.0f));
                linearLayout.setBackground(gradientDrawable);
                TextView textView = new TextView(context);
                LocalDate atDay = yearMonth.atDay(i2);
                textView.setText(LanguageText.formatMonthDay(historyCalendarFragment.currentLanguage(), atDay));
                // Unit 2 is TypedValue.COMPLEX_UNIT_SP, and typeface style 1 on the next line is
                // BOLD.
                textView.setTextSize(2, 21.0f);
                textView.setTypeface(null, 1);
                textView.setTextColor(ColorResolver.resolve(context, 2131034925));
                linearLayout.addView(textView);
                TextView textView2 = new TextView(context);
                List<RouteRecord> list = daySummary.sessions;
                int size = list.size();
                // Sets the locale for the distance digits. Chinese keeps the device default,
                // English, French and Japanese map to their own locale, and anything else falls
                // back to Chinese.
                String language = LanguageText.matchLanguage(historyCalendarFragment.currentLanguage());
                Locale locale;
                if ("zh".equals(language)) {
                    locale = Locale.getDefault();
                } else {
                    switch (LanguageText.matchLanguage(language)) {
                        case "en":
                            locale = Locale.ENGLISH;
                            break;
                        case "fr":
                            locale = Locale.FRENCH;
                            break;
                        case "ja":
                            locale = Locale.JAPANESE;
                            break;
                        default:
                            locale = Locale.CHINESE;
                            break;
                    }
                }
                double totalKm = daySummary.totalKm;
                // Two decimals, so 5.0 becomes "5.00". The locale sets the decimal separator, so
                // Locale.FRENCH gives "5,00".
                String distance = String.format(locale, "%.2f", Double.valueOf(totalKm));
                String summary;
                // English and French use the singular only for exactly one activity: 1 gives "1
                // activity · 5.00 km", while 0 or 2 use the plural. Japanese has one form. The
                // default branch formats count and distance itself with the device locale.
                switch (language) {
                    case "en":
                        summary = Utils.appendAll(new StringBuilder().append(size), size == 1 ? " activity · " : " activities · ", distance, " km");
                        break;
                    case "fr":
                        summary = Utils.appendAll(new StringBuilder().append(size), size == 1 ? " activité · " : " activités · ", distance, " km");
                        break;
                    case "ja":
                        summary = size + "件の運動 · " + distance + " km";
                        break;
                    default:
                        summary = String.format(Locale.getDefault(), "%d 条运动 · %.2f km", Integer.valueOf(size), Double.valueOf(totalKm));
                        break;
                }
                textView2.setText(summary);
                textView2.setTextSize(2, 13.0f);
                textView2.setTextColor(ColorResolver.resolve(context, 2131034927));
                // -2 is WRAP_CONTENT for both width and height.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
                layoutParams.topMargin = historyCalendarFragment.dp(4.0f);
                linearLayout.addView(textView2, layoutParams);
                // Each session becomes one card, and tapping it runs ActionRunnable2 with the
                // dialog, the captured state and that record.
                for (RouteRecord routeRecord : list) {
                    String localizedName = ActivityTypes.localizedName(routeRecord.label, historyCalendarFragment.currentLanguage());
                    String unit = routeRecord.unit;
                    // A non-null, non-empty unit is appended after the localized activity name
                    // with a middle dot.
                    if (unit != null && !unit.isEmpty()) {
                        localizedName = TextJoiner.join(localizedName, " · ", unit);
                    }
                    // The steps field is read as epoch milliseconds and shown as local hours and
                    // minutes. For example, an instant at 07:05 local time shows "07:05".
                    String time = Instant.ofEpochMilli(routeRecord.steps).atZone(ZoneId.systemDefault()).toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm"));
                    // weightKg is treated as meters and divided by 1000, so 5230.0 reaches
                    // formatNumber as 5.23. A null value shows the unknown-distance text instead.
                    Double meters = routeRecord.weightKg;
                    linearLayout.addView(historyCalendarFragment.createActionCard(context, "📊", localizedName, TextJoiner.join(time, " · ", meters == null ? "距离未知" : HistoryCalendarFragment.formatNumber(meters.doubleValue() / 1000.0).concat(" km")), historyCalendarFragment.dp(10.0f), new ActionRunnable2(historyCalendarFragment, dialog, generation, account, namespace, yearMonth, routeRecord)));
                }
                // A day that already has sessions still gets an add card when it is loggable, so
                // several runs can be logged on one day.
                if (historyCalendarFragment.isLoggableDay(yearMonth, i2)) {
                    linearLayout.addView(historyCalendarFragment.createActionCard(context, "➕", "再添加一条跑步", "一天多次跑步都能记", historyCalendarFragment.dp(10.0f), new AddActivityListener(historyCalendarFragment, dialog, generation, account, namespace, yearMonth, i2)));
                }
                // The ScrollView keeps a long list of session cards reachable when it is taller
                // than the screen.
                ScrollView scrollView = new ScrollView(context);
                scrollView.setFillViewport(false);
                scrollView.addView(linearLayout);
                dialog.setContentView(scrollView);
                // Window settings come after show(), and the null check skips them when there is
                // no window. The transparent background lets the panel's rounded corners show. The
                // width is 86% of the screen, so 1080 px gives (int) 928.8 = 928.
                dialog.show();
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                    dialog.getWindow().setLayout((int) (context.getResources().getDisplayMetrics().widthPixels * 0.86d), -2);
                }
                return;
            case 4:
                ((WaterLogFragment) this.target).addWater(this.index);
                return;
            case 5:
                LeaderboardFragment leaderboardFragment = (LeaderboardFragment) this.target;
                if (!leaderboardFragment.isReady()) {
                    return;
                }
                RankFetcher rankFetcher = leaderboardFragment.filter;
                // Holds the current period. Tapping the tab that is already selected does nothing,
                // so no reload is started.
                int region = rankFetcher.period;
                int selected = this.index;
                if (selected != region) {
                    // RankFetcher is replaced rather than changed: owner, filter and region are
                    // kept and only the period is swapped. The tabs are redrawn before the ranking
                    // reloads.
                    leaderboardFragment.filter = new RankFetcher((String) rankFetcher.owner, selected, (String) rankFetcher.filter, (RegionLabel) rankFetcher.region);
                    leaderboardFragment.renderPeriodTabs();
                    leaderboardFragment.reloadRanking();
                }
                return;
            case 6:
                CoachPlanFragment coachPlanFragment = (CoachPlanFragment) this.target;
                int i3 = this.index;
                // Options 1, 2, 5 and 6 open named sub-screens, 3 and 4 depend on state, and any
                // other index shows the health detail for that index.
                switch (i3) {
                    case 1:
                        coachPlanFragment.openSubScreen("nutrition");
                        return;
                    case 2:
                        coachPlanFragment.openSubScreen("hydration");
                        return;
                    case 3:
                        // The pre-workout dialog needs both a current session and a ready plan. If
                        // either is missing, the detail for option 3 is shown.
                        if (coachPlanFragment.currentSession == null || !coachPlanFragment.planReady) {
                            coachPlanFragment.showHealthDetail(i3);
                            return;
                        } else {
                            coachPlanFragment.showPreWorkoutDialog();
                            return;
                        }
                    case 4:
                        // A positive account id opens profile editing, and zero or a negative id
                        // shows the detail view instead.
                        if (coachPlanFragment.accountId > 0) {
                            coachPlanFragment.startActivity(new Intent(coachPlanFragment.requireContext(), EditProfileActivity.class));
                            return;
                        } else {
                            coachPlanFragment.showHealthDetail(i3);
                            return;
                        }
                    case 5:
                        coachPlanFragment.openSubScreen("activities");
                        return;
                    case 6:
                        coachPlanFragment.openSubScreen("devices");
                        return;
                    default:
                        coachPlanFragment.showHealthDetail(i3);
                        return;
                }
            default:
                SportsOverviewFragment sportsOverviewFragment = (SportsOverviewFragment) this.target;
                int i4 = this.index;
                // Same mapping as the coach plan branch, except that option 3 has no special case
                // and option 4 also needs a non-null account token that is not "guest-local".
                if (i4 == 1) {
                    sportsOverviewFragment.openSubScreen("nutrition");
                    return;
                }
                if (i4 == 2) {
                    sportsOverviewFragment.openSubScreen("hydration");
                    return;
                }
                if (i4 == 4) {
                    // If any profile condition fails, control falls through to the detail dialog
                    // below with index 4.
                    if (sportsOverviewFragment.sessionId > 0) {
                        String str4 = sportsOverviewFragment.accountToken;
                        if (str4 != null && !"guest-local".equals(str4)) {
                            sportsOverviewFragment.startActivity(new Intent(sportsOverviewFragment.requireContext(), EditProfileActivity.class));
                            return;
                        }
                    }
                } else if (i4 == 5) {
                    sportsOverviewFragment.openSubScreen("activities");
                    return;
                } else if (i4 == 6) {
                    sportsOverviewFragment.openSubScreen("devices");
                    return;
                }
                // Fallback: show the health item's detail with its source
                CodeLabel healthInfo = sportsOverviewFragment.sectionItems[i4];
                DialogBuilder dialogBuilder = new DialogBuilder(sportsOverviewFragment.requireContext());
                String title = SportsOverviewFragment.sectionTitles[i4];
                ((androidx.appcompat.app.e_2) dialogBuilder.params).d = title;
                // The message is the item title, then a localized source label that starts with a
                // newline, then the item status.
                String message = healthInfo.title + LanguageStrings.localize(LanguageText.app, "\n来源：") + healthInfo.status;
                ((androidx.appcompat.app.e_2) dialogBuilder.params).f = message;
                // The positive button has no listener, so it only closes the dialog.
                dialogBuilder.setPositiveButton(LanguageStrings.localize(LanguageText.app, "知道了"), null);
                dialogBuilder.show();
                return;
        }
    }
}
