package dispatch

import android.os.Handler

/** Something that posts its tasks to one handler. */
interface HandlerDispatcher {
    val handler: Handler
}
