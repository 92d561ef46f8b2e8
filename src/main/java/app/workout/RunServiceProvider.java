/*
 * Action whose invoke result is chosen by the kind given at construction, always for the same
 * recording service. Kinds 0, 1, 3, 4 and 5 build a new VoiceCoach, WatchCache, RunMetrics,
 * SessionManager or MetronomePlayer on each call. Kind 2 tears down the current session and
 * returns Unit. Any other kind builds a RowerController whose reset callback is a kind-2 provider,
 * so resetting the rower runs that same teardown.
 */
package app.workout;

import app.jaldaren.session.SessionManager;
import app.listener.Action;
import app.plan.WatchCache;
import app.status.RecordingStatusFunction;

import com.example.relay_apk.run.RunRecordingService;

public final class RunServiceProvider implements Action {
    public final int kind;
    public final RunRecordingService service;

    public RunServiceProvider(RunRecordingService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                RunRecordingService service = RunRecordingService.instance;
                RunRecordingService service1 = this.service;
                return new VoiceCoach(service1);
            }
            case 1: {
                RunRecordingService companion = RunRecordingService.instance;
                RunRecordingService service2 = this.service;
                return new WatchCache(service2);
            }
            case 2: {
                RunRecordingService service2 = this.service;
                // Location updates stop and the session resets before the sensor state is touched.
                service2.stopLocationUpdates();
                service2.resetSession();
                Object lock = service2.stateLock;
                // connectedDevice is read and sensorState written under the service's state lock;
                // only the two FTMS machine types are marked disconnected, and other devices keep
                // their state.
                synchronized (lock) {
                    if (java.util.Arrays.asList("trainer_ftms", "rower_ftms").contains(service2.connectedDevice)) {
                        service2.sensorState = "disconnected";
                    }
                }
                return kotlin.Unit.INSTANCE;
            }
            case 3: {
                RunRecordingService companion = RunRecordingService.instance;
                return new RunMetrics(this.service);
            }
            case 4: {
                RunRecordingService companion = RunRecordingService.instance;
                RunRecordingService service = this.service;
                // The schedule store and the status function both wrap the same service, so the
                // session manager works against one service instance.
                OwnerScheduleStore ownerScheduleStore = new OwnerScheduleStore((Object) service);
                RecordingStatusFunction function = new RecordingStatusFunction(2, service);
                return new SessionManager(service, ownerScheduleStore, function);
            }
            case 5: {
                RunRecordingService companion = RunRecordingService.instance;
                RunRecordingService service = this.service;
                return new MetronomePlayer(service);
            }
            default: {
                RunRecordingService companion = RunRecordingService.instance;
                RunRecordingService service = this.service;
                // A machine session is only opened for the signed-in owner while Bluetooth connect
                // is granted (callers pass the owner key).
                kotlin.jvm.functions.Function1<String, Boolean> startCb = owner ->
                        app.achievements.AppSupport.isCurrentUser(new app.session.SessionManager(service), owner)
                                && service.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
                                == android.content.pm.PackageManager.PERMISSION_GRANTED;
                // The reset callback reuses this class with kind 2, so a rower reset shares the
                // teardown in that branch.
                RunServiceProvider resetCb = new RunServiceProvider(service, 2);
                return new RowerController(service, startCb, null, resetCb);
            }
        }
    }
}
