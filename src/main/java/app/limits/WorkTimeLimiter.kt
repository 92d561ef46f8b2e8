package app.limits

/** Stops work that ran past its time through launcher. */
class WorkTimeLimiter(val launcher: Any)
