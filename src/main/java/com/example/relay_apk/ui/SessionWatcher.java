/*
 * Waits for the activity to resume and then shows a LevelUpDialogs dialog for the given session
 * snapshot at most once, unless the snapshot has changed or is no longer eligible. Three sources
 * drive it: lifecycle events, changes in the shared preferences file fpsr_session, and this object
 * posted as a Runnable on LevelUpDialogs.mainHandler. Each path that ends the watch goes through
 * dispose, which is idempotent and detaches the watcher from those sources.
 */
package com.example.relay_apk.ui;

import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class SessionWatcher implements LifecycleEventObserver, Runnable, SharedPreferences.OnSharedPreferenceChangeListener {
    public final SessionViewModel owner;
    public final SharedPreferences prefs;
    public final RouteDraftSnapshot session;
    /**
     * Held weakly, so get() may return null once the activity is collected, and each use checks
     * for null.
     */
    public final WeakReference activityRef;
    public boolean disposed;

    public SessionWatcher(AppCompatActivity activity, SessionViewModel owner, RouteDraftSnapshot session) {
        this.activityRef = new WeakReference<>(activity);
        this.owner = owner;
        this.session = session;
        // Mode 0 is Context.MODE_PRIVATE.
        this.prefs = activity.getSharedPreferences("fpsr_session", 0);
    }

    @Override // androidx.lifecycle.LifecycleEventObserver
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_STOP || event == Lifecycle.Event.ON_DESTROY) {
            dispose();
        } else if (event == Lifecycle.Event.ON_RESUME) {
            // Removing before posting keeps at most one pending run, even after several resumes.
            LevelUpDialogs.mainHandler.removeCallbacks(this);
            LevelUpDialogs.mainHandler.post(this);
        }
    }

    @Override // android.content.SharedPreferences.OnSharedPreferenceChangeListener
    public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Any key change triggers the check, and the key itself is not inspected.
        if (!owner.isEligible(session)) {
            dispose();
        }
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (disposed) {
            return;
        }
        final AppCompatActivity activity = (AppCompatActivity) activityRef.get();
        // Disposing before showing makes the run one-shot, so a later resume or preference change
        // cannot show the dialog again.
        dispose();
        if (activity != null) {
            final RouteDraftSnapshot latest = owner.getSessionState();
            // This compares references, so a new snapshot object cancels the dialog even if its
            // content is equal.
            if (latest == session && owner.isEligible(session)) {
                LevelUpDialogs.show2(activity, owner);
            }
        }
    }

    public final void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        LevelUpDialogs.mainHandler.removeCallbacks(this);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        final AppCompatActivity activity = (AppCompatActivity) activityRef.get();
        if (activity != null) {
            activity.getLifecycle().removeObserver(this);
            final WeakHashMap map = LevelUpDialogs.dialogsByActivity;
            // The map entry is removed only while it still points to this watcher, so a newer
            // watcher stored for the same activity is kept.
            if (map.get(activity) == this) {
                map.remove(activity);
            }
        }
    }
}
