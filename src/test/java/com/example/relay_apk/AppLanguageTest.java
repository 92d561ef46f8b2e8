package com.example.relay_apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.LocaleManager;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.test.core.app.ApplicationProvider;

import com.example.relay_apk.ui.GrowthActivity;
import com.example.relay_apk.ui.GrowthCheckInTest;
import com.example.relay_apk.ui.InviteLeaderboardJobTest;
import app.ui4.HistoryFragment;
import app.ui4.HistoryJobTest;
import com.example.relay_apk.run.RunRecordingService;
import com.example.relay_apk.ui.CoachPlanBuilderActivity;
import com.example.relay_apk.ui.CoachPlanJobTest;
import com.example.relay_apk.ui.CompanionCoachActivity;
import com.example.relay_apk.ui.GlassesAgentBindingJobTest;
import com.example.relay_apk.ui.AiuiBindingActivity;
import com.example.relay_apk.ui.JobSteps;
import com.example.relay_apk.ui.MainShellActivity;
import com.example.relay_apk.ui.RouteDrawActivity;
import com.example.relay_apk.ui.RouteDrawJobTest;
import com.example.relay_apk.ui.RunActivity;
import com.example.relay_apk.ui.RunDetailActivity;
import com.example.relay_apk.ui.SaveRunActivity;
import com.example.relay_apk.ui.SharePosterJobTest;
import com.example.relay_apk.ui.TrainingThresholdTest;
import com.example.relay_apk.ui.SportsPlatformsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocaleManager;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ui4.LeaderboardFragment;
import app.ui4.WaterLogFragment;
import app.ui4.WaterLogTest;

import testsupport.Launcher;

/** The language App applies at start from the stored choice ("sportmaster_language145"/"selection"). */
@RunWith(RobolectricTestRunner.class)
public class AppLanguageTest {

    /** Stores selection and starts App again with a LocaleManager that does not answer. */
    private static String startWithStored(String selection) {
        // AppCompat reaches the platform's locale service (API 33+) through a running activity.
        Launcher.launch();
        App app = ApplicationProvider.getApplicationContext();
        app.getSharedPreferences("sportmaster_language145", Context.MODE_PRIVATE).edit()
                .putString("selection", selection).commit();
        ShadowLocaleManager localeManager = Shadow.extract(app.getSystemService(LocaleManager.class));
        localeManager.enforceInstallerCheck(true);
        app.onCreate();
        // On API 33+ AppCompat reads the locales back from the platform service.
        localeManager.enforceInstallerCheck(false);
        return AppCompatDelegate.getApplicationLocales().toLanguageTags();
    }

    @Test
    public void storedSupportedLanguageIsApplied() {
        assertEquals("ja-JP", startWithStored("ja"));
    }

    @Test
    public void storedUnsupportedValueFallsBackToSystem() {
        assertEquals("", startWithStored("de"));
    }

    @Test
    public void platformLocalesWinAndAreStored() {
        App app = ApplicationProvider.getApplicationContext();
        app.getSystemService(LocaleManager.class).setApplicationLocales(android.os.LocaleList.forLanguageTags("fr-CA"));
        app.onCreate();
        assertEquals("fr", app.getSharedPreferences("sportmaster_language145", Context.MODE_PRIVATE)
                .getString("selection", null));
    }

    /** Profile, Settings, then Settings' language page of the shell on screen. */
    private static Activity openLanguageFromSettings(MainShellActivity shell, String[] seen) {
        shell.tabLayout4.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shell.findViewById(R.id.menu_clear_bindings_row).performClick();
        Activity settings = Launcher.follow();
        seen[0] = ((TextView) shell.findViewById(R.id.tabLabel4)).getText().toString();
        seen[1] = ((TextView) settings.findViewById(R.id.btn_marathon_sub)).getText().toString();
        seen[2] = ((TextView) settings.findViewById(R.id.tv_units)).getText().toString();
        settings.findViewById(R.id.btn_marathon_sub).performClick();
        return Launcher.follow();
    }

    /** From the launcher: Settings' language page, where language is chosen. */
    private static void chooseLanguage(String language) {
        openLanguageFromSettings((MainShellActivity) Launcher.launch(), new String[3])
                .getWindow().getDecorView().findViewWithTag("language145_choice_" + language).performClick();
    }

    @Test
    public void chineseChosenOnTheLanguagePageShowsOnTheTabsAndSettingsAfterTheRestart() {
        Launcher.signIn(5401L, "language-token");
        String[] seen = new String[3];
        Activity language = openLanguageFromSettings((MainShellActivity) Launcher.launch(), seen);
        assertEquals("Me|Language|Kilometres", String.join("|", seen));

        language.getWindow().getDecorView().findViewWithTag("language145_choice_zh").performClick();
        // The app starts again in the chosen language, as the system restarts it.
        openLanguageFromSettings((MainShellActivity) Launcher.launch(), seen);
        assertEquals("我的|语言|公里", String.join("|", seen));
    }

