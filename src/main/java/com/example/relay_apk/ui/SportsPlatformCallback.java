/*
 * Handles JSON responses and one activity result for the sports platforms screen, with the
 * constructor's mode choosing the handler. Mode 0 rebuilds the provider list as cards with status
 * text and action buttons. Modes 1, 3 and 6 set or clear the activity's everMeState and status
 * line. Mode 4 posts an authorization request whose reply is routed through a SportsJsonCallback
 * to a new mode-6 instance, which checks the returned URL before opening a browser.
 * onActivityResult takes the file picker result, reading and then clearing the pending fields the
 * activity set before launching the picker.
 */
package com.example.relay_apk.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

import compat.ColorResolver;
import app.ui.dialog.DialogBuilder;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.intercom.CallbackDispatcher;
import app.relay.Utils;
import androidx.activity.result.ActivityResultCallback;
import app.session.CoachApiClient;
import app.session.EverMeState;

public final class SportsPlatformCallback implements JsonResultCallback, ActivityResultCallback {
    /**
     * Selects the branch of onResult; onActivityResult does not read it.
     */
    public final int mode;
    public final SportsPlatformsActivity activity;

    public SportsPlatformCallback(SportsPlatformsActivity sportsPlatformsActivity, int i) {
        this.mode = i;
        this.activity = sportsPlatformsActivity;
    }

