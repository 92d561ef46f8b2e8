/*
 * A coroutine body that starts durable GPS recording on a RunRecordingService. It throws if
 * autoPaused2 is set or any GPS fix has already been counted. Otherwise it sets recordingActive,
 * runs the static refreshRecordingState and then startWorkoutIfReady, and finally clears
 * autoPaused. create and invoke work as in MarkStartedCoroutine: a fresh instance per call, run
 * once to Unit without suspending.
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

public final class StartGpsJournalCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
        public final RunRecordingService service;

        public StartGpsJournalCoroutine(RunRecordingService recordingService, Continuation continuation) {
            super(2, continuation);
            this.service = recordingService;
        }

        @Override
        public final Continuation create(Object obj, Continuation continuation) {
            return new StartGpsJournalCoroutine(this.service, continuation);
        }

        @Override
        public final Object invoke(Object obj, Object obj2) {
            StartGpsJournalCoroutine startGpsJournalCoroutine = (StartGpsJournalCoroutine) create((CoroutineScope) obj, (Continuation) obj2);
            Unit unitValue = Unit.INSTANCE;
            startGpsJournalCoroutine.invokeSuspend(unitValue);
            return unitValue;
        }

        @Override
        public final Object invokeSuspend(Object obj) {
            CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
            ExperienceRenderer.throwIfFailure(obj);
            // Fixes counted before this point would sit outside the start journal, so any nonzero
            // fixCount rejects the start.
            if (this.service.autoPaused2 || this.service.fixCount != 0) {
                throw new IllegalStateException("Pre-start GPS points are not durable");
            }
            // recordingActive is set before the journal refresh. If the refresh then fails, the
            // flag stays true, the workout is not started and autoPaused is left as it was.
            this.service.recordingActive = true;
            // A false result aborts with an exception, so startWorkoutIfReady runs only after a
            // successful refresh.
            if (!RunRecordingService.refreshRecordingState(this.service, true, 2)) {
                throw new IllegalStateException("Durable GPS start journal update failed");
            }
            this.service.startWorkoutIfReady();
            // autoPaused is cleared only at the end, after both checks have passed.
            this.service.autoPaused = false;
            return Unit.INSTANCE;
        }
    }
