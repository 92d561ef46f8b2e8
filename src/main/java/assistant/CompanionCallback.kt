package assistant

import android.app.Activity

/** A request callback bound to the companion coach screen; [activity] is the screen it reports to. */
interface CompanionCallback {
  val activity: Activity
}
