package app.concurrent

/** A result that arrives later, to be handed on to whoever waits for it. */
interface ListenableResult<T> : com.google.common.util.concurrent.ListenableFuture<T>
