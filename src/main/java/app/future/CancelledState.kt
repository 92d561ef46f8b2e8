package app.future

/** The value a future holds once it was cancelled. */
class CancelledState(val mayInterruptIfRunning: Boolean)
