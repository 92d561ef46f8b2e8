/*
 * Bundles three unrelated callbacks over five untyped fields. Each constructor stores different
 * object types in host, subject, extra, id and callback, and each interface method casts them back
 * assuming its own constructor was used. onResult needs the Activity constructor, run needs the
 * JourneyStore constructor and onSelected needs the SessionManager one. Calling a method on an
 * instance built by another constructor fails with ClassCastException.
 */
package app.journey;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.example.relay_apk.ui.DeferredActionTask;
import com.example.relay_apk.ui.SelectionListener;

import app.entitlement.EntitlementListener;
import app.entitlement.EntitlementResult;
import app.achievements.AppSupport;
import app.i18n.LanguageText;
import app.relay.dispatch.TaggedTask;
import app.session.Account;
import app.session.SessionManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class JourneySaveTask implements JourneyTask, EntitlementListener, SelectionListener {
    public final Object host;
    public final Object subject;
    public final Object extra;
    public final String id;
    public final Object callback;

    public JourneySaveTask(Activity host, Account subject, SessionManager extra, String id, Runnable callback) {
        this.host = host;
        this.subject = subject;
        this.extra = extra;
        this.id = id;
        this.callback = callback;
    }

    public JourneySaveTask(JourneyStore host, Path subject, String id, String extra, TaggedTask callback) {
        this.host = host;
        this.subject = subject;
        this.id = id;
        this.extra = extra;
        this.callback = callback;
    }

    public JourneySaveTask(String id, SessionManager host, SharedPreferences subject, Context extra,
                           SelectionListener callback) {
        this.id = id;
        this.host = host;
        this.subject = subject;
        this.extra = extra;
        this.callback = callback;
    }

    /**
     * runOnUiThread runs the DeferredActionTask (mode 1) directly when already on the UI thread
     * and queues it otherwise.
     */
    @Override
    public void onResult(EntitlementResult result) {
        Account account = (Account) subject;
        SessionManager session = (SessionManager) extra;
        String key = id;
        Runnable done = (Runnable) callback;
        Activity activity = (Activity) host;
        activity.runOnUiThread(new DeferredActionTask(activity, account, session, result, key, done, 1));
    }

    @Override
    public void onSelected(int minutes) {
        String userId = id;
        SessionManager session = (SessionManager) host;
        SharedPreferences prefs = (SharedPreferences) subject;
        Context context = (Context) extra;
        SelectionListener listener = (SelectionListener) callback;
        // Ignores the selection once the signed-in user differs from this task's user. commit is
        // synchronous, so a failed save shows a toast and the listener is not notified.
        if (userId.equals(AppSupport.currentUserKey(session))) {
            if (!prefs.edit().putInt("last_stationary_duration_min", minutes).commit()) {
                util.Toasts.show(LanguageText.app, "时长未保存，请重试", context, 0);
            } else {
                listener.onSelected(minutes);
            }
        }
    }

    @Override
    public Object run() throws IOException {
        JourneyStore store = (JourneyStore) host;
        Path filmsDir = (Path) subject;
        String filmId = id;
        Path path = JourneyStore.journeyFile(filmsDir, filmId);
        String userId = (String) extra;
        // Any exception from readJourney aborts the task before anything is deleted.
        JourneyStore.readJourney(path, userId, filmId, false);
        if (!((TaggedTask) callback).isJourneyReady()) {
            throw new IOException("stale_journey_owner");
        }
        // After the journey file is deleted, fences 'media:' plus the film id, so cached files
        // built from it are dropped and none can be created for 30 minutes.
        Files.delete(JourneyStore.journeyFile(filmsDir, filmId));
        JourneyCache cache = store.store;
        if (cache != null) {
            cache.markRemoved(userId, "media:".concat(filmId));
        }
        return null;
    }
}
