package executors

/** Qualifier of the ui executor in a service container. */
@Retention(AnnotationRetention.RUNTIME)
annotation class UiExecutor
