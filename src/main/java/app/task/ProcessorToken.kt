package app.task

/** Marks one start of a unit of work (WorkManager's served StartStopToken; its id names the work). */
typealias ProcessorToken = androidx.work.impl.StartStopToken
