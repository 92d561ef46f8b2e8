/*
 * Wraps the private "fpsr_watch_cache" preferences file in a PostRunFeedbackOutbox and clears the
 * stored body-battery owner entry for a given user id.
 */
package app.plan;

import android.content.Context;

public final class WatchCache {
    public final PostRunFeedbackOutbox cache;

    public WatchCache(Context context) {
        this.cache =
                new PostRunFeedbackOutbox(context.getApplicationContext()
                        .getSharedPreferences("fpsr_watch_cache",
                                Context.MODE_PRIVATE), 3);
    }

    public final void clearBodyBatteryOwner(long expectedOwnerUserId) {
        try {
            // The commit runs synchronously, but its result and any exception are discarded, so
            // callers get no sign that removal failed.
            cache.prefs.edit().remove(
                    "body_battery_owner_" + expectedOwnerUserId).commit();
        } catch (Throwable ignored) {
        }
    }
}