    /** The texts, hints and spoken descriptions of the views shown under view, one a line. */
    private static String shown(View view) {
        if (!view.isShown()) return "";
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView) all.append(((TextView) view).getText()).append('\n').append(((TextView) view).getHint()).append('\n');
        all.append(view.getContentDescription()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(shown(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    /** Everything screen shows once it shows text. */
    private static String showing(View screen, String text) {
        JobSteps.await(() -> shown(screen).contains(text));
        String all = shown(screen);
        assertTrue(all, all.contains(text));
        return all;
    }

    /**
     * With language chosen on the language page, from the launcher: the run screen, the saved run
     * and its post-run sheet, the four tabs, Settings; each shows its text of expected.
     */
    private static String screensIn(String language, String... expected) {
        chooseLanguage(language);
        MainShellActivity shell = (MainShellActivity) Launcher.launch();
        shell.findViewById(R.id.runButton).performClick();
        Launcher.follow().getWindow().getDecorView().findViewWithTag("preflight_start").performClick();
        RunActivity run = (RunActivity) Launcher.follow();
        StringBuilder all = new StringBuilder(showing(run.getWindow().getDecorView(), expected[0]));
        JobSteps.finishRun(run);
        JobSteps.await(() -> shadowOf(Launcher.app()).peekNextStartedActivity() != null);
        SaveRunActivity saved = (SaveRunActivity) Launcher.follow();
        all.append(showing(saved.getWindow().getDecorView(), expected[1]));
        JobSteps.await(() -> saved.postRunDialog != null);
        all.append(showing(saved.postRunDialog.getWindow().getDecorView(), expected[2]));
        saved.findViewById(R.id.save_button).performClick();
        shell = (MainShellActivity) Launcher.follow();
        View[] tabs = {shell.tabLayout1, shell.tabLayout2, shell.tabLayout3, shell.tabLayout4};
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].performClick();
            all.append(showing(shell.getWindow().getDecorView(), expected[3 + i]));
        }
        shell.findViewById(R.id.menu_clear_bindings_row).performClick();
        return all.append(showing(Launcher.follow().getWindow().getDecorView(), expected[7])).toString();
    }

    private static final Pattern CJK = Pattern.compile("[\\u3000-\\u303f\\u3400-\\u9fff\\uff00-\\uffef]");

    /**
     * Fails if all shows Chinese besides direct, the texts that the code shows without the lookup
     * (taken out longest first: a shorter one may be part of a longer one).
     */
    private static void assertNoChineseBesides(String all, List<String> direct) {
        List<String> longestFirst = new ArrayList<>(direct);
        longestFirst.sort(Comparator.comparing(String::length).reversed());
        for (String text : longestFirst) all = all.replace(text, "");
        assertFalse(all, CJK.matcher(all).find());
    }

    /** Words in a string's text, its format placeholders left out. */
    private static final Pattern WORDS = Pattern.compile("[A-Za-z]{2}");

    /**
     * Fails if all, shown with Chinese chosen, holds a text that equals a default string
     * (res/values/strings.xml) that has a different Chinese text: English that a string resource
     * gives. The strings marked translatable="false" read the same in both languages; any other
     * with words in it has a Chinese text of its own.
     */
    private static void assertNoDefaultStrings(String all) {
        Context app = ApplicationProvider.getApplicationContext();
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.setLocale(Locale.ROOT);
        Resources defaults = app.createConfigurationContext(config).getResources();
        config.setLocale(Locale.forLanguageTag("zh-CN"));
        Resources chinese = app.createConfigurationContext(config).getResources();
        String strings;
        try {
            strings = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/res/values/strings.xml")), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        // Each English text shown, with the names of the strings that give it.
        java.util.Map<String, List<String>> english = new java.util.TreeMap<>();
        java.util.regex.Matcher string = Pattern.compile("<string name=\"(\\w+)\"([^>]*)>").matcher(strings);
        while (string.find()) {
            int id = app.getResources().getIdentifier(string.group(1), "string", app.getPackageName());
            String text = defaults.getString(id);
            boolean chineseOfItsOwn = !text.equals(chinese.getString(id))
                    || !string.group(2).contains("translatable=\"false\"") && WORDS.matcher(text.replaceAll("%(\\d+\\$)?[-.\\d]*[a-z]", "")).find();
            if (chineseOfItsOwn && ("\n" + all).contains("\n" + text + "\n")) english.computeIfAbsent(text, t -> new ArrayList<>()).add(string.group(1));
        }
        assertTrue(english.toString(), english.isEmpty());
    }

    @Test
    public void theMainScreensOfASavedRunReadInTheChosenLanguage() {
        Launcher.signIn(5402L, "screens-token");
        shadowOf(Launcher.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String english = screensIn("en", "Finish", "Save and go home", "View growth and check-in", "Starter", "Filter",
                "Running training calendar", "Lv.1 Starter", "Cloud memory · not authorized");
        assertFalse(english, CJK.matcher(english).find());
        assertNoDefaultStrings(screensIn("zh", "结束", "保存并返回首页", "查看成长与签到", "出发者", "筛选", "跑步训练日历", "Lv.1 出发者", "云记忆 · 未授权"));
    }

    /** The account signs in with location granted and adopts a week from this Monday, 30 minutes every day. */
    private static void adoptDailyWeek(long userId, String token) throws Exception {
        Launcher.signIn(userId, token);
        shadowOf(Launcher.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        JSONObject draft = post("/coach/plan/drafts", new JSONObject().put("domain", "running")
                .put("week_start", LocalDate.now().with(DayOfWeek.MONDAY).toString())
                .put("answers", new JSONObject().put("days_per_week", 7).put("session_minutes", 30)), token);
        post("/coach/plan/drafts/" + draft.getString("id") + "/adopt", new JSONObject().put("revision", 1), token);
    }

    private static JSONObject post(String path, JSONObject body, String token) throws Exception {
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url("https://coach-backend.example/api/coach-svc" + path)
                .header("Authorization", "Bearer " + token)
                .post(RequestBody.create(body.toString(), MediaType.get("application/json"))).build()).execute()) {
            return new JSONObject(r.body().string());
        }
    }

    /** What the latest dialog (its texts and list items) and the latest toast show, then the dialog is closed. */
    private static String dialogAndToast() {
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder all = new StringBuilder(String.valueOf(ShadowToast.getTextOfLatestToast())).append('\n');
        ShadowToast.reset();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return all.toString();
        all.append(shown(dialog.getWindow().getDecorView()));
        if (dialog instanceof androidx.appcompat.app.AlertDialog && ((androidx.appcompat.app.AlertDialog) dialog).getListView() != null) {
            android.widget.ListView items = ((androidx.appcompat.app.AlertDialog) dialog).getListView();
            for (int i = 0; i < items.getCount(); i++) all.append(items.getItemAtPosition(i)).append('\n');
        }
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return all.toString();
    }

    /**
     * With language chosen on the language page, from the launcher: the coach tab of an adopted
     * week (start, today's session detail and its readiness dialog), then today's session on the
     * run screen (its stage line, each choice of the run menu, the stage dialog, the lock overlay
     * and the finish dialog, which saves the run).
     */
    private static String planScreensIn(String language, String start, String stage) {
        chooseLanguage(language);
        MainShellActivity shell = (MainShellActivity) Launcher.launch();
        shell.tabLayout3.performClick();
        View tab = shell.getWindow().getDecorView();
        StringBuilder all = new StringBuilder(showing(tab, start));
        ViewGroup grid = shell.findViewById(R.id.week_grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (String.valueOf(grid.getChildAt(i).getContentDescription()).startsWith(LocalDate.now().toString())) grid.getChildAt(i).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog detail = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        all.append(shown(detail.getWindow().getDecorView()));
        detail.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).performClick();
        all.append(dialogAndToast());
        ((View) JobSteps.withText(tab, start).getParent()).performClick();
        JobSteps.await(() -> shadowOf(Launcher.app()).peekNextStartedActivity() != null);
        RunActivity run = (RunActivity) Launcher.follow();
        run.startButton.performClick();
        JobSteps.await(() -> "running".equals(run.runState) && run.workoutStageView.getText().toString().startsWith(stage));
        all.append(showing(run.getWindow().getDecorView(), stage));
        run.liveControls.getChildAt(2).performClick();
        all.append(dialogAndToast());
        for (int i = 0; i < 8; i++) {
            run.liveControls.getChildAt(2).performClick();
            JobSteps.chooseItem(i);
            all.append(dialogAndToast());
        }
        run.workoutStageView.performClick();
        all.append(dialogAndToast());
        run.liveControls.getChildAt(0).performClick();
        all.append(shown(run.loadingLayout)).append(dialogAndToast());
        run.finishButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        all.append(shown(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).performClick();
        JobSteps.await(() -> shadowOf(Launcher.app()).peekNextStartedActivity() != null);
        Launcher.follow();
        return all.toString();
    }

    @Test
    public void theCoachTabAndTheRunScreenOfAPlanSessionReadInTheChosenLanguage() throws Exception {
        adoptDailyWeek(5403L, "plan-language-token");
        String english = planScreensIn("en", "Accept and start", "Stage 1/1 Easy run 30 min 0 s");
        assertFalse(english, CJK.matcher(english).find());
        assertTrue(english, english.contains("Status: Waiting for the start check") && english.contains("Sleep 0–10 (higher is better)")
                && english.contains("Virtual pacer") && english.contains("End stage"));
        adoptDailyWeek(5404L, "plan-language-token-zh");
        String chinese = planScreensIn("zh", "接受并开始", "第 1/1 段 轻松跑 30 分 0 秒");
        for (String text : new String[] {"状态：待开练确认", "睡眠 0–10（越高越好）", "开始运动并选择本机路线后，可调整折返和圈数",
                "虚拟伴练设置", "手机官方授权应用未就绪", "结束阶段", "已锁屏 · 长按解锁", "结束并保存"}) {
            assertTrue(text + " in " + chinese, chinese.contains(text));
        }
        assertNoDefaultStrings(chinese);
    }

    /**
     * With language chosen on the language page, from the launcher: the leaderboard once it shows
     * expected[0..2], and its join dialog; the growth screen once it shows expected[3..4], and its
     * achievements tab once that shows expected[5]; the water log (the plan tab's row expected[6])
     * once it shows expected[7], and its daily goal dialog.
     */
    private static String boardGrowthAndWaterIn(String language, String... expected) {
        chooseLanguage(language);
        LeaderboardFragment board = InviteLeaderboardJobTest.openLeaderboard();
        View screen = board.requireActivity().getWindow().getDecorView();
        for (int i = 0; i < 3; i++) showing(screen, expected[i]);
        StringBuilder all = new StringBuilder(shown(screen));
        board.publicToggle.performClick();
        all.append(dialogAndToast());
        GrowthActivity growth = GrowthCheckInTest.openGrowth();
        showing(growth.getWindow().getDecorView(), expected[3]);
        all.append(showing(growth.getWindow().getDecorView(), expected[4]));
        growth.findViewById(R.id.growth_tab_achievements).performClick();
        all.append(showing(growth.findViewById(R.id.growth_achievements), expected[5]));
        WaterLogFragment water = WaterLogTest.openWaterLog(expected[6]);
        all.append(showing(water.requireActivity().getWindow().getDecorView(), expected[7]));
        water.requireView().findViewById(2131231187).performClick(); // its daily goal row, as WaterLogTest taps it
        return all.append(dialogAndToast()).toString();
    }

    @Test
    public void theLeaderboardTheGrowthScreenAndTheWaterLogReadInTheChosenLanguage() throws Exception {
        Launcher.signIn(5441L, "board-growth-water-token");
        String english = boardGrowthAndWaterIn("en", "Join the public leaderboard  →", "No ranked results for this period yet",
                "No uncounted records this period", "Check in today · +20 XP", "Share invite", "Next achievement",
                "Today's hydration", "Nothing logged yet, tap above to add a glass");
        // Texts the code shows without the lookup.
        List<String> direct = new ArrayList<>(List.of(
                // the board's tabs and buttons: RunDataUtils.java:35,43, LeaderboardFragment.java:462 and :376-385
                "跑步", "骑行", "徒步", "越野跑", "今日", "近7天", "近30天", "总榜", "全国", "省榜", "市榜",
                "刷新公开参榜状态", "设置我的参榜地区", "清除我的参榜地区", "刷新榜单与申诉状态",
                // the growth card: the server's level title and the lines of GrowthActivity.kt:155-174, the weekdays of GrowthActivity.kt:554
                "出发者", "距下一级还差 150 XP", "0 天连签 · 累计 0 天", "每天首次签到 +20 XP；连续第 7 天额外 +30 XP",
                "以已同步的有效运动、签到与已确认邀请为准。分享不发放 XP。", "日", "一", "二", "三", "四", "五", "六",
                // the starter tasks, OnboardingDrafts.java:137-141; the invite lines, ResultTask.kt:982-984
                "完善个人资料", "解锁个性化训练计划", "连接 1 台运动设备", "心率/手表数据全开", "完成首次跑步", "解锁第一枚成就",
                "已邀请 0 人", "已发放奖励 0 次", "当前账号 · 服务端数据",
                // the punctuation around the achievements' badge titles, UiActionTask.kt:482-485 and :528
                "（", "）", "，",
                // the water status and the server's goal hint, WaterLogFragment.java:90 and DailyEndpoints.java:190; the preset, WaterLogFragment.java:231
                "还差 2000 ml", "＋100"));
        // the server's badge titles and descriptions (ListEndpoints.java:199), shown as served (UiActionTask.kt:481 and :579-582)
        JSONArray badges = JobSteps.get("/me/achievements", "board-growth-water-token").getJSONArray("badges");
        for (int i = 0; i < badges.length(); i++) {
            direct.add(badges.getJSONObject(i).getString("title"));
            direct.add(badges.getJSONObject(i).getString("description"));
        }
        assertNoChineseBesides(english, direct);
        String chinese = boardGrowthAndWaterIn("zh", "参与公开榜单  →", "本周期暂无上榜成绩", "本周期没有未计入记录", "今日签到 · +20 XP",
                "分享邀请", "下一个成就：", "今日补水", "还没记录,点上面加一杯吧");
        for (String text : new String[] {"尚未公开参与榜单；以下仅说明记录本身是否符合规则\n本周期没有未计入记录", "参与公开榜单？",
                "新手任务  0 / 3 完成", "周五 未签到", "\n0 天\n", "自定义每日补水目标"}) {
            assertTrue(text + " in " + chinese, chinese.contains(text));
        }
        assertNoDefaultStrings(chinese);
    }

    /**
     * With language chosen on the language page, from the launcher: home's activities (the history
     * list), the detail of the cloud run listed with 5.73 km once its comparison note shows the
     * distance delta, and that run's share card once it shows invite.
     */
    private static String historyScreensIn(String language, String invite) throws Exception {
        chooseLanguage(language);
        HistoryFragment history = HistoryJobTest.openHistory("5.73");
        StringBuilder all = new StringBuilder(shown(history.recyclerView.getRootView()));
        RunDetailActivity detail = HistoryJobTest.openListed(history, "5.73");
        all.append(showing(detail.getWindow().getDecorView(), detail.getString(R.string.detail_distance_delta)));
        View card = SharePosterJobTest.openCard(SharePosterJobTest.openMaker(detail)).getWindow().getDecorView();
        return all.append(showing(card, invite)).toString();
    }

    @Test
    public void theHistoryListACloudRunsDetailAndItsShareCardReadInTheChosenLanguage() throws Exception {
        Launcher.signIn(5405L, "history-language-token");
        shadowOf(Launcher.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Two runs uploaded from another phone (the later one's detail compares it with the earlier one), then one saved on this phone.
        for (String[] run : new String[][] {{"android-run-9-mk0a1b2e", "04", "5230.0", "363", "148"}, {"android-run-a-mk0a1b2f", "05", "5730.0", "348", "152"}}) {
            HistoryJobTest.upload("history-language-token", new JSONObject().put("client_run_id", run[0])
                    .put("started_at", "2026-05-" + run[1] + "T06:30:00Z").put("ended_at", "2026-05-" + run[1] + "T07:02:00Z")
                    .put("duration_s", 1900).put("distance_m", Double.parseDouble(run[2])).put("sport_type", "running")
                    .put("avg_pace_s", Integer.parseInt(run[3])).put("avg_hr", Integer.parseInt(run[4])).put("source", "phone"));
        }
        Launcher.launch().findViewById(R.id.runButton).performClick();
        Launcher.follow().getWindow().getDecorView().findViewWithTag("preflight_start").performClick();
        RunActivity run = (RunActivity) Launcher.follow();
        // The finish dialog opens once the screen has the service's running state.
        JobSteps.await(() -> Launcher.service(RunRecordingService.class) != null && Launcher.service(RunRecordingService.class).localRunId > 0
                && "running".equals(run.runState));
        JobSteps.finishRun(run);
        JobSteps.await(() -> shadowOf(Launcher.app()).peekNextStartedActivity() != null);
        SaveRunActivity saved = (SaveRunActivity) Launcher.follow();
        JobSteps.await(() -> saved.postRunDialog != null);
        saved.findViewById(R.id.save_button).performClick();
        Launcher.follow();

        String english = historyScreensIn("en", "Invite code");
        // The share card shows these without the lookup:
        assertNoChineseBesides(english, List.of(
                "距离", // the template's label: RunShareHelper.java:770 (metricLabel), set at ShareCardActivity.kt:314 and ShareCardObserver.java:148
                "每一次出发，都算数。", // the default tagline: PosterEditorStore.java:271, through the maker's field (ShareMakerActivity.kt:514, 682)
                "用时", "平均配速", "平均速度", "平均心率", // the recap's stat labels: ActivityRecap.java:71-88, shown by ShareRecapView.java:102;
                // "平均配速" is also the pace label: RunRequest.kt:425, set at ShareCardActivity.kt:340 and ShareCardObserver.java:151
                "已隐藏起终点附近 500 米 · 绕圈路线可能出现缺口", // the track privacy line: ShareCardObserver.java:89-91
                "Lv.1 出发者")); // the level badge's description, with the growth title as it comes: ShareCardObserver.java:253
        String chinese = historyScreensIn("zh", "一起出发 · 运动大师");
        for (String text : new String[] {"全部跑步记录", "近7天", "搜索运动或备注", "重试", "本机已登录：本机与云端记录合并显示",
                "删除云端记录", "与上次同类运动相比：", "，距离 +0.50 km", "当前仅本机预览，尚未公开。", "创建公开链接"}) {
            assertTrue(text + " in " + chinese, chinese.contains(text));
        }
        assertNoDefaultStrings(chinese);
    }

    /**
     * With language chosen on the language page, from the launcher: the run button's preflight
     * sheet, the home tab's training thresholds, the coach tab's plan builder (start, a race as the
     * goal, Next to the last question, then Back) and its companion coach, once it has read the account and today's status.
     */
    private static String coachScreensIn(String language) {
        chooseLanguage(language);
        MainShellActivity shell = (MainShellActivity) Launcher.launch();
        shell.findViewById(R.id.runButton).performClick();
        StringBuilder all = new StringBuilder(shown(JobSteps.follow(shell).getWindow().getDecorView()));
        all.append(shown(TrainingThresholdTest.open(shell).getWindow().getDecorView()));
        CoachPlanBuilderActivity builder = CoachPlanJobTest.openBuilder(shell);
        all.append(shown(builder.getWindow().getDecorView()));
        for (int tap : new int[] {R.string.coach_plan_builder_start, R.string.coach_plan_builder_goal_race, R.string.common_next,
                R.string.common_next, R.string.coach_plan_builder_back}) {
            JobSteps.click(builder, builder.getString(tap));
            all.append(shown(builder.getWindow().getDecorView()));
        }
        CompanionCoachActivity coach = CoachPlanJobTest.openCompanionCoach(shell);
        JobSteps.await(() -> coach.me != null && coach.preferences != null && coach.episodes != null && coach.deliveries != null
                && coach.statusState.isEmpty());
        return all.append(shown(coach.getWindow().getDecorView())).toString();
    }

    @Test
    public void thePreflightSheetThePlanBuilderTheCompanionCoachAndTheThresholdsReadInTheChosenLanguage() {
        Launcher.signIn(5405L, "coach-screens-token");
        shadowOf(Launcher.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String english = coachScreensIn("en")
                // CoachPlanBuilderActivity.kt:532 looks up "第 " + step + " / 4 题" as one text, which has no entry.
                .replaceAll("第 \\d / 4 题", "");
        assertNoChineseBesides(english, List.of(
                "未启用", // SportPreflightActivity.java:811, the pacer's state after its looked-up prefix
                "＋", // BitmapUiTask.java:413, the warm-up row's toggle
                "骑行 FTP（W）", "如 200", "阈值配速（分:秒 /km）", "如 5:00", "轮周长（mm）", "如 2105", // TrainingThresholdActivity.java:80-85
                "‹ 返回教练页", // CompanionCoachActivity.java:176
                "跑步陪伴教练", "制定或调整跑步多周计划", // CompanionCoachActivity.java:177, 226 with ActivityTypes.localizedNameZh
                "教练已了解哪些身体资料", "今天身体感觉如何", "专业训练规划", "近 7 天 · 本人可信运动事实", "陪伴与安静时间",
                "跨日陪伴约定 · 跑步与骑行共享", // CompanionCoachActivity.java:192, 201, 223, 231, 295, 314, the cards' titles
                "身高 未知 cm · 体重 未知 kg\n静息心率 未知 · 最大心率 未知", // CompanionCoachActivity.java:195 with TrainingPlanUtils.java:187
                "尚未填写今日状态；睡眠、疲劳、酸痛和伤痛未知。", // CompanionCoachActivity.java:203
                "完善基础身体资料", "核对身体与心率资料", "亲自填写今日完整状态", "查看训练预约与每课提醒", "查看并确认 AI 数据许可",
                "了解并开启跨日陪伴", "刷新本人云端状态", // CompanionCoachActivity.java:198, 199, 217, 228, 292, 306, 351, buttons
                "使用云端陪伴评估需先确认第三方 AI 数据许可。", // EventStoreAdapter.java:125
                "安静时间 ")); // CompanionCoachActivity.java:301
        String chinese = coachScreensIn("zh");
        for (String text : new String[] {"跑前热身 · 8–12 分钟", "后台跑步请按 Home", "虚拟伴练 · 未启用", "阈值与校准", "保存阈值",
                "你的训练目标是？", "备战比赛", "每周训练几次？", "比赛名称", "训练强度偏好", "生成训练周期", "下一步", "上一步",
                "了解身体 → 规划训练 → 回顾感受 → 约定下次", "跨日陪伴尚未授权"}) {
            assertTrue(text + " in " + chinese, chinese.contains(text));
        }
        assertNoDefaultStrings(chinese);
    }

    /** From the launcher: the run button's preflight sheet, once sport is picked on the sport chip. */
    private static com.example.relay_apk.ui.SportPreflightActivity preflightOf(int sport) {
        MainShellActivity shell = (MainShellActivity) Launcher.launch();
        shell.findViewById(R.id.sportFab).performClick();
        ShadowDialog.getLatestDialog().findViewById(sport).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shell.findViewById(R.id.runButton).performClick();
        return (com.example.relay_apk.ui.SportPreflightActivity) Launcher.follow();
    }

    @Test
    public void thePreflightGivesItsSportsStartNoteAndAGuideSheetItsShortTipInTheChosenLanguage() {
        Launcher.signIn(5432L, "start-note-token");
        shadowOf(Launcher.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        chooseLanguage("en");
        String hike = shown(preflightOf(R.id.shell_sport_hiking).getWindow().getDecorView());
        assertTrue(hike, hike.contains("Set a pace that suits your fitness and record distance and active time."));
        ViewGroup buttons = (ViewGroup) sheetOf(preflightOf(R.id.shell_sport_running), "easy").getChildAt(3);
        assertEquals("Ask the AI coach", ((TextView) buttons.getChildAt(0)).getText().toString());
        assertEquals("Start this workout", ((TextView) buttons.getChildAt(1)).getText().toString());
        chooseLanguage("zh");
        hike = shown(preflightOf(R.id.shell_sport_hiking).getWindow().getDecorView());
        assertTrue(hike, hike.contains("按体力控制节奏，记录距离与活动时间。"));
        com.example.relay_apk.ui.SportPreflightActivity run = preflightOf(R.id.shell_sport_running);
        String note = shown(run.getWindow().getDecorView());
        assertTrue(note, note.contains("按自己的节奏运动，不适时停止。"));
        ViewGroup sheet = sheetOf(run, "easy");
        assertEquals("能聊天的配速 · HR Z2", ((TextView) sheet.getChildAt(1)).getText().toString());
        buttons = (ViewGroup) sheet.getChildAt(3);
        assertEquals("问问 AI 教练", ((TextView) buttons.getChildAt(0)).getText().toString());
        assertEquals("开始这项训练", ((TextView) buttons.getChildAt(1)).getText().toString());
        String hikeGuide = ((TextView) sheetOf(preflightOf(R.id.shell_sport_running), "free_hike").getChildAt(2)).getText().toString();
        assertTrue(hikeGuide, hikeGuide.startsWith("出发前：") && hikeGuide.contains("\n\n途中：") && hikeGuide.contains("\n\n结束后："));
    }

    /** The preflight's way to the workout picker, and the guide sheet of the activity key there (title, tip, text, buttons). */
    private static ViewGroup sheetOf(com.example.relay_apk.ui.SportPreflightActivity run, String key) {
        JobSteps.click(run, run.getString(R.string.preflight_back_treadmill));
        com.example.relay_apk.ui.WorkoutPickerActivity picker = (com.example.relay_apk.ui.WorkoutPickerActivity) Launcher.follow();
        app.workout.ActivityType activity = app.workout.ActivityCatalog.findActivity(key);
        JobSteps.click(picker, activity.emoji + "  " + activity.label);
        return (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The latest dialog once it shows, read and closed as dialogAndToast does. */
    private static String nextDialog() {
        JobSteps.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return dialogAndToast();
    }

    /**
     * With language chosen on the language page, each from the launcher: Sports platforms (from My
     * devices) with the authorization dialogs of Polar, COROS and Suunto and the file picker; the
     * AIUI binding screen (from Settings) before and after an ID is bound, and its unbind dialog;
     * route drawing (from the home tab) with two points, each tool, the saved route's chooser and
     * the question that leaving with a change asks. authorize is the platforms' authorize button.
     */
    private static String platformsBindingAndDrawingIn(String language, String authorize) {
        chooseLanguage(language);
        // My devices' "manage platforms" button is a literal in both languages (FitnessDevicesFragment.kt:600).
        JobSteps.click(JobSteps.openMyDevices(), "管理平台");
        SportsPlatformsActivity platforms = (SportsPlatformsActivity) Launcher.follow();
        StringBuilder all = new StringBuilder(showing(platforms.getWindow().getDecorView(), "Polar Flow"));
        for (int i = 1; i < 4; i++) {
            View platform = platforms.contentLayout.getChildAt(i);
            // The buttons wait while the page still reads its states.
            JobSteps.await(() -> JobSteps.withText(platform, authorize).isEnabled());
            JobSteps.withText(platform, authorize).performClick();
            all.append(nextDialog());
        }
        platforms.pickFileButton.performClick();
        all.append(nextDialog()).append(shown(platforms.getWindow().getDecorView()));

        AiuiBindingActivity binding = GlassesAgentBindingJobTest.openBinding();
        JobSteps.await(() -> binding.listContainer.getChildCount() > 0 || binding.bindingPanel.isShown());
        all.append(shown(binding.getWindow().getDecorView()));
        // The title, the bind button and the sign-in button (shown only when signed out), as one line.
        all.append(((TextView) ((ViewGroup) binding.findViewById(R.id.back_button).getParent()).getChildAt(1)).getText()).append('|')
                .append(binding.applyButton.getText()).append('|').append(binding.retryButton.getText()).append('\n');
        if (binding.bindingPanel.isShown()) {
            binding.idInput.setText("la53 en01");
            binding.applyButton.performClick();
            JobSteps.await(() -> binding.listContainer.getChildCount() > 0);
            all.append(dialogAndToast()).append(shown(binding.getWindow().getDecorView()));
        }
        binding.listContainer.findViewById(R.id.bind_or_unbind_button).performClick();
        all.append(nextDialog());

        MainShellActivity shell = (MainShellActivity) Launcher.launch();
        shell.findViewById(R.id.id_01a9).performClick();
        RouteDrawActivity draw = (RouteDrawActivity) Launcher.follow();
        View screen = draw.getWindow().getDecorView();
        all.append(shown(screen));
        RouteDrawJobTest.tap(draw.mapView, draw.mapView.getWidth() * 0.3f, draw.mapView.getHeight() * 0.5f);
        RouteDrawJobTest.tap(draw.mapView, draw.mapView.getWidth() * 0.7f, draw.mapView.getHeight() * 0.5f);
        for (String tool : new String[] {"finger", "move", "point"}) {
            screen.findViewWithTag("route_draw_" + tool + "_mode").performClick();
            all.append(shown(screen));
        }
        ((android.widget.EditText) screen.findViewWithTag("route_draw_name")).setText("Lake");
        View save = screen.findViewWithTag("route_draw_save");
        save.performClick();
        JobSteps.await(() -> !draw.hasUnsavedChanges());
        all.append(shown(screen));
        // "View the saved route" follows the save button.
        ((ViewGroup) save.getParent()).getChildAt(((ViewGroup) save.getParent()).indexOfChild(save) + 1).performClick();
        all.append(nextDialog());
        RouteDrawJobTest.tap(draw.mapView, draw.mapView.getWidth() * 0.5f, draw.mapView.getHeight() * 0.2f);
        draw.getOnBackPressedDispatcher().onBackPressed();
        return all.append(shown(screen)).append(nextDialog()).toString();
    }

    /** Chinese that these screens show in English because the code writes it without the lookup. */
    private static final String[] WRITTEN_WITHOUT_LOOKUP = {
        "未连接 EverMe。", // EverMeState.java:169, the EverMe card's status
        "平台状态已刷新 · 授权不等于实时设备连接", // SportsPlatformCallback.java:174
        "授权入口已生成，请自行确认厂商授权范围", // TaggedTask.kt:419
        "可开始用户授权", // SportsPlatformCallback.java:92, a platform card's status
        "以具体设备导出能力为准", // SportsPlatformCallback.java:69, the default setup line
        "导入 ", " 导出的文件", // SportsPlatformCallback.java:158, "import <platform> files" built from literals
        "小米运动健康", // the coach stand-in's platform name (SportsFileEndpoints.java:28)
        "其他设备 / 通用文件", // SportsPlatformsRunnable.java:98, the file picker's source label
        // RouteDrawActivity.kt, the status line's message (the line's format goes through the lookup)
        "在地图上点击，依次添加路线点", // :91
        "正在获取手机定位…", // :225
        "用单指画线，抬起后添加；中断或多指触摸会取消这一笔", "拖动或双指缩放地图，不添加路线点", "点击添加路线点，点击当前段起点可闭环", // :519-521
        "已保存: ", // :650
        "已添加路线点", // :600
    };

    @Test
    public void sportsPlatformsAiuiBindingAndRouteDrawingReadInTheChosenLanguage() {
        Launcher.signIn(5431L, "platforms-language-token");
        shadowOf(Launcher.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        String english = platformsBindingAndDrawingIn("en", "Authorize");
        assertNoChineseBesides(english, List.of(WRITTEN_WITHOUT_LOOKUP));
        assertTrue(english, english.contains("\nGlasses agent binding|Bind|Sign in\n"));
        String chinese = platformsBindingAndDrawingIn("zh", "开始授权");
        for (String text : new String[] {"平台连接与文件导入", "前往 Polar Flow 授权", "COROS 账号地区", "选择运动文件", "\n眼镜智能体绑定|绑定|登录\n",
                "审核通过前绑定和本机记录保持不变。审核通过后旧 ID 才会失效。", "申请解绑眼镜智能体", "● 手绘", "选择路线", "放弃未保存的点绘修改？"}) {
            assertTrue(text + " in " + chinese, chinese.contains(text));
        }
        assertNoDefaultStrings(chinese);
    }
}
