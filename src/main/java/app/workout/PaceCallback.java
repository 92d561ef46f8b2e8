/*
 * Takes speed and incline as a Kotlin two-argument function and stores them on a
 * RunRecordingService after passing them through CoachHelpers.clampFinite25 and clampFinite15.
 * Both variants run the same code. The function returns Unit.INSTANCE because the Kotlin function
 * shape requires a result.
 */
package app.workout;

import com.example.relay_apk.run.RunRecordingService;

public final class PaceCallback implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final int variant;
    public final RunRecordingService service;

    public PaceCallback(RunRecordingService runRecordingService, int variant) {
        this.variant = variant;
        this.service = runRecordingService;
    }

    @Override
    public final Object invoke(Object speed, Object incline) {
        switch (this.variant) {
            case 0: {
                // The casts unbox Double arguments. A null argument throws NullPointerException
                // and a non-Double argument throws ClassCastException to the caller.
                double speedKmh = (Double) speed;
                double inclinePct = (Double) incline;
                RunRecordingService runRecordingService = this.service;
                RunRecordingService companion = RunRecordingService.instance;
                runRecordingService.treadmillSpeedKmh = CoachHelpers.clampFinite25(speedKmh);
                runRecordingService.inclinePct = CoachHelpers.clampFinite15(inclinePct);
                return kotlin.Unit.INSTANCE;
            }
            default: {
                double speedKmh = (Double) speed;
                double inclinePct = (Double) incline;
                RunRecordingService runRecordingService = this.service;
                RunRecordingService companion = RunRecordingService.instance;
                runRecordingService.treadmillSpeedKmh = CoachHelpers.clampFinite25(speedKmh);
                runRecordingService.inclinePct = CoachHelpers.clampFinite15(inclinePct);
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
