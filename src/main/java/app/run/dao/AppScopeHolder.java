package app.run.dao;

public abstract class AppScopeHolder {

    /** Process-wide coroutine scope, created once when this class is loaded. */
    public static final kotlinx.coroutines.CoroutineScope APP_SCOPE;

    static {
        kotlinx.coroutines.CompletableJob job = kotlinx.coroutines.SupervisorKt.SupervisorJob(null);
        // Every user of APP_SCOPE shares this one context and its job.
        APP_SCOPE = kotlinx.coroutines.CoroutineScopeKt.CoroutineScope(job.plus(kotlinx.coroutines.Dispatchers.getIO()));
    }

}
