/*
 * Handles clicks on the intercom screen's buttons, one branch per kind. The branches share the
 * room code, toggle listening, show the talk hint, leave, close, create or join a room, or go to
 * login. Branches that act on a room first check isSessionActive and the related session or room
 * state, and do nothing when those fail.
 */
package app.intercom;

import android.content.Intent;
import android.view.View;

import com.example.relay_apk.intercom.IntercomActivity;
import com.example.relay_apk.ui.LoginActivity;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.relay.Utils;
import app.ui.dialog.DialogBuilder;

/** IntercomActivity 各按钮的点击处理，按 kind 分支。 */
public final class IntercomClickListener implements View.OnClickListener {
    public final int kind;
    public final IntercomActivity activity;

    public IntercomClickListener(IntercomActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                // 分享房间码
                if (activity.isSessionActive() && activity.getRouteDraft() != null) {
                    // Shares plain text through the system chooser, taking the room code from the
                    // current route draft.
                    activity.startActivity(Intent.createChooser(
                            new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(
                                    Intent.EXTRA_TEXT, "加入我的运动大师同行对讲，房间码："
                                            + (String) activity.getRouteDraft().code + "。最多四人，打开运动大师 → 同行对讲 → 加入房间。"),
                            "分享同行房间码"));
                }
                return;
            }
            case 1: {
                // 切换音频开关
                if (activity.isSessionActive() && activity.getSession() != null && activity.getSession().isConnected()) {
                    // The flag is flipped first, then the microphone is closed, then audio is
                    // started or stopped to match the new flag.
                    activity.setListening(!activity.getListening());
                    activity.stopWithStatus("麦克风已关闭");
                    if (activity.getListening()) activity.startAudio(); else activity.stopAudio();
                    activity.updateControls();
                }
                return;
            }
            case 2: {
                // The hint appears only when not talking, so a tap does not overwrite the talking
                // status.
                if (!activity.getTalking() && activity.isSessionActive()) {
                    activity.getStatusView().setText(LanguageText.localize(LanguageStrings.app,
                            "按住按钮发言，松开就关闭麦克风"));
                }
                return;
            }
            case 3: {
                // 确认离开房间
                if (activity.isSessionActive() && activity.getRoomId() != null && !activity.getRequestPending()) {
                    activity.stopWithStatus("麦克风已关闭");
                    DialogBuilder builder = new DialogBuilder(activity);
                    String title = LanguageText.localize(LanguageStrings.app, "离开同行房间？");
                    ((androidx.appcompat.app.e_2) builder.params).d = title;
                    String message = LanguageText.localize(LanguageStrings.app,
                            "离开后会停止收听和发言，再次参加需要房间码。");
                    ((androidx.appcompat.app.e_2) builder.params).f = message;
                    // The stay button has no listener of its own. The leave button runs the kind 0
                    // dialog listener, which performs the actual leave.
                    builder.setNegativeButton(LanguageText.localize(LanguageStrings.app, "继续收听"), null);
                    builder.setPositiveButton(LanguageText.localize(LanguageStrings.app, "离开房间"),
                            new IntercomDialogClickListener(0, activity));
                    activity.setDialog(builder.show());
                }
                return;
            }
            case 4:
                activity.finish();
                return;
            case 5:
                // Passes null, unlike the join branch, which passes a checked code.
                activity.createOrJoinRoom(null);
                return;
            case 6: {
                String roomId = Utils.readText(activity.getCodeInput());
                // The whole input must be exactly six ASCII digits: 123456 passes, while 12345 or
                // 12a456 shows the prompt instead.
                if (!roomId.matches("[0-9]{6}")) {
                    activity.getStatusView().setText(LanguageText.localize(LanguageStrings.app, "请输入完整的六位房间码"));
                } else {
                    activity.createOrJoinRoom(roomId);
                }
                return;
            }
            case 7:
                // Opens the login screen and closes this one.
                activity.startActivity(new Intent(activity, LoginActivity.class));
                activity.finish();
                return;
            default:
                activity.onPrimaryAction();
                return;
        }
    }
}
