package app.callbacks

import android.os.Handler

/** Work posted by mode onto a handler's thread; the stop check posts its connectivity probe with it. */
class ActivityResultCallback(val mode: Int, val handler: Handler)
