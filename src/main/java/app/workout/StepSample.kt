package app.workout

/** One reading of the step counter: when it was taken and the count then. */
data class StepSample(val timestampNs: Long, val count: Long)
