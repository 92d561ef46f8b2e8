/*
 * Receives the outcome of one location fetch started by refresh. It stores the token in the shared
 * SessionStateHolder state and notifies that state's listeners, but only if the fetch is still
 * current, the identity and consent generation still match, and no other token was stored first.
 */
package app.map;

import app.plan.AdaptationRequest;
import app.route.ContextState;
import app.route.SessionStateHolder;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

public final class PendingLocationTask {
        public final LocationConsentController session;
        public final long sequence;
        public final String key;
        public final String tag;
        public final long generation;
        public final long expectedGeneration;

        public PendingLocationTask(LocationConsentController session, long sequence, String key, String tag,
                                   long generation, long expectedGeneration) {
            this.session = session;
            this.sequence = sequence;
            this.key = key;
            this.tag = tag;
            this.generation = generation;
            this.expectedGeneration = expectedGeneration;
        }

        public final void dispatch(AdaptationRequest token) {
            LocationConsentController session = this.session;
            long sequence = this.sequence;
            String key = this.key;
            String tag = this.tag;
            long generation = this.generation;
            long expectedGeneration = this.expectedGeneration;
            // A stale sequence drops the result without touching the controller, so a newer
            // fetch's session reference stays in place.
            if (sequence == session.sequence) {
                // This only drops the controller's reference; the session is not reset here.
                session.session = null;
                Activity activity = session.activityRef.get();
                // These are the same checks as canShow, plus consent still granted, the same
                // identity and the same consent generation as when the fetch began.
                if (session.canShow(activity) && RecordSupport.hasConsent(session.appContext)
                        && RecordSupport.matchesSessionIdentity(session.appContext, key, tag)
                        && generation == RecordSupport.getConsentGeneration(session.appContext)) {
                    Context context = session.appContext;
                    // The token is stored only with at least one location permission granted and a
                    // non-null result.
                    if ((app.ui.PermissionChecker.checkPermission(context,
                            Manifest.permission.ACCESS_COARSE_LOCATION) == 0
                            || app.ui.PermissionChecker.checkPermission(context,
                            Manifest.permission.ACCESS_FINE_LOCATION) == 0) && token != null) {
                        ArrayList<Runnable> listeners;
                        synchronized (SessionStateHolder.class) {
                            ContextState state = SessionStateHolder.stateFor(context);
                            // If the version moved since the fetch started or a token already
                            // exists, this result is discarded.
                            if (!token.isStillValid(context) || state.version != expectedGeneration
                                    || state.token != null) {
                                return;
                            }
                            state.tokenResult = token;
                            // Raising the version makes any other task that expected the old
                            // version drop its result.
                            state.version = state.version + 1L;
                            listeners = new ArrayList<>(state.listeners);
                        }
                        // Listeners are notified outside the lock.
                        for (Runnable listener : listeners) {
                            listener.run();
                        }
                    }
                }
            }
        }
    }
