package app.compat

import android.os.Handler
import android.os.Looper

/** Posts delayed work on a handler (the main thread's by default). */
class HandlerScheduler(val handler: Handler = Handler(Looper.getMainLooper()))