    @Override
    public void onResult(org.json.JSONObject data) {
        // Mode 2, and any value without its own case, falls to the default branch.
        switch (this.mode) {
            case 0: {
                SportsPlatformsActivity sportsPlatformsActivity = this.activity;
                int defaultFlag = SportsPlatformsActivity.defaultFlag;
                org.json.JSONArray providers = data.optJSONArray("providers");
                // A response without a providers array leaves the existing cards on screen and
                // only changes the status line.
                if (providers == null) {
                    sportsPlatformsActivity.setStatus("平台数据暂不可用，请更新服务端后重试", false);
                    return;
                }
                // Old cards are removed before rebuilding. The button list restarts from the three
                // fixed screen buttons, so provider buttons from an earlier refresh are not
                // carried over in it.
                sportsPlatformsActivity.contentLayout.removeAllViews();
                sportsPlatformsActivity.buttons.clear();
                sportsPlatformsActivity.buttons.add(sportsPlatformsActivity.refreshButton);
                sportsPlatformsActivity.buttons.add(sportsPlatformsActivity.pickFileButton);
                sportsPlatformsActivity.buttons.add(sportsPlatformsActivity.importFitButton);
                for (int i = 0; i < providers.length(); i++) {
                    org.json.JSONObject optJSONObject = providers.optJSONObject(i);
                    // Array entries that are not JSON objects are skipped without any message.
                    if (optJSONObject != null) {
                        String providerId = optJSONObject.optString("id");
                        // The id must be 1 to 32 characters: a lowercase letter followed by
                        // lowercase letters, digits or underscores. For example "ab_1" passes,
                        // while "Ab" and "1ab" fail and the whole entry is skipped.
                        if (providerId.matches("[a-z][a-z0-9_]{0,31}")) {
                            // The display name falls back to the id when the key is absent.
                            String name = optJSONObject.optString("name", providerId);
                            boolean connected = optJSONObject.optBoolean("connected");
                            String setup = optJSONObject.optString("setup", "以具体设备导出能力为准");
                            boolean fileImport = optJSONObject.optBoolean("file_import");
                            boolean authorizationReady = optJSONObject.optBoolean("authorization_ready");
                            boolean authorizationImplemented = optJSONObject.optBoolean("cloud_import_implemented");
                            String configurationStatus = optJSONObject.optString("configuration_status");
                            boolean isSuunto = "suunto".equals(providerId);
                            String documentationUrl = optJSONObject.optString("url", "");
                            android.widget.LinearLayout newVerticalLayout = sportsPlatformsActivity.newVerticalLayout();
                            newVerticalLayout.setPadding(sportsPlatformsActivity.dp(14), sportsPlatformsActivity.dp(12), sportsPlatformsActivity.dp(14), sportsPlatformsActivity.dp(12));
                            android.graphics.drawable.GradientDrawable gradientDrawable = new android.graphics.drawable.GradientDrawable();
                            gradientDrawable.setColor(ColorResolver.getColor(sportsPlatformsActivity, 2131034917));
                            gradientDrawable.setCornerRadius(sportsPlatformsActivity.dp(14));
                            newVerticalLayout.setBackground(gradientDrawable);
                            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, giving a full-width
                            // card as tall as its content.
                            android.widget.LinearLayout.LayoutParams layoutParams = new android.widget.LinearLayout.LayoutParams(-1, -2);
                            layoutParams.topMargin = sportsPlatformsActivity.dp(14);
                            sportsPlatformsActivity.contentLayout.addView(newVerticalLayout, layoutParams);
                            android.widget.TextView nameTextView = sportsPlatformsActivity.createTextView(name, 19, 2131034925, true);
                            android.view.View brandHeader = RunShareHelper.buildBrandHeader(sportsPlatformsActivity, providerId, nameTextView);
                            newVerticalLayout.addView(brandHeader, new android.widget.LinearLayout.LayoutParams(-1, -2));
                            // The cases are checked in order. The isSuunto provider without
                            // authorization_ready gets the vendor message plus a not-available
                            // suffix, even if connected. Otherwise connected wins over
                            // authorization_ready, and the vendor message for configuration_status
                            // is the last fallback. For example, connected=true with
                            // authorization_ready=false on another provider gives the
                            // saved-authorization text.
                            String statusText = isSuunto && !authorizationReady ? SportsPlatformsActivity.vendorMessage(configurationStatus) + " · 当前不可授权或拉取" : connected ? "已保存授权 · 需实际读取验证" : authorizationReady ? "可开始用户授权" : SportsPlatformsActivity.vendorMessage(configurationStatus);
                            // The muted color goes only with the connected text. A connected
                            // isSuunto entry without authorization_ready is shown in the other
                            // color, because its text reports that it cannot authorize.
                            boolean mutedStatus = connected && (!isSuunto || authorizationReady);
                            android.widget.TextView connectionStatusView = sportsPlatformsActivity.createTextView(statusText, 14, mutedStatus ? 2131034931 : 2131034926, false);
                            newVerticalLayout.addView(connectionStatusView);
                            android.widget.TextView setupView = sportsPlatformsActivity.createTextView(setup, 13, 2131034926, false);
                            newVerticalLayout.addView(setupView);
                            if (isSuunto) {
                                android.widget.TextView cnCaveatView = sportsPlatformsActivity.createTextView(LanguageStrings.localize(LanguageText.app, "Suunto 国际区（global）受控合作联调；中国区账号尚未开放。仍需合作批准及真实账号记录验证，授权或接口成功不代表真机兼容。"), 13, 2131034927, false);
                                newVerticalLayout.addView(cnCaveatView);
                            }
                            // JSON null is tested first because optString would turn it into the
                            // text "null", which would then be shown as a sync time.
                            String lastSyncedAt = optJSONObject.isNull("last_synced_at") ? "" : optJSONObject.optString("last_synced_at");
                            if (!lastSyncedAt.isEmpty()) {
                                android.widget.TextView lastSyncView = sportsPlatformsActivity.createTextView("上次拉取：" + lastSyncedAt, 12, 2131034927, false);
                                newVerticalLayout.addView(lastSyncView);
                            }
                            // Only authorization_ready adds this button. Its label switches
                            // between re-authorize and start depending on connected.
                            if (authorizationReady) {
                                String authButtonLabel = LanguageStrings.localize(LanguageText.app, connected ? "重新授权" : "开始授权");
                                PlatformDialogTask authDialogTask = new PlatformDialogTask(sportsPlatformsActivity, providerId, name, 0);
                                sportsPlatformsActivity.addProviderButton(newVerticalLayout, authDialogTask, authButtonLabel);
                            }
                            // Cloud import needs a saved connection and cloud_import_implemented.
                            // Even then it applies only to the two named ids, or to isSuunto when
                            // authorization is ready.
                            if (connected && authorizationImplemented && ("xiaomi".equals(providerId) || "polar".equals(providerId) || (isSuunto && authorizationReady))) {
                                String importLabel = LanguageStrings.localize(LanguageText.app, "拉取近 7 天运动记录");
                                PlatformDialogTask importImportTask = new PlatformDialogTask(sportsPlatformsActivity, providerId, name, 1);
                                sportsPlatformsActivity.addProviderButton(newVerticalLayout, importImportTask, importLabel);
                            }
                            Boolean expectedSchedulerMetadata = Boolean.TRUE;
                            // equals against Boolean.TRUE is true only for a JSON boolean true. A
                            // string "true" or a missing key counts as false.
                            boolean schedulerAvailable = expectedSchedulerMetadata.equals(optJSONObject.opt("auto_sync_available"));
                            boolean schedulerEnabled = expectedSchedulerMetadata.equals(optJSONObject.opt("auto_sync_enabled"));
                            // Both keys must be present as JSON booleans. The row then shows if
                            // sync is already enabled, or if it could be enabled for a connected,
                            // authorization-ready provider. For example, enabled=false,
                            // available=true, connected=true and ready=true shows the row with the
                            // enable label.
                            if (isSuunto
                                    && optJSONObject.opt("auto_sync_available") instanceof Boolean
                                    && optJSONObject.opt("auto_sync_enabled") instanceof Boolean
                                    && (schedulerEnabled || (connected && authorizationReady && schedulerAvailable))) {
                                android.widget.TextView schedulerStatusView = sportsPlatformsActivity.createTextView(sportsPlatformsActivity.getString(schedulerEnabled ? 2131824503 : 2131824499), 13, 2131034927, false);
                                newVerticalLayout.addView(schedulerStatusView);
                                String schedulerButtonLabel = sportsPlatformsActivity.getString(schedulerEnabled ? 2131824496 : 2131824500);
                                sportsPlatformsActivity.addProviderButton(newVerticalLayout, new com.airbnb.lottie.l_2(sportsPlatformsActivity, schedulerEnabled, 4), schedulerButtonLabel);
                            }
                            // The caveat text shows for this id in every state; the tools button
                            // below is added only once connected.
                            if ("coros".equals(providerId)) {
                                android.widget.TextView authorizedCaveatView = sportsPlatformsActivity.createTextView(LanguageStrings.localize(LanguageText.app, "COROS 当前仅提供授权后的只读工具检查；完整记录落库仍待授权 schema 验证。"), 13, 2131034927, false);
                                newVerticalLayout.addView(authorizedCaveatView);
                                if (connected) {
                                    String toolsButtonLabel = LanguageStrings.localize(LanguageText.app, "查看 COROS 只读工具状态");
                                    SportsPlatformsRunnable inspectCorosToolsAction = new SportsPlatformsRunnable(sportsPlatformsActivity, 5);
                                    sportsPlatformsActivity.addProviderButton(newVerticalLayout, inspectCorosToolsAction, toolsButtonLabel);
                                }
                            }
                            if (connected) {
                                String disconnectLabel = LanguageStrings.localize(LanguageText.app, "断开此平台");
                                PlatformDialogTask disconnectTask = new PlatformDialogTask(sportsPlatformsActivity, providerId, name, 2);
                                sportsPlatformsActivity.addProviderButton(newVerticalLayout, disconnectTask, disconnectLabel);
                            }
                            // The file import button depends only on file_import, not on
                            // connection or authorization state.
                            if (fileImport) {
                                String importFileLabel = Utils.concat3("导入 ", name, " 导出的文件");
                                PlatformDialogTask importFileTask = new PlatformDialogTask(sportsPlatformsActivity, providerId, name, 3);
                                sportsPlatformsActivity.addProviderButton(newVerticalLayout, importFileTask, importFileLabel);
                            }
                            // A missing url defaults to "", and the documentation button is added
                            // only when parseSafeUri returns a Uri for the value.
                            if (sportsPlatformsActivity.parseSafeUri(documentationUrl) != null) {
                                String documentationButtonLabel = LanguageStrings.localize(LanguageText.app, "官方接入说明");
                                DispatchTask openDocumentationAction = new DispatchTask(sportsPlatformsActivity, name, optJSONObject, documentationUrl, 11);
                                sportsPlatformsActivity.addProviderButton(newVerticalLayout, openDocumentationAction, documentationButtonLabel);
                            }
                        }
                    }
                }
                // The status is set after the loop even when every entry was skipped, so an empty
                // list still reports a refresh.
                sportsPlatformsActivity.setStatus("平台状态已刷新 · 授权不等于实时设备连接", false);
                return;
            }
            case 1: {
                int defaultFlag = SportsPlatformsActivity.defaultFlag;
                SportsPlatformsActivity sportsPlatformsActivity = this.activity;
                try {
                    // If parse throws IllegalArgumentException, the catch below clears
                    // everMeState, so no earlier state remains after a failed parse.
                    EverMeState state = EverMeState.parse(data);
                    sportsPlatformsActivity.everMeState = state;
                    // privateMode selects the helper's trainer description instead of the state's
                    // own detail text.
                    String detailMessage = sportsPlatformsActivity.privateMode ? RunShareHelper.describeTrainerStatus(sportsPlatformsActivity, state) : state.describeDetail();
                    sportsPlatformsActivity.setEverMeStatus(detailMessage, false);
                } catch (IllegalArgumentException e) {
                    sportsPlatformsActivity.everMeState = null;
                    String fallbackMessage = sportsPlatformsActivity.localizedString(2131823668, "EverMe 状态未能确认，请刷新重试。");
                    sportsPlatformsActivity.setEverMeStatus(fallbackMessage, false);
                }
                return;
            }
            case 3: {
                SportsPlatformsActivity sportsPlatformsActivity = this.activity;
                // Cleared before the result is inspected, so no earlier state survives a
                // disconnect reply.
                sportsPlatformsActivity.everMeState = null;
                String resultStatus = data.optString("status");
                String noticeMessage;
                // Only the exact strings revocation_pending and disconnected get their own
                // message. Any other value, including a missing status, gets the unconfirmed
                // message.
                if ("revocation_pending".equals(resultStatus)) {
                    noticeMessage = sportsPlatformsActivity.localizedString(2131823665, "已停止使用此连接；远端撤销尚待确认。");
                } else if ("disconnected".equals(resultStatus)) {
                    noticeMessage = sportsPlatformsActivity.localizedString(2131823656, "服务端报告连接已断开。");
                } else {
                    noticeMessage = sportsPlatformsActivity.localizedString(2131823655, "断开结果尚未确认。");
                }
                sportsPlatformsActivity.setEverMeStatus(noticeMessage, false);
                // The same notice is reused as the prefix of the status text passed to the
                // re-query.
                sportsPlatformsActivity.queryEverMeStatus(noticeMessage + " " + sportsPlatformsActivity.localizedString(2131823678, "正在重新查询状态…"));
                return;
            }
            case 4: {
                int defaultFlag = SportsPlatformsActivity.defaultFlag;
                SportsPlatformsActivity sportsPlatformsActivity = this.activity;
                // The response data is not read in this mode. Without a valid session nothing is
                // posted and the status line is left as it was.
                if (sportsPlatformsActivity.isSessionValid()) {
                    sportsPlatformsActivity.setEverMeStatus(sportsPlatformsActivity.localizedString(2131823633, "正在申请 EverMe 授权入口…"), true);
                    CallbackDispatcher noticeDispatcher = sportsPlatformsActivity.everMeSync;
                    // The authorization reply is handled by a mode-6 instance wrapped in
                    // SportsJsonCallback, so all URL checking happens in that branch.
                    SportsPlatformCallback stateCallback = new SportsPlatformCallback(sportsPlatformsActivity, 6);
                    SportsJsonCallback callback = new SportsJsonCallback(sportsPlatformsActivity, stateCallback, 1);
                    try {
                        ((CoachApiClient) noticeDispatcher.target).postToSession("/integrations/everme/authorize", new JSONObject().put("notice_version", 1), noticeDispatcher.timestamp, (String) noticeDispatcher.payload, callback);
                        return;
                    } catch (JSONException exception) {
                        callback.onError("EverMe notice unavailable");
                        return;
                    }
                }
                return;
            }
            case 5: {
                SportsPlatformsActivity sportsPlatformsActivity = this.activity;
                int defaultFlag = SportsPlatformsActivity.defaultFlag;
                // The status line is set before the dialog text is built.
                sportsPlatformsActivity.setStatus("COROS 工具检查完成，未导入训练记录", false);
                org.json.JSONArray toolsArray = data.optJSONArray("tools");
                StringBuilder messageBuilder = new StringBuilder("只读取工具清单；没有调用工具读取或保存运动记录。\n\n");
                if (toolsArray == null || toolsArray.length() == 0) {
                    messageBuilder.append("当前未返回可用工具。\n");
                } else {
                    int toolIndex = 0;
                    // At most the first 50 array positions are examined. Non-object entries are
                    // skipped but still use a position, so 60 entries with 2 nulls among the first
                    // 50 list 48 names.
                    while (toolIndex < Math.min(toolsArray.length(), 50)) {
                        org.json.JSONObject tool = toolsArray.optJSONObject(toolIndex);
                        if (tool != null) {
                            messageBuilder.append("• ");
                            // A tool without a name shows placeholder text instead of an empty
                            // bullet.
                            messageBuilder.append(tool.optString("name", "未命名工具"));
                            messageBuilder.append('\n');
                        }
                        toolIndex++;
                    }
                }
                messageBuilder.append("\n完整活动落库仍需授权样本和 schema 验证；不是已完成云同步。");
                DialogBuilder dialogBuilder = new DialogBuilder(sportsPlatformsActivity);
                String dialogTitle = LanguageStrings.localize(LanguageText.app, "COROS 只读工具状态");
                androidx.appcompat.app.e_2 dialogParams = (androidx.appcompat.app.e_2) dialogBuilder.target;
                dialogParams.d = dialogTitle;
                String dialogMessage = messageBuilder.toString();
                dialogParams.f = dialogMessage;
                String okLabel = LanguageStrings.localize(LanguageText.app, "知道了");
                dialogBuilder.setPositiveButton(okLabel, null);
                sportsPlatformsActivity.showDialog(dialogBuilder.buildDialog());
                return;
            }
            case 6: {
                int defaultFlag = SportsPlatformsActivity.defaultFlag;
                SportsPlatformsActivity sportsPlatformsActivity = this.activity;
                // optString gives "" for a missing key, which the isEmpty test below rejects.
                String authorizationUrlValue = data.optString("authorization_url");
                android.net.Uri authorizationUri = sportsPlatformsActivity.parseSafeUri(authorizationUrlValue);
                // Cleared before validation, so even a rejected URL leaves no earlier state
                // behind.
                sportsPlatformsActivity.everMeState = null;
                // First gate: the status must be exactly authorizing, parseSafeUri must accept the
                // string, and its length must be 1 to 8192 characters.
                boolean validAuthorizationUrl = "authorizing".equals(data.optString("status")) && authorizationUri != null && authorizationUrlValue != null && !authorizationUrlValue.isEmpty() && authorizationUrlValue.length() <= 8192;
                if (validAuthorizationUrl) {
                    int characterIndex = 0;
                    // Any control or whitespace character anywhere rejects the whole URL, for
                    // example a space or a newline inside the query.
                    while (characterIndex < authorizationUrlValue.length()) {
                        char character = authorizationUrlValue.charAt(characterIndex);
                        if (Character.isISOControl(character) || Character.isWhitespace(character)) {
                            validAuthorizationUrl = false;
                            break;
                        }
                        characterIndex++;
                    }
                }
                if (validAuthorizationUrl) {
                    try {
                        URI authorizationUriObject = new URI(authorizationUrlValue);
                        // All parts must match: scheme https, the fixed host, no user info, no
                        // fragment, path exactly /oauth/authorize, and either no port or 443. A
                        // query string is allowed. For example, port 8443 fails, and so does path
                        // "/oauth/authorize/".
                        boolean trustedTarget = "https".equalsIgnoreCase(authorizationUriObject.getScheme())
                                && "api.everme.evermind.ai".equalsIgnoreCase(authorizationUriObject.getHost())
                                && authorizationUriObject.getRawUserInfo() == null
                                && authorizationUriObject.getRawFragment() == null
                                && "/oauth/authorize".equals(authorizationUriObject.getRawPath())
                                && (authorizationUriObject.getPort() == -1 || authorizationUriObject.getPort() == 443);
                        if (trustedTarget) {
                            // The raw authority text must also be exactly the host, or the host
                            // with :443, compared without case.
                            String rawAuthority = authorizationUriObject.getRawAuthority();
                            trustedTarget = "api.everme.evermind.ai".equalsIgnoreCase(rawAuthority)
                                    || "api.everme.evermind.ai:443".equalsIgnoreCase(rawAuthority);
                        }
                        validAuthorizationUrl = trustedTarget;
                    } catch (URISyntaxException | IllegalArgumentException exception) {
                        validAuthorizationUrl = false;
                    }
                }
                // A rejected URL only updates the status line; checkEverMe stays unchanged and
                // nothing is launched.
                if (!validAuthorizationUrl) {
                    String rejectedMessage = sportsPlatformsActivity.localizedString(2131823632, "EverMe 授权地址未通过校验，未打开浏览器。请刷新重试。");
                    sportsPlatformsActivity.setEverMeStatus(rejectedMessage, false);
                    return;
                }
                // The flag is set before startActivity and stays set even when no browser is
                // found.
                sportsPlatformsActivity.checkEverMe = true;
                String browserMessage = sportsPlatformsActivity.localizedString(2131823646, "请在浏览器完成授权后返回；连接结果以重新查询为准。");
                sportsPlatformsActivity.setEverMeStatus(browserMessage, false);
                try {
                    // The BROWSABLE category limits the VIEW intent to activities that declare
                    // they can be opened from a link.
                    Intent browserIntent = new Intent("android.intent.action.VIEW", authorizationUri).addCategory("android.intent.category.BROWSABLE");
                    sportsPlatformsActivity.startActivity(browserIntent);
                } catch (ActivityNotFoundException exception) {
                    // With no activity to handle the intent, only the status line reports the
                    // failure.
                    String noBrowserMessage = sportsPlatformsActivity.localizedString(2131823647, "没有可用浏览器，尚未完成 EverMe 授权。请安装浏览器后刷新重试。");
                    sportsPlatformsActivity.setEverMeStatus(noBrowserMessage, false);
                }
                return;
            }
            case 7: {
                int defaultFlag = SportsPlatformsActivity.defaultFlag;
                SportsPlatformsActivity sportsPlatformsActivity = this.activity;
                String disconnectedMessage = sportsPlatformsActivity.getString(2131824507);
                sportsPlatformsActivity.setStatus(disconnectedMessage, false);
                // Toast duration 1 is LENGTH_LONG. The toast shows the same string as the status
                // line.
                android.widget.Toast.makeText(sportsPlatformsActivity, 2131824507, 1).show();
                // Providers are reloaded so the cards reflect the disconnection instead of the old
                // connected state.
                sportsPlatformsActivity.refreshProviders();
                return;
            }
            default: {
                int defaultFlag = SportsPlatformsActivity.defaultFlag;
                SportsPlatformsActivity sportsPlatformsActivity = this.activity;
                String deletedMessage = "平台授权已删除，已导入记录保留";
                sportsPlatformsActivity.setStatus(deletedMessage, false);
                // The same provider reload follows the deletion message.
                sportsPlatformsActivity.refreshProviders();
                return;
            }
        }
    }

