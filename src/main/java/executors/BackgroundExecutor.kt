package executors

/** Qualifier of the background executor in a service container. */
@Retention(AnnotationRetention.RUNTIME)
annotation class BackgroundExecutor
