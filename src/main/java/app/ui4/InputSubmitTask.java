/*
 * Runnable that carries out one chat-screen action chosen by mode: 0 posts a typed meal
 * description to "/nutrition/preview", 1 sends a coach question, and any other mode posts a
 * photo's Base64 to "/nutrition/preview_photo". Modes 0 and 1 act only if the input box still
 * holds exactly the text captured when the task was created and no send is in progress, so a stale
 * or repeated run does nothing. All state lives in CoachChatFragment, whose sending flag and
 * typing indicator are set before a post and undone on failure paths. The coach path saves the
 * question as a pending chat before sending it.
 */
package app.ui4;

import android.location.Location;
import android.text.TextUtils;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.plan.PendingCoachChat;
import app.plan.TrainingPlanUtils;
import app.di.StorageLocationUtils;
import app.i18n.LanguageText;
import app.journey.TextJoiner;
import app.relay.support.RelayHelpers;
import app.relay.Utils;

public final class InputSubmitTask implements Runnable {

    /** 模式 0、1 为提交时输入框文本;其他模式为照片 Base64,null 表示读取失败。 */
    public final String input;

    public InputSubmitTask(CoachChatFragment owner, String data, int ordinal) {
        this.mode = ordinal;
        this.owner = owner;
        this.input = data;
    }
    public final CoachChatFragment owner;
    public final int mode;

    @Override
    public final void run() {
        boolean forwarded;
        switch (mode) {
            case 0: {
                CoachChatFragment owner = this.owner;
                String text = this.input;
                if (owner.inputView != null) {
                    // If the user edited the box after the task was queued, the texts differ and
                    // nothing is sent.
                    forwarded = text.equals(owner.inputView.getText().toString());
                    // The sending flag blocks a second submission while one is outstanding.
                    if (forwarded && !owner.sending) {
                        // Mode 0 returns silently without a valid session, while mode 1 shows a
                        // login toast.
                        if (owner.chatSession != null && owner.chatSession.isValidFor(owner.chatClient)) {
                            // The text sent is read from the box again rather than taken from
                            // input.
                            String text2 = Utils.readText(owner.inputView);
                            if (TextUtils.isEmpty(text2)) {
                                // An empty box shows a hint; no bubble is added and sending stays
                                // false.
                                TextJoiner.show(LanguageText.app, "先在输入框描述你吃了什么,或点 📷 拍照记餐", owner.O(), 0);
                                return;
                            }
                            owner.hideHint();
                            // Unlike mode 1, this mode leaves the text in the box.
                            owner.addUserBubble("🍎 " + text2);
                            owner.sending = true;
                            owner.addTypingIndicator();
                            JSONObject object = new JSONObject();
                            try {
                                object.put("text", text2);
                            } catch (JSONException ignored) { }
                            owner.postJson("/nutrition/preview", object);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            case 1: {
                CoachChatFragment owner = this.owner;
                String text = this.input;
                if (owner.inputView != null) {
                    forwarded = text.equals(owner.inputView.getText().toString());
                    if (forwarded && !owner.sending) {
                        if (owner.chatSession != null && owner.chatSession.isValidFor(owner.chatClient)
                                && owner.isSessionActive()) {
                            // The epoch is captured before any work and passed to resendPending.
                            long generation = owner.sessionEpoch;
                            String text2 = Utils.readText(owner.inputView);
                            if (TextUtils.isEmpty(text2)) {
                                return;
                            }
                            String formatContent;
                            try {
                                // Nothing has changed yet at this point, so a rejection leaves the
                                // box text and sending flag untouched.
                                formatContent = TrainingPlanUtils.buildCoachMessage(text2, owner.outdoorContext);
                            } catch (IllegalArgumentException e) {
                                TextJoiner.show(LanguageText.app, "问题加上本次运动上下文超过2000字，请缩短问题后发送。", owner.O(), 1);
                                return;
                            }
                            // Incremented only after the message has passed validation.
                            owner.replyEpoch++;
                            owner.addUserBubble(text2);
                            // Cleared here and restored at the save-failure branch below.
                            owner.inputView.setText("");
                            owner.hideHint();
                            owner.sending = true;
                            owner.addTypingIndicator();
                            JSONObject object = new JSONObject();
                            try {
                                object.put("message", text2);
                                object.put("persona", owner.selectedTone);
                                object.put("message", formatContent);
                                Location location = StorageLocationUtils.getBestLastLocation(owner.m());
                                double[] coordinates = location == null
                                        ? null
                                        : new double[]{location.getLatitude(), location.getLongitude()};
                                if (coordinates != null) {
                                    // Coordinates are rounded to two decimals; for example,
                                    // 31.23456 becomes round(3123.456) = 3123, which gives 31.23.
                                    object.put("lat", Math.round(coordinates[0] * 100.0) / 100.0);
                                    object.put("lng", Math.round(coordinates[1] * 100.0) / 100.0);
                                }
                            } catch (JSONException ignored) { }
                            // If a pending record with the same user, session, request and text
                            // already exists, it is reused instead of creating a new UUID.
                            PendingCoachChat p = owner.chatStore.findPendingChat(owner.chatSession.userId, owner.chatSession.sessionId,
                                    owner.coachRequest, text2, null);
                            if (p == null) {
                                p = new PendingCoachChat(owner.chatSession.userId, owner.chatSession.sessionId, UUID.randomUUID().toString(), text2, owner.coachRequest,
                                        object, RelayHelpers.currentLocaleTag());
                            }
                            // The question is persisted before sending; if saving fails, the
                            // indicator, sending flag and box text are all restored so the user
                            // can retry.
                            if (!owner.chatStore.savePendingChat(p)) {
                                owner.removeTypingIndicator();
                                owner.sending = false;
                                owner.inputView.setText(text2);
                                owner.addSystemMessage("问题未能保存，暂未发送。请重试。");
                                return;
                            }
                            // The payload comes from the pending record, so a reused record sends
                            // its stored payload.
                            owner.resendPending(p.payloadJson(), text2, generation, p);
                            return;
                        }
                        // Reached when the session is missing, invalid or not active.
                        TextJoiner.show(LanguageText.app, "请先登录后再向教练提问", owner.O(), 0);
                        return;
                    }
                    return;
                }
                return;
            }
            default: {
                CoachChatFragment owner = this.owner;
                String text = this.input;
                // Undoes the typing indicator and the sending flag; unlike modes 0 and 1, this
                // mode has no input-text or sending check.
                if (text == null) {
                    owner.removeTypingIndicator();
                    owner.addSystemMessage("照片读取失败,换一张再试试。");
                    owner.sending = false;
                    return;
                }
                JSONObject object = new JSONObject();
                try {
                    object.put("image_b64", text);
                } catch (JSONException ignored) { }
                // On this path the sending flag is left as it is.
                owner.postJson("/nutrition/preview_photo", object);
                return;
            }
        }
    }
}
