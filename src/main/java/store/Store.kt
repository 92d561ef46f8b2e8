package store

import flow.DataStream

/** A store of one value: its stream, and updates that transform the current value. */
interface Store<T> {
    val data: DataStream<T>

    suspend fun update(transform: suspend (T) -> T): T
}
