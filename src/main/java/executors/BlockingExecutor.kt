package executors

/** Qualifier of the blocking executor in a service container. */
@Retention(AnnotationRetention.RUNTIME)
annotation class BlockingExecutor
