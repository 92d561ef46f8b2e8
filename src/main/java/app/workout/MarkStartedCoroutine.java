/*
 * A coroutine body that sets the captured RunRecordingService's autoPaused flag to true and
 * finishes without suspending. create copies the captured service into a new instance tied to the
 * given continuation. invoke builds that instance and runs its body once, in the caller's thread,
 * returning Unit.
 */
package app.workout;

import app.relay.support.ExperienceRenderer;
import com.example.relay_apk.run.RunRecordingService;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class MarkStartedCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
        public final RunRecordingService service;

        public MarkStartedCoroutine(RunRecordingService recordingService, Continuation continuation) {
            // The arity 2 passed up matches the Function2 shape of (scope, continuation) that
            // invoke receives.
            super(2, continuation);
            this.service = recordingService;
        }

        @Override
        public final Continuation create(Object obj, Continuation continuation) {
            return new MarkStartedCoroutine(this.service, continuation);
        }

        @Override
        public final Object invoke(Object obj, Object obj2) {
            // Each invocation runs on a fresh instance from create, so state is never shared
            // between runs.
            MarkStartedCoroutine markStartedCoroutine = (MarkStartedCoroutine) create((CoroutineScope) obj, (Continuation) obj2);
            Unit unitValue = Unit.INSTANCE;
            markStartedCoroutine.invokeSuspend(unitValue);
            return unitValue;
        }

        @Override
        public final Object invokeSuspend(Object obj) {
            CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
            // The resumed result is checked first, so the flag is set only when that call returns
            // normally.
            ExperienceRenderer.throwIfFailure(obj);
            this.service.autoPaused = true;
            return Unit.INSTANCE;
        }
    }
