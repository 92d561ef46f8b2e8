package plans

import android.app.Activity

/** A request callback bound to the invite screen; [activity] is the screen it reports to. */
interface InviteCallback {
  val activity: Activity
}
