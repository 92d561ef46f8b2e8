/*
 * Snapshots the user key, client epoch and consent generation. getAsBoolean stays true only while
 * all three still match, a consent prompt is still needed and consent is still held. TileLoader
 * uses it to stop tile work after a change.
 */
package app.map;

import android.content.Context;

import app.achievements.AppSupport;
import app.session.SessionManager;
import com.example.relay_apk.ui.RunShareHelper;

import java.util.Objects;
import java.util.function.BooleanSupplier;

public final class PermissionStillValid implements BooleanSupplier {
    public final String userKey;
    public final SessionManager sessionManager;
    public final String sessionKey;
    public final Context context;
    public final long generation;

    public PermissionStillValid(String userKey, SessionManager sessionManager, String sessionKey, Context context,
                                long generation) {
        this.userKey = userKey;
        this.sessionManager = sessionManager;
        this.sessionKey = sessionKey;
        this.context = context;
        this.generation = generation;
    }

    @Override
    public final boolean getAsBoolean() {
        // A null user key always gives false.
        return userKey != null
                && userKey.equals(AppSupport.currentUserKey(sessionManager))
                && Objects.equals(sessionKey, sessionManager.getClientEpoch())
                && RunShareHelper.needsConsentPrompt(context)
                && generation == RecordSupport.getConsentGeneration(context)
                && RecordSupport.hasConsent(context);
    }
}
