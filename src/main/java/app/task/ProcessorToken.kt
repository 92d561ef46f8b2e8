package app.task

/** Marks one start of a unit of work; the id names the work. */
class ProcessorToken(val id: Any?)
