package app.rpc

import java.io.IOException

/** A remote call waiting for its answer; fail ends it with an error. */
fun interface PendingCall {
    fun fail(error: IOException)
}
