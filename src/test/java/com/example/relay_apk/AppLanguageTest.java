package com.example.relay_apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.LocaleManager;
import android.app.Activity;
import android.content.Context;
import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.test.core.app.ApplicationProvider;

import com.example.relay_apk.ui.JobSteps;
import com.example.relay_apk.ui.MainShellActivity;
import com.example.relay_apk.ui.RunActivity;
import com.example.relay_apk.ui.SaveRunActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocaleManager;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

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
        openLanguageFromSettings((MainShellActivity) Launcher.launch(), new String[3])
                .getWindow().getDecorView().findViewWithTag("language145_choice_" + language).performClick();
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

    @Test
    public void theMainScreensOfASavedRunReadInTheChosenLanguage() {
        Launcher.signIn(5402L, "screens-token");
        shadowOf(Launcher.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String english = screensIn("en", "Finish", "Save and go home", "View growth and check-in", "Starter", "Filter",
                "Running training calendar", "Lv.1 Starter", "Cloud memory · not authorized");
        assertFalse(english, CJK.matcher(english).find());
        screensIn("zh", "结束", "保存并返回首页", "查看成长与签到", "出发者", "筛选", "跑步训练日历", "Lv.1 出发者", "云记忆 · 未授权");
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
        openLanguageFromSettings((MainShellActivity) Launcher.launch(), new String[3])
                .getWindow().getDecorView().findViewWithTag("language145_choice_" + language).performClick();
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
    }
}
