/*
 * Base for named tasks that record their queue and next run time in nanoseconds.
 */
package pool.conn

abstract class Task(

  val name: String,

  val cancelable: Boolean
) {

  var queue: ConnectionCleanup? = null

  var nextExecuteNanos = -1L

  abstract fun runOnce(): Long

  final override fun toString() = name
}