    @Override
    public void onActivityResult(Object obj) {
        ActivityResult activityResult = (ActivityResult) obj;
        int defaultFlag = SportsPlatformsActivity.defaultFlag;
        SportsPlatformsActivity sportsPlatformsActivity = this.activity;
        // Without a valid session the result is ignored, and the pending fields are left as they
        // are.
        if (sportsPlatformsActivity.isSessionValid()) {
            String status = "已取消选择文件";
            int resultCode = activityResult.getResultCode();
            // -1 is Activity.RESULT_OK. Any other code, such as a cancelled picker, falls through
            // to the cleanup and the cancelled status.
            if (resultCode == -1) {
                Intent intent = activityResult.getData();
                // A missing Intent, a missing Uri or no pending label also ends in the cancelled
                // status.
                if (intent != null && intent.getData() != null && sportsPlatformsActivity.pendingLabel != null) {
                    android.net.Uri data = intent.getData();
                    String providerId = sportsPlatformsActivity.pendingLabel;
                    String expectedProvider = sportsPlatformsActivity.pendingSource;
                    boolean csv = sportsPlatformsActivity.pendingPreview;
                    // The values are copied to locals and then cleared, so each picker launch is
                    // used at most once, even if reading fails later.
                    sportsPlatformsActivity.pendingSource = null;
                    sportsPlatformsActivity.pendingLabel = null;
                    sportsPlatformsActivity.pendingPreview = false;
                    // Only content: Uris are read. A file: Uri, for example, is rejected with a
                    // message and not read.
                    if (!"content".equals(data.getScheme())) {
                        sportsPlatformsActivity.setStatus("请通过系统文件选择器选择文件", false);
                        return;
                    } else {
                        sportsPlatformsActivity.readFileAsync(data, providerId, expectedProvider, csv);
                        return;
                    }
                }
            }
            // Reached for a cancel and for incomplete results. It clears the same three fields as
            // the success path.
            sportsPlatformsActivity.pendingSource = null;
            sportsPlatformsActivity.pendingLabel = null;
            sportsPlatformsActivity.pendingPreview = false;
            sportsPlatformsActivity.setStatus(status, false);
        }
    }
}
