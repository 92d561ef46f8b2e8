/*
 * Adapts events from a heart-rate BLE manager into calls on the run recording service, with the
 * integer kind selecting how invoke reads its argument. Even kinds 0 to 8 take the argument as a
 * beats-per-minute Integer and pass it, with the session, to onHeartRateReading. Every other kind
 * takes it as a connected Boolean. On a disconnect it marks the service disconnected, but only
 * when the session is the one the service currently tracks. Both constructors store the same three
 * fields and differ only in parameter order.
 */
package app.workout;

import app.ble.HeartRateBleManager;
import app.core.UnitValue;
import app.listener.ConnectionAction;
import com.example.relay_apk.run.RunRecordingService;

public final class RecordingCallback implements ConnectionAction {
    public final HeartRateBleManager session;
    public final RunRecordingService service;
    /**
     * Chooses the branch in invoke; it is fixed at construction, so one instance handles only one
     * kind of event.
     */
    public final int kind;

    public RecordingCallback(HeartRateBleManager session, RunRecordingService service, int kind) {
        this.kind = kind;
        this.session = session;
        this.service = service;
    }

    /**
     * Same fields as the other constructor with service first; either order gives an identical
     * object.
     */
    public RecordingCallback(RunRecordingService service, HeartRateBleManager session, int kind) {
        this.kind = kind;
        this.service = service;
        this.session = session;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (kind) {
            case 0:
                int bpm = (Integer) obj;
                RunRecordingService companion = RunRecordingService.instance;
                service.onHeartRateReading(bpm, session);
                break;
            case 1:
                if (!(Boolean) obj) {
                    // Reference comparison: a disconnect from a manager the service no longer
                    // holds in activeSession2 is ignored, so a stale session cannot mark the
                    // current one disconnected.
                    if (service.activeSession2 == session) {
                        service.markBleDisconnected(false);
                    }
                } else {
                    RunRecordingService companion2 = RunRecordingService.instance;
                }
                break;
            case 2:
                int bpm2 = (Integer) obj;
                RunRecordingService companion3 = RunRecordingService.instance;
                service.onHeartRateReading(bpm2, session);
                break;
            case 3:
                if (!(Boolean) obj) {
                    if (service.activeSession2 == session) {
                        service.markBleDisconnected(false);
                    }
                } else {
                    RunRecordingService companion4 = RunRecordingService.instance;
                }
                break;
            case 4:
                int bpm3 = (Integer) obj;
                RunRecordingService companion5 = RunRecordingService.instance;
                service.onHeartRateReading(bpm3, session);
                break;
            case 5:
                if (!(Boolean) obj) {
                    if (service.activeSession2 == session) {
                        service.markBleDisconnected(false);
                    }
                } else {
                    RunRecordingService companion6 = RunRecordingService.instance;
                }
                break;
            case 6:
                int bpm4 = (Integer) obj;
                RunRecordingService companion7 = RunRecordingService.instance;
                service.onHeartRateReading(bpm4, session);
                break;
            case 7:
                if (!(Boolean) obj) {
                    if (service.activeSession2 == session) {
                        service.markBleDisconnected(false);
                    }
                } else {
                    RunRecordingService companion8 = RunRecordingService.instance;
                }
                break;
            case 8:
                int bpm5 = (Integer) obj;
                RunRecordingService companion9 = RunRecordingService.instance;
                service.onHeartRateReading(bpm5, session);
                break;
            // Kind 9 and any value outside 0 to 8, negative ones included, are handled as a
            // connection-state event.
            default:
                if (!(Boolean) obj) {
                    if (service.activeSession2 == session) {
                        service.markBleDisconnected(false);
                    }
                } else {
                    RunRecordingService companion10 = RunRecordingService.instance;
                }
                break;
        }
        return UnitValue.INSTANCE;
    }
}
