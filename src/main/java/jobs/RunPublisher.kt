package jobs

/** A command queued on the recording service until it is done. */
interface RunCommand

/** The failure of a recording task, and whether it was handled. */
class RunErrorEvent(@JvmField val error: Throwable, @JvmField val handled: Boolean)

/** Publishes the outcome of a recording task. */
interface RunPublisher {
    fun completeWithState(event: RunErrorEvent)
}
