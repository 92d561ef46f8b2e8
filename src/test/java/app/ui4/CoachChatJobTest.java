/*
 * Three Robolectric tests drive the coach chat screen, which is SubScreenActivity opened with
 * screen "chat" and sport "running". Each test signs in its own account and makes CoachService
 * answer the AI entitlement request as paid for that account. It then types into the chat
 * fragment's input and taps a button, and waits on the rendered message list. The first test also
 * reads the service's chat history and checks that the recovery worker rewrites the last reply in
 * place. The other two start without AI sharing consent, so a consent dialog comes up and must be
 * accepted before the answer appears. Every test clears its entitlement override in finally, so
 * later tests see the default answer.
 */
package app.ui4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.session.Account;
import app.session.SessionManager;

import com.example.relay_apk.R;
import com.example.relay_apk.coach.CoachChatRecoveryWorker;
import com.example.relay_apk.ui.JobSteps;
import com.example.relay_apk.ui.SubScreenActivity;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.CoachService;
import testsupport.Launcher;

/** The AI coach chat: a question is answered by the coach service, and the recovery worker asks again. */
@RunWith(RobolectricTestRunner.class)
public class CoachChatJobTest {
    @Test
    public void aQuestionIsAnsweredAndTheRecoveryWorkerResendsIt() throws Exception {
        // The account id has to match the one passed to JobSteps.paid and the one inside the
        // unique work name below.
        Launcher.signIn(6101L, "chat-token");
        Launcher.launch();
        CoachService.override("GET", "/me/ai-entitlements", body -> JobSteps.paid(6101L));
        // Without this call the send would raise the consent dialog, as in the next two tests.
        JobSteps.allowAiSharing("chat-token"); // given earlier, as the consent dialog leaves it
        try {
            Context app = Launcher.app();
            // setup() runs the activity up to resumed, so the chat fragment is attached and its
            // views exist when they are read below.
            SubScreenActivity screen = Robolectric.buildActivity(SubScreenActivity.class,
                    new Intent(app, SubScreenActivity.class).putExtra("screen", "chat").putExtra("chat_sport_type", "running"))
                    .setup().get();
            CoachChatFragment chat = (CoachChatFragment) screen.getSupportFragmentManager()
                    .findFragmentById(R.id.sub_fragment_container);
            chat.inputView.setText("怎么提高配速");
            chat.actionView.performClick();
            // The reply echoes the question after its opening mark, so matching that prefix ties
            // the reply to this question and not to an earlier message.
            JobSteps.await(() -> JobSteps.text(chat.messageList).contains("关于「怎么提高配速"));
            // The whole list text is the failure message, so a failed check shows what was
            // actually rendered.
            assertTrue(JobSteps.text(chat.messageList), JobSteps.text(chat.messageList).contains("轻松配速"));

            // The sport_type query matches the screen's chat_sport_type extra, and the last item
            // is taken as the newest message.
            JSONArray history = JobSteps.get("/coach/chat-history?sport_type=running", "chat-token").getJSONArray("items");
            JSONObject reply = history.getJSONObject(history.length() - 1);
            // The role check confirms that the last item is the coach's reply, not the question
            // the user sent.
            assertEquals("assistant", reply.getString("role"));

            // A reply the service could not make is sent again by the recovery worker a minute later.
            Account account = Account.current(new SessionManager(app));
            CoachChatRecoveryWorker.enqueueRecovery(app, account, reply.getLong("id"), "running", null, null);
            WorkManager work = WorkManager.getInstance(app);
            // The name is the prefix plus the account id plus the reply id; for reply id 42 it is
            // "fpsr.coach-recovery.6101.42". queued.get(0) then expects exactly one matching
            // entry.
            List<WorkInfo> queued = work.getWorkInfosForUniqueWork("fpsr.coach-recovery.6101." + reply.getLong("id")).get();
            // This moves the main looper's clock on by sixty seconds, the minute delay the comment
            // above describes.
            shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
            // isFinished also holds for FAILED and CANCELLED, so the wait always ends and the next
            // assertion tells the outcomes apart.
            JobSteps.await(() -> {
                try {
                    return work.getWorkInfoById(queued.get(0).getId()).get().getState().isFinished();
                } catch (Exception e) {
                    // Future.get throws checked exceptions that the polling lambda cannot declare,
                    // so they are wrapped.
                    throw new IllegalStateException(e);
                }
            });
            assertEquals(WorkInfo.State.SUCCEEDED, work.getWorkInfoById(queued.get(0).getId()).get().getState());
            JSONArray after = JobSteps.get("/coach/chat-history?sport_type=running", "chat-token").getJSONArray("items");
            // An equal count shows the worker rewrote the existing reply instead of appending a
            // new message.
            assertEquals(history.length(), after.length());
            assertTrue(after.getJSONObject(after.length() - 1).has("updated_at"));
        } finally {
            // Passing null removes the override even when an assertion above has failed.
            CoachService.override("GET", "/me/ai-entitlements", null);
        }
    }

