package flow

/** A stream of values, the served Flow. */
typealias DataStream<T> = kotlinx.coroutines.flow.Flow<T>
