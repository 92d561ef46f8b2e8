/*
 * Each activity start raises the shared App.startupState count and each stop lowers it. Both
 * updates lock on the App class, so callbacks from different threads change one consistent count.
 */
package lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.example.relay_apk.App

/** Counts the app's started activities in App.startupState: above zero while the app is in front. */
class ActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {
    override fun onActivityStarted(activity: Activity) {
        synchronized(App::class.java) { App.startupState++ }
    }

    override fun onActivityStopped(activity: Activity) {
        // The floor at zero means a stop with no matching start leaves the count at 0 rather than
        // -1.
        synchronized(App::class.java) { if (App.startupState > 0) App.startupState-- }
    }

    /**
     * The other lifecycle events leave the count unchanged.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
