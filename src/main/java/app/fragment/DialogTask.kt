package app.fragment

import androidx.appcompat.app.i

/** Closes a request's progress dialog once the request has answered (kind 0). */
class DialogTask(val owner: Any?, val kind: Int, val dialog: i) : Runnable {
    override fun run() {
        if (dialog.isShowing) dialog.dismiss()
    }
}
