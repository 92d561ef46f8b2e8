/*
 * Coroutine body taking two arguments: create binds a new copy to the same service and
 * continuation, and invoke builds one and runs it at once with Unit. invokeSuspend finishes
 * without suspending.
 */
package app.workout;

import android.app.Service;

import com.example.relay_apk.run.RunRecordingService;

import app.relay.support.ExperienceRenderer;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/**
 * Marks the recorder as stopped, removes its foreground status and stops the service.
 */
public final class StopRecordingJob extends SuspendLambda implements Function2<Object, Object, Object> {

    public final RunRecordingService service;

    public StopRecordingJob(RunRecordingService service,
                            Continuation completion) {
        super(2, completion);
        this.service = service;
    }

    @Override
    public final Continuation create(Object value,
                                     Continuation completion) {
        return new StopRecordingJob(service, completion);
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        return ((StopRecordingJob) create((CoroutineScope) p1,
                (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows when the resumed result carries a failure, so the service is left untouched.
        ExperienceRenderer.throwIfFailure(result);
        // Set before the service stops, so runState already reads stopped by then.
        service.runState = "stopped";
        // STOP_FOREGROUND_REMOVE also removes the foreground notification.
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
        service.stopSelf();
        return Unit.INSTANCE;
    }
}
