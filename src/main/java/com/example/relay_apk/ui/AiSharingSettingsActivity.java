/*
 * Builds the AI data-sharing settings screen and loads its current state from the server. onCreate
 * reads the signed-in Account through a SessionManager and lays out the disclosure text, a toggle
 * button, a status line and an action button. It then calls refreshStatus, which sends a GET to
 * "/me" with the owner id and token. showStatus is the one place that redraws the status text and
 * the action button, using the enabled, pendingConsent and requestInFlight fields. onResume closes
 * the screen once the stored account stops being valid for the helper.
 */
package com.example.relay_apk.ui;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.example.relay_apk.R;

import app.session.Account;
import app.session.CoachApiClient;
import app.session.SessionManager;

public final class AiSharingSettingsActivity extends androidx.appcompat.app.l_2 {

    public static final int DEFAULT_STATE = 0;
    public Account session;
    public SessionManager sessionHelper;
    public TextView statusText;
    public Button actionButton;
    public boolean enabled;
    /**
     * Only read when enabled is true: true then labels the action button "check again", and false
     * labels it "turn off".
     */
    public boolean pendingConsent;
    /**
     * Set true when refreshStatus sends its request; while it is true, showStatus keeps the action
     * button disabled.
     */
    public boolean requestInFlight;

    /**
     * statusText and actionButton must be assigned before refreshStatus runs at the end, because
     * showStatus dereferences both.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionHelper = new SessionManager(this);
        session = Account.load(sessionHelper);

        ViewGroup root = RunShareHelper.addScrollSection(this, RunShareHelper.buildTrainerLayout(this, getString(R.string.ai_sharing_settings_title)));

        // Disclosure of the third-party services that process data for AI features
        root.addView(RunShareHelper.makeTextLine(this, 16, "仅在你使用相应 AI 功能时，以下服务会处理必要数据：\n\n• DeepSeek（中国大陆）：训练统计、健康资料与对话/餐食文字，用于计划、点评、教练对话和营养估算。\n• EverMind / EverOS Cloud（境外）：训练摘要、教练洞察和对话，用于长期记忆；使用化名标识，不主动附带手机号、姓名或原始 GPS 轨迹。你在问题中自行写入的信息可能随对话发送。\n• EverMe（需另外连接你自己的账号）：按教练问题发送检索关键词，读取相关记忆片段并交给 DeepSeek 生成教练回答；符合条件的成功回答会尝试保存本次完整问题和回复。不会主动附带示例应用手机号、登录凭证、原始 GPS 轨迹或实时传感器流；你在问题中自行写入的信息可能随完整问答保存。断开连接会停止后续读写并请求撤权，不会自动删除 EverMe 已保存的记忆。\n• 腾讯语音识别（中国上海）：你单独确认使用眼镜麦克风后，单次最多8秒录音用于转写；原始音频仅在服务器内存处理，不保存、不记入日志。转写文字按现有教练与记忆设置处理。拒绝眼镜录音仍可使用手机语音与运动HUD。\n• 腾讯语音合成（当前 API 区域为新加坡）：教练播报文字用于合成语音，不主动附带直接身份信息。\n• 腾讯 TokenHub（中国）：你主动拍摄或选择的饮食照片，用于食物识别。\n\n应用的主站、API 和账号数据库位于中国上海；新加坡仅保留部分辅助转发和恢复副本。境外使用时，你提交的账号数据会传输至中国，第三方服务也可能在其他地区处理数据。照片估算需你核对后确认保存。你可随时在设置中撤回许可；本机运动、手动填写营养不受影响。撤回不会自动删除已经保存的数据，数据删除方式见隐私政策。"));

        root.addView(RunShareHelper.makeButton(this, getString(R.string.ai_sharing_toggle), new AiSharingRunnable(this, 0)));

        // Status display
        statusText = RunShareHelper.makeTextLine(this, 16, getString(R.string.ai_sharing_loading));
        root.addView(statusText);

        actionButton = RunShareHelper.makeButton(this, getString(R.string.analytics_turn_on), new AiSharingRunnable(this, 1));
        root.addView(actionButton);

        refreshStatus();
    }

    /**
     * A null session does not close the screen here; only an account that exists but is no longer
     * valid for the helper does.
     */
    @Override
    public final void onResume() {
        super.onResume();
        if (session != null && !session.isValidFor(sessionHelper)) finish();
    }

    public final boolean isConsentReady() {
        return AiSharingUtils.isActivityAlive(this, sessionHelper, session);
    }

    /**
     * When not ready, it shows the unavailable text and sends nothing, leaving requestInFlight as
     * it was.
     */
    public final void refreshStatus() {
        if (!isConsentReady()) {
            showStatus(getString(R.string.ai_sharing_unavailable));
            return;
        }
        // Set before showStatus so the loading text is drawn with the action button already
        // disabled.
        requestInFlight = true;
        showStatus(getString(R.string.ai_sharing_loading));
        CoachApiClient.getInstance(sessionHelper).getWithOwner("/me", session.ownerId, session.token, new androidx.appcompat.app.u_2(this, 5, null));
    }

    /**
     * Label choice: enabled=false gives "turn on" whatever pendingConsent holds; enabled=true with
     * pendingConsent=true gives "check again"; enabled=true with pendingConsent=false gives "turn
     * off".
     */
    public final void showStatus(String message) {
        statusText.setText(message);
        boolean allow = isConsentReady() && !requestInFlight;
        actionButton.setEnabled(allow);
        if (!enabled) {
            actionButton.setText(getString(R.string.ai_sharing_turn_on));
        } else if (pendingConsent) {
            actionButton.setText(getString(R.string.ai_sharing_check_again));
        } else {
            actionButton.setText(getString(R.string.ai_sharing_turn_off));
        }
    }
}
