package locks

/** A lock released by its owner. */
interface OwnerLock {
    fun unlock(owner: Any?)
}

/** A waiter on an OwnerLock, holding the owner it locks for. */
interface LockWaiter {
    val owner: Any?
}
