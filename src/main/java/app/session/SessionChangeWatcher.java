/*
 * Counts changes to the token and user_id entries of the fpsr_session preferences. A null key,
 * which signals that the preferences were cleared, also counts. Reading changeCount at two points
 * shows whether a session change happened between them. The listener is registered in the
 * constructor and removed only by close.
 */
package app.session;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 监听本地会话中 token / user_id 的变化，只记录变化计数。
 */
public final class SessionChangeWatcher implements SharedPreferences.OnSharedPreferenceChangeListener, AutoCloseable {

    public final AtomicLong changeCount = new AtomicLong();

    public final SessionManager store;

    public final SharedPreferences prefs;

    public SessionChangeWatcher(Context context) {
        this.store = new SessionManager(context);
        this.prefs = context.getSharedPreferences("fpsr_session", Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // key 为 null 表示偏好被整体清空
        if (key == null || "token".equals(key) || "user_id".equals(key)) {
            changeCount.incrementAndGet();
        }
    }

    @Override
    public void close() {
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }
}
