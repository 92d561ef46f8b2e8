package executors

/** Qualifier of the compute executor in a service container. */
@Retention(AnnotationRetention.RUNTIME)
annotation class ComputeExecutor
