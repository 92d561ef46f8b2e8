package app.auth;

/**
 * Only the constructor assigns the sink; this handler never replaces it.
 */
public final class FailureRetryHandler implements ActivityClickListener {
    public final speedSmoothing.Completion sink;

    public FailureRetryHandler(speedSmoothing.Completion sink){
        this.sink = sink;
    }

    // Resolves the sink with the task id once the task is ready or has status 3 or 5.
    @Override
    public final boolean onUpdate(isCountdownActive.PhotoTask task){
        if (task.status != 3 && !task.isReady() && task.status != 5){
            // Returning false leaves the sink unresolved, so a later update can still complete it.
            return false;
        }
        this.sink.complete(task.id);
        return true;
    }

    @Override
    public final boolean onException(Exception error){
        // Errors never resolve the sink.
        return false;
    }
}
