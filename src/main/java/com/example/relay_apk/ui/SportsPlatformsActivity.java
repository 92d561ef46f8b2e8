/*
 * Runs an Android screen where a signed-in user requests sports-platform authorization, sends
 * single workout files to the server for preview, and connects or re-checks the link held in
 * everMeState. onCreate checks the stored login against the launch extras, builds the views with
 * buildContent and registers a preferences listener. onResume then runs deferred runnables,
 * handles a shared-file intake once, and starts the status queries. Almost every action first
 * calls isSessionValid, which finishes the screen and wipes pending bytes, dialogs and deferred
 * work once the login differs from the userId/sessionKey captured earlier. The syncing and
 * everMeBusy flags together decide which buttons are enabled.
 */
package com.example.relay_apk.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import compat.ColorResolver;
import app.ui.dialog.DialogBuilder;
import app.relay.dispatch.TaggedTask;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.intercom.CallbackDispatcher;
import app.journey.TextJoiner;
import app.plan.TrainingPlanUtils;
import app.results.ActivityLauncher;
import app.session.Account;
import app.session.CoachApiClient;
import app.session.EverMeState;
import app.session.SessionManager;
import tianditu.TiandituTileSource;

public final class SportsPlatformsActivity extends androidx.appcompat.app.l_2 {
    public static final int defaultFlag;
    /**
     * Extra keys read only in onCreate: having either the picker key or the intake-URI key makes
     * the launch an intake, and for an intake the owner extra must equal userId and the
     * login-authority extra must equal the SHA-256 hex of sessionKey, or the screen closes.
     */
    private static final String INTENT_OPEN_PICKER = "fpsr.fit.open_picker";
    private static final String INTENT_INTAKE_URI = "fpsr.fit.intake_uri";
    private static final String INTENT_FIT_OWNER = "fpsr.fit.owner";
    private static final String INTENT_LOGIN_AUTHORITY = "fpsr.fit.login_authority";
    /**
     * The memory-only flag is honoured only when the launch is not an intake; the epoch extra is
     * compared with memoryAccount.memoryEpoch when an owner extra is present.
     */
    private static final String INTENT_PRIVATE_EVERME_MEMORY_ONLY =
            "private_everme_memory_only";
    private static final String INTENT_PRIVATE_EVERME_MEMORY_EPOCH =
            "private_everme_memory_epoch";

    public SessionManager sessionStore;
    public CoachApiClient apiClient;
    /**
     * userId and sessionKey are captured in onCreate, or replaced in onResume when private setup
     * completes, and matchesSession compares them with sessionStore on every guarded action, so a
     * login change in between ends the screen.
     */
    public long userId;
    public String sessionKey;
    /**
     * Set first in onDestroy so isSessionValid refuses all later work; volatile makes the write
     * visible to other threads that read it.
     */
    public volatile boolean destroyed;
    public boolean resumed;
    /**
     * True while a platform request or file read started through setStatus(..., true) is in
     * flight; it blocks new requests and disables the provider buttons.
     */
    public boolean syncing;
    /**
     * Deferred work that onResume runs once and clears; both this field and pendingCallback are
     * dropped when the session turns invalid or the screen is destroyed.
     */
    public Runnable pendingAction;
    public LinearLayout contentLayout;
    public TextView statusView;
    public Button refreshButton;
    public Button pickFileButton;
    public Button importFitButton;
    /**
     * The one dialog shown through showDialog, which dismisses the previous one first, so no more
     * than one is tracked; onResume skips the automatic provider refresh while it is set.
     */
    public androidx.appcompat.app.i pickerDialog;
    /**
     * The in-memory file awaiting preview; showFilePicker refuses while it is set, previewFile
     * ignores any object that is not this exact instance, and clearPendingFile zero-fills its
     * bytes.
     */
    public TiandituTileSource pendingFile;
    public String pendingLabel;
    public String pendingSource;
    public boolean pendingPreview;
    public boolean fromIntake;
    /**
     * True when the activity is recreated from saved state, so the intake picker or confirmation
     * dialog appears only on the first onResume of a fresh launch.
     */
    public boolean intakeHandled;
    public boolean privateMode;
    /**
     * In private mode, true while Account.load returned null; the consent card is shown instead of
     * the memory card until onResume finds an account and rebuilds the screen.
     */
    public boolean needsSetup;
    public Account memoryAccount;
    public Uri intakeUri;
    public SharedPreferences prefs;
    public CallbackDispatcher everMeSync;
    public EverMeState everMeState;
    public TextView everMeStatusText;
    public Button refreshStateButton;
    public Button connectEverMeButton;
    public Button disconnectButton;
    public Button retryRevokeButton;
    public boolean everMeBusy;
    public Runnable pendingCallback;
    /**
     * A single thread, so file reads queued by readFileAsync run one after another; onDestroy
     * shuts it down.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Holds only the buttons made by addProviderButton; setStatus and setEverMeStatus enable each
     * of them only when neither syncing nor everMeBusy is set.
     */
    public final ArrayList<Button> buttons = new ArrayList<Button>();
    /**
     * Cleared by the first refreshProviders call, so onResume refreshes providers automatically
     * only until one refresh has been requested.
     */
    public boolean autoRefresh = true;
    /**
     * Registered on the "fpsr_session" preferences in onCreate and unregistered in onDestroy.
     */
    public final PrefsChangeListener prefsListener = new PrefsChangeListener(17, this);
    /**
     * Reset to true in onPause and cleared by queryEverMeStatus, so the link status is queried
     * again on each return to the screen.
     */
    public boolean checkEverMe = true;
    public final ActivityLauncher authLauncher =
            new ActivityLauncher(k(new androidx.fragment.app.G_2(5), new SportsPlatformCallback(this, 2)));

    static {
        defaultFlag = 0;
    }

