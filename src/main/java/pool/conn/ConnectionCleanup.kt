package pool.conn

/** The queue a [Task] was scheduled on, or null while it is not scheduled. */
class ConnectionCleanup(val name: String)
