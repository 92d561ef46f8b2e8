package app.workout

/** One reading of the step counter: when it was taken and the count then. */
data class StepSample(@JvmField val timestampNs: Long, @JvmField val count: Long)