    /**
     * Maps server configuration codes to user-facing Chinese messages; any code not listed,
     * including the empty string, gets the general "not ready, per server configuration" message.
     * syncErrorMessage routes its six configuration codes here.
     */
    public static String vendorMessage(String provider) {
        switch (provider) {
            case "vendor_credentials_required":
                return "等待配置厂商应用凭据";
            case "suunto_cloud_disabled":
                return "松拓云同步尚未由服务端开放，可查看说明或导入文件";
            case "sport_sync_key_not_configured":
                return "等待配置服务端授权加密密钥";
            case "suunto_region_contract_required":
                return "松拓仅限国际区受控验证，中国区账号尚未开放";
            case "adapter_not_implemented":
                return "当前未开放专用云同步，可查看说明或导入文件";
            case "sport_sync_callback_not_configured":
                return "等待配置授权回调地址";
            default:
                return "云授权暂未就绪，以服务端配置为准";
        }
    }

    /**
     * Parses from the first '{' so a text prefix is skipped: "HTTP 400
     * {\"detail\":{\"code\":\"empty_file\"}}" yields "empty_file". A body with no brace, invalid
     * JSON, no detail object or a null body (its NullPointerException is caught) yields "".
     */
    public static String extractErrorCode(String body) {
        try {
            int start = body.indexOf('{');
            if (start >= 0) {
                JSONObject root = new JSONObject(body.substring(start));
                JSONObject detail = root.optJSONObject("detail");
                if (detail != null) {
                    return detail.optString("code");
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Covers four file codes; every other code, including "", falls through to the general "cannot
     * read the file" message.
     */
    public static String fileErrorMessage(String code) {
        if ("file_too_large".equals(code)) return "文件超过 5 MiB，请选择较小的单次运动文件";
        if ("unsupported_format".equals(code)) return "请选择后缀为 FIT、TCX 或 GPX 的文件";
        if ("empty_file".equals(code)) return "文件为空，请重新导出";
        if ("fit_required".equals(code)) return "此入口只接收 FIT；TCX / GPX 请使用通用文件入口";
        return "无法读取文件，请重新选择可访问的单次运动文件";
    }

    /**
     * Reads the key named by label as a double with NaN as the default, so a missing or
     * non-numeric value becomes "未知". A finite 12.6 with suffix "km" formats as "13km", since %.0f
     * rounds to whole units.
     */
    public static String formatOptionalNumber(String label, String suffix, JSONObject object) {
        double value = object.optDouble(label, Double.NaN);
        return java.lang.Double.isFinite(value)
            ? String.format(Locale.CHINA, "%.0f%s", value, suffix)
            : "未知";
    }

    /**
     * Returns silently unless the session is valid, no link request is running and everMeState
     * reports usable; isSessionValid may already have finished the activity by then. The texts
     * come from localizedString, the cancel button has no listener, and the dialog goes through
     * showDialog, so it replaces any open dialog.
     */
    public static void showEverMeConsentDialog(SportsPlatformsActivity activity) {
        if (!activity.isSessionValid() || activity.everMeBusy || activity.everMeState == null
            || !activity.everMeState.isUsable()) {
            return;
        }
        DialogBuilder dialog = new DialogBuilder(activity);
        ((androidx.appcompat.app.e_2) dialog.target).d = activity.localizedString(
            2131823634, "连接自己的 EverMe 账号");
        ((androidx.appcompat.app.e_2) dialog.target).f = activity.localizedString(
            2131823630,
            "将在系统浏览器打开 EverMe 授权页，请确认账号与读取、搜索、写入权限。连接后，教练会用当前问题的关键词检索 EverMe 记忆，将相关片段交给 DeepSeek 生成回答；符合条件的成功回答会尝试向 EverMe 保存本次完整问题与回复，包括你在问题中主动写入的信息。不会主动附带运动大师登录凭证、原始 GPS 轨迹或实时传感器流。\n\n授权凭据保存在服务端，仅供当前运动大师账号使用。此连接还需要独立的 AI 数据许可，本次连接不会替你开启许可。断开连接不会自动删除 EverMe 已保存的记忆。重新授权会替换原连接；完成或取消后请返回本页查询状态。"
        );
        dialog.setNegativeButton(
            activity.localizedString(2131823648, "取消"),
            null);
        dialog.setPositiveButton(
            activity.localizedString(2131823635, "前往 EverMe 授权"),
            new SportsPlatformsClickListener2(activity, 0));
        activity.showDialog(dialog.buildDialog());
    }

    /**
     * Order matters: an "owner changed" substring anywhere wins first, then the HTTP 401 and 404
     * prefixes, and only then the JSON code found by extractErrorCode. Some branches take text
     * from string resources through the activity, so they follow its resources rather than fixed
     * literals.
     */
    public static String syncErrorMessage(SportsPlatformsActivity activity, String raw) {
        if (raw.contains("owner changed")) {
            return "账号已变化，请重新打开此页面";
        }
        if (raw.startsWith("HTTP 401")) {
            return "登录已失效，请重新登录";
        }
        if (raw.startsWith("HTTP 404")) return "平台接口尚未上线，请升级服务端后重试";
        String code = extractErrorCode(raw);
        return switch (code) {
            case "vendor_credentials_required", "suunto_cloud_disabled",
                    "sport_sync_key_not_configured", "suunto_region_contract_required",
                    "adapter_not_implemented", "sport_sync_callback_not_configured" ->
                vendorMessage(code);
            case "suunto_sync_point_limit" ->
                "本次松拓采样记录总量超过安全上限，未保存本批运动记录。请改用单次 FIT 文件导入，或联系维护者调整同步范围。";
            case "suunto_workout_scope_required" ->
                "松拓授权缺少运动记录读取权限，请重新授权并确认 workout 权限范围。";
            case "missing_start_time" -> "文件缺少运动时间，纯路线不能作为已完成训练导入";
            case "connection_changed_reauthorize" -> "授权已变化，请刷新状态并重新授权";
            case "suunto_notification_secret_required" -> activity.getString(2131824504);
            case "xml_limit", "point_limit" -> "文件点数或结构超过安全限制，请拆分为单次运动";
            case "multiple_activities" -> "请选择单次运动文件，多运动或路线文件暂不支持";
            case "suunto_sync_activity_limit" ->
                "本次松拓活动数量超过安全上限，未保存本批运动记录。请改用单次 FIT 文件导入，或联系维护者调整同步范围。";
            case "empty_file" -> fileErrorMessage(code);
            case "suunto_refresh_pending_reauthorize" ->
                "松拓授权刷新结果尚未确认，暂不能继续拉取。为避免重复使用刷新凭据，请重新授权国际区账号；已有运动记录保留。";
            case "invalid_fit" -> "FIT 完整性或校验失败，请重新导出原始文件";
            case "invalid_xml" -> "XML 文件无效或含不允许的 DTD / 实体声明";
            case "unsupported_format" -> fileErrorMessage(code);
            case "not_connected", "connection_required", "authorization_required" ->
                "请先完成平台授权并刷新状态；已有运动记录保留";
            case "suunto_response_too_large" ->
                "松拓返回的数据超过安全上限，本批同步未完成。请改用单次 FIT 文件导入，或联系维护者确认同步范围与文件大小。";
            case "unsupported_sport" -> "该文件运动类型不受支持，请勿将它改成跑步";
            case "sport_conflict" -> "选择的运动类型与文件声明冲突，请核对后重试";
            case "sport_required" -> "文件运动类型不明确，请选择跑步或骑行";
            case "suunto_sync_byte_limit" ->
                "本次松拓文件总量超过安全上限，未保存本批运动记录。请改用单次 FIT 文件导入，或联系维护者调整同步范围。";
            case "file_too_large" -> fileErrorMessage(code);
            case "duration_confirmation_required" -> "文件没有可用时长；轨迹历时必须在预览后明确确认";
            case "suunto_configuration_changed_reauthorize" ->
                "松拓应用、区域或回调配置已变化，旧授权不能继续使用。请联系维护者确认配置后重新授权；已有运动记录保留。";
            case "suunto_authorization_required", "suunto_refresh_token_required" ->
                "松拓授权已失效或不能刷新，请重新授权国际区账号";
            case "vendor_network_error" -> "厂商接口暂时不可达，请稍后重试";
            case "suunto_auto_sync_disabled" -> activity.getString(2131824509);
            case "suunto_sync_queue_full" -> activity.getString(2131824505);
            case "suunto_auto_sync_not_enabled" -> activity.getString(2131824495);
            // The fallback echoes the code with every character outside [a-z0-9_] removed, e.g.
            // "Bad-Code!" shows as "adode"; an empty code means no JSON detail was found, so a
            // network/server message is used.
            default -> code.isEmpty()
                ? "请求未完成，请检查网络或服务端状态后重试"
                : "接口未接受此次操作，请核对文件或授权后重试（"
                    + code.replaceAll("[^a-z0-9_]", "") + "）";
        };
    }

    public final LinearLayout newVerticalLayout() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        return root;
    }

    /**
     * Builds the whole view tree and sets it as the content view; onCreate calls it, and onResume
     * calls it again once private setup finds an account, which replaces the previous tree.
     * Private mode gets a header, image banner, consent or memory card, three explained headings
     * and two notes; the normal layout gets the status line, three provider buttons and an empty
     * results container.
     */
    public final void buildContent() {
        ScrollView scroll = new ScrollView(this);
        // fillViewport stretches the content to the screen height even when it is shorter than the
        // screen.
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(ColorResolver.resolve(
                this, privateMode ? 2131034841 : 2131034900));
        LinearLayout content = newVerticalLayout();
        content.setPadding(
                dp(privateMode ? 20 : 18), dp(privateMode ? 8 : 14),
                dp(privateMode ? 20 : 18), dp(28));
        scroll.addView(content);

        Button back = new Button(this);
        // The same back button serves both layouts; only its styling and text differ by mode.
        back.setOnClickListener(new SportsPlatformsClickListener3(this, 0));
        if (privateMode) {
            LinearLayout header = new LinearLayout(this);
            header.setGravity(Gravity.CENTER_VERTICAL);
            styleButton(back, false);
            back.setText("‹");
            back.setTextSize(28f);
            back.setMinWidth(0);
            back.setMinimumWidth(0);
            back.setPadding(0, 0, 0, 0);
            back.setContentDescription(getString(2131823636));
            LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(dp(48), dp(48));
            header.addView(back, backParams);
            TextView title = createTextView(getString(2131823687),
                    20, 2131034925, true);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            titleParams.leftMargin = dp(10);
            header.addView(title, titleParams);
            content.addView(header, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout hero = newVerticalLayout();
            hero.setBackgroundResource(2131165338);
            hero.setClipToOutline(true);
            ImageView heroImage = new ImageView(this);
            heroImage.setImageResource(2131165432);
            heroImage.setAdjustViewBounds(true);
            heroImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            heroImage.setMaxHeight(dp(88));
            heroImage.setContentDescription(getString(2131823645));
            hero.addView(heroImage, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView heroText = createTextView(getString(2131823686),
                    15, 2131034926, false);
            heroText.setGravity(Gravity.CENTER);
            heroText.setPadding(dp(14), dp(16), dp(14), dp(16));
            hero.addView(heroText, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams heroParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            heroParams.topMargin = dp(20);
            heroParams.bottomMargin = dp(16);
            content.addView(hero, heroParams);

            // Without a stored account the consent card with a confirm button takes the place of
            // the memory card, whose buttons are only created after onResume rebuilds.
            if (needsSetup) {
                LinearLayout consent = newVerticalLayout();
                consent.setPadding(dp(16), dp(14), dp(16), dp(18));
                consent.setBackgroundResource(2131165341);
                consent.addView(createTextView(getString(2131823666),
                        18, 2131034925, true));
                consent.addView(createTextView(getString(2131823682),
                        14, 2131034926, false));
                Button confirm = new Button(this);
                confirm.setText(2131823681);
                styleButton(confirm, true);
                confirm.setOnClickListener(new SportsPlatformsClickListener3(this, 1));
                LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                confirmParams.topMargin = dp(12);
                consent.addView(confirm, confirmParams);
                content.addView(consent, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                addEverMeCard(content);
            }

            TextView fileTitle = createTextView(getString(2131823643),
                    20, 2131034925, true);
            fileTitle.setPadding(0, dp(24), 0, dp(10));
            content.addView(fileTitle);
            // Each pair is a bold heading at index 0 and its detail text at index 1; the loop adds
            // a one-dp divider after every pair.
            String[][] boundaries = {
                {
                    getString(2131823642),
                    getString(2131823641)
                },
                {
                    getString(2131823640),
                    getString(2131823639)
                },
                {
                    getString(2131823638),
                    getString(2131823637)
                }
            };
            for (String[] boundary : boundaries) {
                content.addView(createTextView(
                        boundary[0], 15, 2131034925, true));
                TextView detail = createTextView(
                        boundary[1], 14, 2131034926, false);
                detail.setPadding(0, 0, 0, dp(16));
                content.addView(detail);
                View divider = new View(this);
                divider.setBackgroundColor(ColorResolver.resolve(
                        this, 2131034840));
                content.addView(divider, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
            }
            TextView privacy = createTextView(
                    getString(2131823631), 12, 2131034927, false);
            privacy.setPadding(0, dp(18), 0, dp(6));
            content.addView(privacy);
            content.addView(createTextView(getString(2131823675),
                    12, 2131034927, false));
        } else {
            back.setText(LanguageStrings.localize(LanguageText.app, "‹ 返回设备"));
            content.addView(back);
            content.addView(createTextView(
                    LanguageStrings.localize(LanguageText.app, "平台连接与文件导入"),
                    24, 2131034925, true));
            // Intake launches leave out the memory card, so its buttons stay null and
            // updateEverMeButtons returns at once for them.
            if (!fromIntake) {
                addEverMeCard(content);
            }
            content.addView(createTextView(
                    LanguageStrings.localize(LanguageText.app, "运动平台与文件导入"),
                    20, 2131034925, true));
            content.addView(createTextView(
                    LanguageStrings.localize(LanguageText.app,
                            "运动大师 · 运动平台"), 14, 2131034137, false));
            content.addView(createTextView(
                    LanguageStrings.localize(LanguageText.app,
                            "云平台授权、文件导入与实时蓝牙是不同功能。品牌及具体型号能力以实际开放范围为准。"),
                    14, 2131034926, false));
            // The first status text depends on whether this is an intake launch; setStatus
            // overwrites it later.
            statusView = createTextView(
                    fromIntake
                            ? LanguageStrings.localize(LanguageText.app,
                                    "Garmin FIT 文件接入 · 请核对来源并预览确认；不是实时连接或官方云同步")
                            : LanguageStrings.localize(LanguageText.app,
                                    "正在读取当前账号的平台状态…"),
                    14, 2131034926, false);
            // A polite live region lets screen readers announce the texts that setStatus writes
            // here.
            statusView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            content.addView(statusView);
            // These three buttons go into the buttons list, so setStatus disables all of them
            // while a request runs.
            refreshButton = addProviderButton(content,
                    new SportsPlatformsRunnable(this, 6),
                    LanguageStrings.localize(LanguageText.app, "刷新平台状态"));
            pickFileButton = addProviderButton(content,
                    new SportsPlatformsRunnable(this, 7),
                    LanguageStrings.localize(LanguageText.app, "选择 FIT / TCX / GPX 文件"));
            importFitButton = addProviderButton(content,
                    new SportsPlatformsRunnable(this, 8),
                    LanguageStrings.localize(LanguageText.app, "导入 Garmin FIT"));
            content.addView(createTextView(
                    LanguageStrings.localize(LanguageText.app,
                            "文件仅在本页内存中暂存，最多 5 MiB。选择后上传到 运动大师 服务端预览，确认前不会保存为训练记录；含时间与位置等运动信息。"),
                    13, 2131034927, false));
            // An empty container added last; it exists only in the normal layout.
            contentLayout = newVerticalLayout();
            content.addView(contentLayout);
        }
        setContentView(scroll);
        CallbackAdapter insetsListener = new CallbackAdapter(0);
        views.ViewInsets.setOnApplyWindowInsetsListener(scroll, insetsListener);
    }

    /**
     * The initial enabled state copies the current flags, and adding the button to buttons lets
     * setStatus and setEverMeStatus toggle it later.
     */
    public final Button addProviderButton(LinearLayout content, Runnable action, String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setMinHeight(dp(48));
        button.setEnabled(!syncing && !everMeBusy);
        button.setOnClickListener(new SportsPlatformsClickListener(this, action, 0));
        content.addView(button, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        buttons.add(button);
        return button;
    }

    /**
     * Unlike addProviderButton the button is not added to buttons; for the card buttons it
     * creates, enablement is set by updateEverMeButtons instead.
     */
    public final Button addActionButton(LinearLayout content, Runnable action, String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setMinHeight(dp(48));
        if (privateMode) styleButton(button, false);
        button.setOnClickListener(new SportsPlatformsClickListener(this, action, 1));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        if (privateMode) params.topMargin = dp(8);
        content.addView(button, params);
        return button;
    }

    /**
     * Builds the memory card inside content. Private mode puts the connect button before the
     * refresh button and adds a retry-revoke button; the normal layout adds explanatory texts
     * first. The closing updateEverMeButtons call sets visibility from everMeState, which is null
     * on first build, so connect and disconnect start hidden until a status query fills it in.
     */
    public final void addEverMeCard(LinearLayout content) {
        LinearLayout card = newVerticalLayout();
        card.setPadding(dp(14), dp(12), dp(14), dp(12));
        if (privateMode) {
            card.setBackgroundResource(2131165341);
        } else {
            GradientDrawable background = new GradientDrawable();
            background.setColor(ColorResolver.resolve(this, 2131034917));
            background.setCornerRadius(dp(14));
            card.setBackground(background);
        }
        content.addView(card, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        if (!privateMode) {
            card.addView(createTextView(
                LanguageStrings.localize(LanguageText.app, "EverMe · AI 记忆"),
                20, 2131034925, true));
            card.addView(createTextView(
                LanguageStrings.localize(LanguageText.app,
                    "连接你自己的 EverMe 账号，为 AI 教练提供记忆。它不是运动设备，也不导入运动文件。"),
                14, 2131034926, false));
            card.addView(createTextView(
                LanguageStrings.localize(LanguageText.app,
                    "授权范围包含读取、搜索与写入记忆；教练是否使用记忆还取决于 AI 数据许可和服务端功能状态。AI 数据许可可在设置中独立管理。"),
                13, 2131034927, false));
        }
        String checking = localizedString(2131823661, "正在查询 EverMe 连接状态…");
        // Private mode shows the status larger and in bold.
        everMeStatusText = createTextView(checking, privateMode ? 18 : 14,
            !privateMode ? 2131034926 : 2131034925, privateMode);
        everMeStatusText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        card.addView(everMeStatusText);
        if (privateMode) {
            card.addView(createTextView(getString(2131823650),
                    14, 2131034926, false));
        }
        if (privateMode) {
            connectEverMeButton = addActionButton(card, new SportsPlatformsRunnable(this, 0),
                getString(2131823649));
            styleButton(connectEverMeButton, true);
            refreshStateButton = addActionButton(card, new SportsPlatformsRunnable(this, 1),
                    getString(2131823679));
        } else {
            refreshStateButton = addActionButton(card, new SportsPlatformsRunnable(this, 1),
                LanguageStrings.localize(LanguageText.app, "刷新 EverMe 状态"));
            connectEverMeButton = addActionButton(card, new SportsPlatformsRunnable(this, 0),
                LanguageStrings.localize(LanguageText.app, "连接 EverMe"));
        }
        disconnectButton = addActionButton(card, new SportsPlatformsRunnable(this, 2),
            localizedString(2131823651, "断开 EverMe"));
        if (privateMode) {
            retryRevokeButton = addActionButton(card, new SportsPlatformsRunnable(this, 3),
                    getString(2131823629));
        }
        updateEverMeButtons();
    }

    /**
     * setTextSize(float) takes scaled pixels, so sp follows the user's font scale, while padding
     * goes through dp.
     */
    public final TextView createTextView(String text, int sp, int colorRes, boolean bold) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextSize(sp);
        textView.setTextColor(ColorResolver.resolve(this, colorRes));
        textView.setPadding(0, dp(6), 0, dp(6));
        if (bold) {
            textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return textView;
    }

    /**
     * Clearing the tint list lets the chosen background resource show unmodified; the memory-card
     * style uses opaque black text, the other style a resolved theme color.
     */
    public final void styleButton(Button button, boolean everMe) {
        button.setAllCaps(false);
        button.setMinHeight(dp(48));
        button.setPadding(dp(16), dp(10), dp(16), dp(10));
        button.setBackgroundTintList(null);
        button.setBackgroundResource(everMe
            ? 2131165340
            : 2131165339);
        button.setTextColor(everMe
            ? 0xFF000000
            : ColorResolver.resolve(this, 2131034925));
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setTextSize(14f);
        button.setElevation(0f);
    }

    /**
     * Converts density-independent pixels and rounds: with density 2.75, dp(18) is 49.5, which
     * Math.round makes 50.
     */
    public final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Private mode or any language other than "zh" uses the string resource; "zh" outside private
     * mode uses the literal fallback.
     */
    public final String localizedString(int resId, String fallback) {
        return privateMode || !"zh".equals(LanguageText.resolveLanguage(this))
            ? getString(resId) : fallback;
    }

    /**
     * Needs a valid session and no request in flight. Provider "suunto" with any region other than
     * "global", null included, only shows a resource message. A failing put aborts without a
     * request, and setStatus marks the screen busy before the POST so buttons stay disabled until
     * the callback.
     */
    public final void requestAuthorization(String provider, String displayLabel, String region) {
        if (!isSessionValid() || syncing) return;
        if ("suunto".equals(provider) && !"global".equals(region)) {
            statusView.setText(2131824516);
            return;
        }
        JSONObject body = new JSONObject();
        try {
            if (region != null) body.put("region", region);
        } catch (Exception ignored) {
            return;
        }
        setStatus("正在申请 " + displayLabel + " 授权入口…", true);
        apiClient.postToSession(TextJoiner.concat("/integrations/sports/", provider, "/authorize"),
                body, userId, sessionKey,
                new SportsJsonCallback(this,
                    new TaggedTask(this, provider, displayLabel, 13), 0));
    }

    /**
     * Never runs in private mode; clearing autoRefresh stops onResume from starting it again.
     */
    public final void refreshProviders() {
        if (privateMode) return;
        if (!isSessionValid() || syncing) return;
        autoRefresh = false;
        setStatus("正在刷新平台状态…", true);
        apiClient.getWithOwner("/integrations/sports/providers", userId, sessionKey,
                new SportsJsonCallback(this,
                        new SportsPlatformCallback(this, 0), 0));
    }

    /**
     * The BROWSABLE category limits the intent to apps that accept browsable links; when none
     * exists a message is shown instead of the exception escaping.
     */
    public final void openUrl(Uri url) {
        if (!isSessionValid()) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, url)
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException ignored) {
            statusView.setText(LanguageStrings.localize(
                    LanguageText.app, "没有可用浏览器，请安装后重试"));
        }
    }

    /**
     * Refuses while a file is still pending, so only one file is handled at a time. The message
     * lists only FIT when fitOnly is set; the positive button passes source, label and fitOnly on
     * to the document picker listener.
     */
    public final void showFilePicker(String source, String label, boolean fitOnly) {
        if (!isSessionValid() || syncing || pendingFile != null) return;
        DialogBuilder builder = new DialogBuilder(this);
        ((androidx.appcompat.app.e_2) builder.target).d = LanguageStrings.localize(
                LanguageText.app, "选择运动文件");
        StringBuilder message = new StringBuilder()
                .append(LanguageStrings.localize(
            LanguageText.app, "选择后将把文件上传到 运动大师 服务端预览；可能包含时间、位置与心率信息。预览确认前不保存为训练记录。\n\n来源标签："))
                .append(label)
                .append(LanguageStrings.localize(
            LanguageText.app, "（由你声明，非官方认证）。仅接受 "))
                .append(fitOnly ? "FIT" : "FIT / TCX / GPX");
        ((androidx.appcompat.app.e_2) builder.target).f =
                message.append(LanguageStrings.localize(LanguageText.app, "，最大 5 MiB。")).toString();
        builder.setNegativeButton(LanguageStrings.localize(
                LanguageText.app, "取消"), null);
        builder.setPositiveButton(LanguageStrings.localize(
                LanguageText.app, "选择并预览"),
                new DocumentPickerClickListener(this,
                        source, label, fitOnly, 1));
        showDialog(builder.buildDialog());
    }

    /**
     * For FIT-only reads the URI must pass RunShareHelper.isContentUriOutside for this app's
     * fileprovider authority, otherwise the status is set to not busy and nothing is read. The
     * read runs on the single worker thread.
     */
    public final void readFileAsync(Uri file, String source, String label, boolean fitOnly) {
        if (!isSessionValid()) return;
        if (fitOnly && !RunShareHelper.isContentUriOutside(
                file.toString(), getPackageName() + ".fileprovider")) {
            setStatus("请选择可读取的 FIT 文件", false);
            return;
        }
        setStatus("正在安全读取文件…", true);
        worker.execute(new SaveRunTask2(this, file, fitOnly, source, label, 1));
    }

    /**
     * The identity check drops calls for a file that has since been replaced or cleared, so a late
     * callback cannot upload stale data.
     */
    public final void previewFile(TiandituTileSource file) {
        if (!isSessionValid()) return;
        if (pendingFile != file) {
            return;
        }
        setStatus("正在解析文件预览，不保存训练记录…", true);
        apiClient.uploadSportsFile(true, (byte[]) file.client, (String) file.permission,
            (String) file.listener, (String) file.executor, null, userId, sessionKey,
            new SportsDataCallback(this, file, 0));
    }

    /**
     * Replaces pendingFile with a new object built from the old one's fields and newSource, then
     * previews it; previewFile now ignores the old object.
     */
    public final void previewWithSource(TiandituTileSource file, String newSource) {
        if (!isSessionValid() || pendingFile != file) return;
        pendingFile = new TiandituTileSource((byte[]) file.client, (String) file.permission,
                (String) file.listener, (String) file.activeCalls, newSource, file.closed);
        previewFile(pendingFile);
    }

    /**
     * Zero-fills the byte array before dropping the reference, so the file content does not stay
     * in that array; does nothing to bytes when no file is pending.
     */
    public final void clearPendingFile() {
        TiandituTileSource file = pendingFile;
        if (file != null) {
            Arrays.fill((byte[]) file.client, (byte) 0);
        }
        pendingFile = null;
    }

    /**
     * Refuses null, anything over 8192 characters and any control character ((?s) lets the match
     * see past newlines). The URI must be https in any letter case with a host, no user info and
     * either no port (-1) or 443, so a URI naming port 8443 returns null. Parse errors also return
     * null.
     */
    public final Uri parseSafeUri(String raw) {
        if (raw == null || raw.length() > 8192 || raw.matches("(?s).*\\p{Cntrl}.*")) return null;
        try {
            Uri uri = Uri.parse(raw);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                || uri.getUserInfo() != null || (uri.getPort() != -1 && uri.getPort() != 443)) {
                return null;
            }
            // URLs that carry the session token are refused
            return sessionKey != null && (raw.contains(sessionKey)
                    || raw.contains(Uri.encode(sessionKey))) ? null : uri;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * All four parts must hold: a store exists, userId is positive, a key exists, and both equal
     * what the store holds now.
     */
    public final boolean matchesSession() {
        return sessionStore != null && userId > 0 && sessionKey != null
            && userId == sessionStore.getUserId()
            && sessionKey.equals(sessionStore.getToken());
    }

    /**
     * Has side effects when it fails: pending bytes, deferred runnables, intake state and the
     * tracked dialog are cleared, a toast appears and the activity finishes. Callers only need to
     * return when it is false. In private mode memoryAccount must also still be current for the
     * store.
     */
    public final boolean isSessionValid() {
        if (destroyed || isFinishing() || isDestroyed()) return false;
        boolean valid = matchesSession() && (!privateMode || (memoryAccount != null
            && memoryAccount.isCurrent(sessionStore)));
        if (!valid) {
            clearPendingFile();
            pendingAction = null;
            pendingCallback = null;
            intakeUri = null;
            pendingSource = null;
            pendingLabel = null;
            pendingPreview = false;
            androidx.appcompat.app.i dialog = pickerDialog;
            if (dialog != null) {
                dialog.dismiss();
                pickerDialog = null;
            }
            Toast.makeText(this, localizedString(2131823674,
                "账号已变化，请重新打开运动平台页"), Toast.LENGTH_LONG).show();
            finish();
        }
        return valid;
    }

    /**
     * busy sets syncing; a provider button is enabled only when neither syncing nor everMeBusy is
     * set, and the card buttons are refreshed once they exist.
     */
    public final void setStatus(String text, boolean busy) {
        syncing = busy;
        if (statusView != null) {
            statusView.setText(text);
        }
        for (Button button : buttons) {
            button.setEnabled(!busy && !everMeBusy);
        }
        if (refreshStateButton != null) updateEverMeButtons();
    }

    /**
     * Mirrors setStatus for the link state, so the two busy flags together decide every button.
     */
    public final void setEverMeStatus(String text, boolean busy) {
        everMeBusy = busy;
        if (everMeStatusText != null) everMeStatusText.setText(text);
        updateEverMeButtons();
        for (Button button : buttons) button.setEnabled(!syncing && !everMeBusy);
    }

    /**
     * Skipped while a link request is running; clearing checkEverMe stops onResume from querying
     * again until the next onPause. The request uses the client and credentials held by
     * everMeSync.
     */
    public final void queryEverMeStatus(String text) {
        if (!isSessionValid() || everMeBusy) return;
        checkEverMe = false;
        setEverMeStatus(text, true);
        ((CoachApiClient) everMeSync.target).getWithOwner("/integrations/everme",
                everMeSync.timestamp, (String) everMeSync.payload,
                new SportsJsonCallback(this,
                        new SportsPlatformCallback(this, 1), 1));
    }

    /**
     * Returns until the card's three main buttons exist. idle also needs no pending file. With
     * state 4 the connect button reads as re-authorize and disconnect shows its plain label; with
     * a null state connect is hidden and disconnect is hidden.
     */
    public final void updateEverMeButtons() {
        if (refreshStateButton == null || connectEverMeButton == null
            || disconnectButton == null) {
            return;
        }
        boolean idle = !everMeBusy && !syncing && pendingFile == null;
        refreshStateButton.setEnabled(idle);
        connectEverMeButton.setVisibility(everMeState != null && everMeState.isUsable()
                ? View.VISIBLE : View.GONE);
        connectEverMeButton.setEnabled(idle);
        // State 2 is the not-yet-connected state; 6 is a pending revocation
        connectEverMeButton.setText(everMeState != null && everMeState.state != 2
            ? localizedString(2131823677, "重新授权 EverMe")
            : localizedString(2131823649, "连接 EverMe"));
        boolean disconnectAvailable = everMeState != null
            && (everMeState.state == 3
                || everMeState.state == 4
                || everMeState.state == 5
                || everMeState.state == 6);
        disconnectButton.setVisibility(disconnectAvailable ? View.VISIBLE : View.GONE);
        disconnectButton.setEnabled(idle);
        disconnectButton.setText(everMeState != null
            && everMeState.state == 6
                ? localizedString(2131823680, "重试撤销 EverMe 授权")
                : localizedString(2131823651, "断开 EverMe"));
        if (retryRevokeButton != null) retryRevokeButton.setEnabled(idle);
    }

    /**
     * Steps run in order: capture the login, classify the launch, handle private setup (returning
     * early with no client when no account exists), reject guests, then validate intake extras,
     * consent and the shared URI. Only after all that are the client and everMeSync built and the
     * views created.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionStore = new SessionManager(this);
        userId = sessionStore.getUserId();
        sessionKey = sessionStore.getToken();
        Intent launch = getIntent();
        fromIntake = launch.hasExtra(INTENT_OPEN_PICKER)
            || launch.hasExtra(INTENT_INTAKE_URI);
        privateMode = launch.getBooleanExtra(INTENT_PRIVATE_EVERME_MEMORY_ONLY, false)
            && !fromIntake;
        if (privateMode) {
            memoryAccount = Account.load(sessionStore);
            needsSetup = memoryAccount == null;
            if (needsSetup) {
                buildContent();
                prefs = getSharedPreferences("fpsr_session", MODE_PRIVATE);
                prefs.registerOnSharedPreferenceChangeListener(prefsListener);
                return;
            }
            // When an owner extra is present, the owner, the SHA-256 of the account's login
            // authority and the memory epoch must all match the account, or the screen closes.
            if (launch.hasExtra(INTENT_FIT_OWNER)
                    && (launch.getLongExtra(
                            INTENT_FIT_OWNER, 0L) != memoryAccount.ownerId
                        || !TrainingPlanUtils.sha256Hex(memoryAccount.loginAuthority).equals(
                            launch.getStringExtra(INTENT_LOGIN_AUTHORITY))
                        || !memoryAccount.memoryEpoch.equals(
                            launch.getStringExtra(INTENT_PRIVATE_EVERME_MEMORY_EPOCH)))) {
                Toast.makeText(this, 2131823674,
                        Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }
        // Guests, missing keys and non-positive ids leave before any client is created.
        if (userId <= 0 || sessionKey == null || sessionStore.isGuest()) {
            Toast.makeText(this, LanguageStrings.localize(
                    LanguageText.app, "请登录后管理平台与导入运动记录"),
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if (fromIntake) {
            try {
                if (launch.getLongExtra(INTENT_FIT_OWNER, 0L) != userId
                        || !TrainingPlanUtils.sha256Hex(sessionKey).equals(
                                launch.getStringExtra(INTENT_LOGIN_AUTHORITY))) {
                    Toast.makeText(this, LanguageStrings.localize(
                            LanguageText.app, "账号或登录已变化，请重新选择 FIT 文件"),
                            Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                if (RunShareHelper.needsConsentAccepted(this)) {
                    Toast.makeText(this, LanguageStrings.localize(
                            LanguageText.app, "请先确认运动大师隐私说明，再重新选择 FIT 文件"),
                            Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                Object extra;
                // From API level 34 the typed getter is used; older levels read the extra untyped
                // and discard anything that is not a Uri.
                if (Build.VERSION.SDK_INT >= 34) {
                    extra = launch.getParcelableExtra(INTENT_INTAKE_URI, Uri.class);
                } else {
                    extra = launch.getParcelableExtra(INTENT_INTAKE_URI);
                    if (!Uri.class.isInstance(extra)) {
                        extra = null;
                    }
                }
                intakeUri = (Uri) extra;
                if (intakeUri != null && !RunShareHelper.isContentUriOutside(
                        intakeUri.toString(), getPackageName() + ".fileprovider")) {
                    Toast.makeText(this, LanguageStrings.localize(
                            LanguageText.app, "请选择可读取的 FIT 文件"),
                            Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                // Any exception during intake validation closes the screen without a message.
                intakeHandled = savedInstanceState != null;
            } catch (Exception ignored) {
                finish();
                return;
            }
        }
        apiClient = CoachApiClient.getInstance(sessionStore);
        everMeSync = new CallbackDispatcher(
                apiClient, userId, sessionKey, 13);
        buildContent();
        prefs = getSharedPreferences("fpsr_session", MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        // Private setup completes here: once Account.load returns an account, its owner and login
        // authority replace userId and sessionKey, a client is created and the screen is rebuilt
        // with the memory card. While no account exists, resume does nothing more.
        if (privateMode && needsSetup) {
            Account account = Account.load(sessionStore);
            if (account == null) return;
            memoryAccount = account;
            userId = account.ownerId;
            sessionKey = account.loginAuthority;
            needsSetup = false;
            apiClient = CoachApiClient.getInstance(sessionStore);
            everMeSync = new CallbackDispatcher(
                    apiClient, userId, sessionKey, 13);
            buildContent();
        }
        if (!isSessionValid()) return;
        // Each runnable is cleared before it runs, so one that queues new work keeps it for the
        // next resume instead of losing it.
        if (pendingAction != null) {
            Runnable action = pendingAction;
            pendingAction = null;
            action.run();
        }
        if (pendingCallback != null) {
            Runnable callback = pendingCallback;
            pendingCallback = null;
            callback.run();
        }
        // Intake launches show the picker (no URI) or a confirmation dialog (URI) once, then
        // return before any link or provider query.
        if (fromIntake) {
            if (!intakeHandled) {
                intakeHandled = true;
                Uri intake = intakeUri;
                if (intake == null) {
                    showFilePicker("garmin", "Garmin 用户文件", true);
                } else {
                    intakeUri = null;
                    DialogBuilder intakeDialog = new DialogBuilder(this);
                    ((androidx.appcompat.app.e_2) intakeDialog.target).d =
                        LanguageStrings.localize(
                                LanguageText.app, "预览分享的 FIT 文件");
                    ((androidx.appcompat.app.e_2) intakeDialog.target).f =
                        LanguageStrings.localize(LanguageText.app,
                            "继续会将这个单次 FIT 文件上传到运动大师服务端预览，可能包含时间、位置和心率。确认导入前不保存训练记录。\n\n来源标签：Garmin 用户文件（由你声明，非官方认证）；请确认文件来自你的 Garmin 导出。");
                    intakeDialog.setNegativeButton(LanguageStrings.localize(
                            LanguageText.app, "取消"), null);
                    intakeDialog.setPositiveButton(LanguageStrings.localize(
                            LanguageText.app, "预览此文件"),
                        new SportsImportClickListener(this, intake, 0));
                    showDialog(intakeDialog.buildDialog());
                }
            }
            return;
        }
        if (checkEverMe && !everMeBusy) {
            queryEverMeStatus(localizedString(2131823661,
                    "正在查询 EverMe 连接状态…"));
        }
        if (privateMode) return;
        // Automatic refresh waits while a request, a pending file or an open dialog exists.
        if (autoRefresh && !syncing && pendingFile == null && pickerDialog == null) {
            refreshProviders();
        }
    }

    @Override
    public final void onPause() {
        resumed = false;
        // Forces a fresh link status query on the next resume.
        checkEverMe = true;
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        // Set before cleanup so callbacks that arrive during or after it see the screen as
        // invalid; shutdownNow also interrupts a running file read.
        destroyed = true;
        SharedPreferences currentPrefs = prefs;
        if (currentPrefs != null) {
            currentPrefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        }
        pendingAction = null;
        pendingCallback = null;
        clearPendingFile();
        intakeUri = null;
        worker.shutdownNow();
        androidx.appcompat.app.i dialog = pickerDialog;
        if (dialog != null) {
            dialog.dismiss();
            pickerDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Dismisses the previous dialog before tracking the new one, so no more than one tracked
     * dialog is open; nothing is shown when the session is invalid.
     */
    public final void showDialog(androidx.appcompat.app.i dialog) {
        if (!isSessionValid()) return;
        androidx.appcompat.app.i previous = pickerDialog;
        if (previous != null) previous.dismiss();
        pickerDialog = dialog;
        dialog.setOnDismissListener(new DismissListener(
            this, 6, dialog));
        dialog.show();
    }

    /**
     * runOnUiThread runs the wrapper at once when already on the UI thread and posts it otherwise.
     */
    public final void runOnUi(Runnable action) {
        runOnUiThread(new ActionRunnable3(
            this, 8, action));
    }
}
