/*
 * Routes lifecycle events to one of two targets, chosen by kind. Kind 0 launches a queued camera
 * request on a JourneyActivity each time it resumes. Any other kind sets e on a t_2 to true on
 * ON_START and false on ON_STOP.
 */
package app.journey

import androidx.appcompat.widget.t_2
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.example.relay_apk.journey.JourneyActivity

class LifecycleEventHandler(
    private val kind: Int,
    private val target: Any
) : LifecycleEventObserver {
    override fun onStateChanged(owner: LifecycleOwner, event: Lifecycle.Event) {
        when (kind) {
            0 -> {
                val onResume = Lifecycle.Event.ON_RESUME
                val activity: JourneyActivity = target as JourneyActivity
                if (event == onResume) {
                    // Runs on every ON_RESUME, so it is reached again after each return to the
                    // foreground.
                    activity.launchQueuedCamera()
                }
                return
            }

            else -> {
                // Other events leave e unchanged.
                val widget = target as t_2
                if (event == Lifecycle.Event.ON_START) {
                    widget.e = true
                } else if (event == Lifecycle.Event.ON_STOP) {
                    widget.e = false
                }
                return
            }
        }
    }
}
