package app.coroutine

/**
 * A stored value read and written through suspend calls: the state steps below read it, rewrite it
 * when corrupt, and keep a cached state with the version of the last write.
 */
interface CallRegistry {
    /** The state last read or written. */
    val cache: StateCache

    suspend fun readData(): Any?

    /** Reads the stored value into a state; requireLock reads it under the write lock. */
    suspend fun readState(requireLock: Boolean): RemoteCall

    /** Writes value and gives the new version; updateCache also updates the cached state. */
    suspend fun writeData(value: Any?, updateCache: Boolean): Int

    /** The counter of writes that the versions come from. */
    fun coordinator(): VersionCounter

    suspend fun initialize()

    suspend fun refreshState(requireLock: Boolean): RemoteCall

    interface StateCache {
        fun currentState(): RemoteCall
    }

    interface VersionCounter {
        suspend fun version(): Int
    }
}

/** Thrown when the stored value can't be read back. */
class CorruptedDataException(message: String, cause: Throwable? = null) : java.io.IOException(message, cause)
