package app.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The post-run feedback outbox: its 100-entry limit, duplicates, and damaged storage. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackOutboxTest {
    private static RunSubmission feedback(int n, String note) throws Exception {
        return RunSubmission.fromFeedback(42L, new JSONObject().put("client_checkin_id", "apk-post-" + (10000 + n))
                .put("client_run_id", "android-run-" + (10000 + n)).put("source", "post_run")
                .put("observed_at", "2025-03-10T08:00:00Z").put("note", note));
    }

    private static SubmissionQueue queue() {
        Context context = ApplicationProvider.getApplicationContext();
        return new SubmissionQueue(new PostRunFeedbackOutbox(context));
    }

    @Test
    public void aFullOutboxMakesRoomOnlyByDroppingAFailedEntry() throws Exception {
        SubmissionQueue queue = queue();
        for (int i = 0; i < 100; i++) assertEquals(1, queue.submit(feedback(i, "ok")));
        // 100 pending entries: the 101st is refused and nothing is lost.
        assertEquals(4, queue.submit(feedback(100, "ok")));
        assertEquals(100, queue.loadEntries().size());

        // Once an entry has failed for good (HTTP 422 is not retried), it gives way to the new one.
        SyncAck oldest = queue.loadEntries().get(0);
        queue.markFailed(oldest, "HTTP 422: invalid", 1000L);
        assertEquals(1, queue.submit(feedback(100, "ok")));
        List<SyncAck> kept = queue.loadEntries();
        assertEquals(100, kept.size());
        assertEquals("apk-post-10001", kept.get(0).clientId);
        assertEquals("apk-post-10100", kept.get(99).clientId);
    }

    @Test
    public void duplicatesAndReusedIdsAreToldApartAndDamageIsNeverOverwritten() throws Exception {
        SubmissionQueue queue = queue();
        assertEquals(1, queue.submit(feedback(1, "first")));
        assertEquals(2, queue.submit(feedback(1, "first")));
        // The same client id with other content is a conflict, not a resend.
        assertEquals(3, queue.submit(feedback(1, "changed")));

        // A stored payload edited after the fact fails its digest: the list is unreadable and kept as is.
        PostRunFeedbackOutbox store = queue.store;
        String stored = store.prefs.getString("entries_v1", null);
        store.prefs.edit().putString("entries_v1", stored.replace("\"first\"", "\"forged\"")).commit();
        assertNull(queue.loadEntries());
        assertEquals(4, queue.submit(feedback(2, "ok")));
        assertEquals(stored.replace("\"first\"", "\"forged\""), store.prefs.getString("entries_v1", null));
    }
}
