package testsupport

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** Runs the main looper's due work, after moving its clock on by [seconds]. */
fun idle(seconds: Long = 0) {
    if (seconds > 0) shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS)
    shadowOf(Looper.getMainLooper()).idle()
}

/** Lets the main looper and the database threads work until [done] holds (at most 10 s). */
fun waitFor(done: () -> Boolean) {
    val until = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < until) { "timed out" }
        idle()
        Thread.sleep(5)
    }
}
