package app.plan

import app.fragment.PlanView

/** Sends plan changes and reports their outcome; only the newest request (by generation) is shown. */
class PlanEditor {
    var generation = 0L
    var busy = false

    /** Shows text for the request of this generation and ends it. */
    fun finish(generation: Long, view: PlanView, text: String) {
        if (generation != this.generation) return
        busy = false
        view.showMessage(text)
    }

    companion object {
        @JvmStatic
        fun recordFailure(editor: PlanEditor, change: PlanChange, message: String?) {
            change.failure = message
        }

        /** True for a failure that never reached the service (no HTTP status). */
        @JvmStatic
        fun isNetworkError(message: String?): Boolean =
            message == null || message.startsWith("network") || !message.lowercase().startsWith("http ")
    }
}