    @Test
    public void aQuestionRefusedForAiDataSharingIsAnsweredOnceAllowed() throws Exception {
        // A fresh account whose AI sharing has not been allowed, so the first send is refused and
        // the consent dialog is shown.
        Launcher.signIn(6102L, "chat-token-2");
        Launcher.launch();
        CoachService.override("GET", "/me/ai-entitlements", body -> JobSteps.paid(6102L));
        try {
            SubScreenActivity screen = Robolectric.buildActivity(SubScreenActivity.class, new Intent(Launcher.app(), SubScreenActivity.class)
                    .putExtra("screen", "chat").putExtra("chat_sport_type", "running")).setup().get();
            CoachChatFragment chat = (CoachChatFragment) screen.getSupportFragmentManager().findFragmentById(R.id.sub_fragment_container);
            chat.inputView.setText("今天该跑吗");
            chat.actionView.performClick();
            // The wait polls the latest dialog's view tree until it holds the consent title
            // string.
            JobSteps.await(() -> JobSteps.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(Launcher.app().getString(R.string.ai_consent_third_party_title)));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            JobSteps.await(() -> JobSteps.text(chat.messageList).contains("关于「今天该跑吗"));
            assertTrue(JobSteps.text(chat.messageList), JobSteps.text(chat.messageList).contains("关于「今天该跑吗"));
            // The question put back in the input while consent was asked leaves it once resent.
            assertEquals("", chat.inputView.getText().toString());
            // /me reporting accepted_ai_sharing_v as 1 shows that the consent was stored on the
            // service, not only in the app.
            assertEquals(1, JobSteps.get("/me", "chat-token-2").getInt("accepted_ai_sharing_v"));
        } finally {
            CoachService.override("GET", "/me/ai-entitlements", null);
        }
    }

    @Test
    public void aMealRefusedForAiDataSharingIsEstimatedOnceAllowed() throws Exception {
        Launcher.signIn(6103L, "chat-token-3");
        Launcher.launch();
        CoachService.override("GET", "/me/ai-entitlements", body -> JobSteps.paid(6103L));
        try {
            SubScreenActivity screen = Robolectric.buildActivity(SubScreenActivity.class, new Intent(Launcher.app(), SubScreenActivity.class)
                    .putExtra("screen", "chat").putExtra("chat_sport_type", "running")).setup().get();
            CoachChatFragment chat = (CoachChatFragment) screen.getSupportFragmentManager().findFragmentById(R.id.sub_fragment_container);
            chat.inputView.setText("米饭、青菜");
            // The meal button sends the same input text as a meal for estimating, instead of as a
            // chat question.
            chat.requireView().findViewById(R.id.coachChatMealBtn).performClick();
            JobSteps.await(() -> JobSteps.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(Launcher.app().getString(R.string.ai_consent_third_party_title)));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The recognized line is the resource prefix followed by the typed text, unchanged.
            String recognized = Launcher.app().getString(R.string.coach_chat_meal_recognized_prefix) + "米饭、青菜";
            JobSteps.await(() -> JobSteps.text(chat.messageList).contains(recognized));
            // The estimate is appended after the recognized text as " · 300 kcal".
            assertTrue(JobSteps.text(chat.messageList), JobSteps.text(chat.messageList).contains(recognized + " · 300 kcal"));
        } finally {
            CoachService.override("GET", "/me/ai-entitlements", null);
        }
    }
}
