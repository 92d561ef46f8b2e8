/*
 * Dispatches a click on a CoachChatFragment view by the action code fixed at construction. Code 0
 * builds an Intent for SportsPlatformsActivity after a login check. Code 1 sends the message. Code
 * 2 and any other code queue work through owner.runWhenReady under the "ai_coach" key, but only
 * while no send is in progress.
 */
package app.ui4;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import app.i18n.LanguageText;
import app.journey.TextJoiner;

import com.example.relay_apk.ui.SportsPlatformsActivity;

public final class ActionClickListener2 implements View.OnClickListener {
    public final CoachChatFragment owner;
    public final int action;
    public ActionClickListener2(CoachChatFragment c, int a) { owner = c; action = a; }
    @Override public final void onClick(View v) {
        switch (action) {
            case 0:
                // A null chatSession is handled the same as a logged-out one, so the toast appears
                // in both cases.
                if (owner.chatSession == null || !owner.chatSession.isLoggedIn(owner.chatClient)) {
                    TextJoiner.showToast(LanguageText.app, "请先登录后管理 AI 记忆", owner.O(), 0);
                } else {
                    owner.S(new Intent(owner.O(), SportsPlatformsActivity.class));
                }
                break;
            case 1:
                owner.sendMessage();
                break;
            case 2:
                if (!owner.sending && owner.inputView != null
                        && !TextUtils.isEmpty(owner.inputView.getText().toString().trim())) {
                    // The trimmed text only decides whether to submit; the prompt passed on keeps
                    // its leading and trailing whitespace.
                    String prompt = owner.inputView.getText().toString();
                    owner.runWhenReady("ai_coach",
                            new InputSubmitTask(owner, prompt, 0));
                }
                break;
            default:
                if (!owner.sending) {
                    owner.runWhenReady("ai_coach", new ActionRunnable(owner, 1));
                }
                break;
        }
    }
}
