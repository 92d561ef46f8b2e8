package tasks

/** Turns a task outcome into the value the caller continues with. */
interface ResultMapper {
    fun map(result: TaskResult): Any
}
