/*
 * Runs one of two deferred actions, chosen by kind. Kind 0 tears down the heart-rate manager's
 * device state if its selection is still released at the expected revision. Any other kind
 * forwards a profile string and a token to the running recording service. Both paths return the
 * unit value.
 */
package app.ble;

import app.core.UnitValue;
import app.listener.Action;

import com.example.relay_apk.run.RunRecordingService;

public final class ClearStateTask implements Action {

    public final Object target;
    public final long token;
    public final int kind;

    public ClearStateTask(Object target, long token, int kind) {
        this.kind = kind;
        this.target = target;
        this.token = token;
    }

    @Override
    public final Object invoke() {

        switch (kind) {
            case 0:
                HeartRateBleManager heartRateBleManager =
                        (HeartRateBleManager) target;
                long expected = token;
                SequenceFlag sequencedFlag = heartRateBleManager.selectionState;
                // The token guards against stale work: if the selection was moved to another
                // revision, or is no longer released since this task was queued, nothing is reset.
                if (sequencedFlag.released && sequencedFlag.revision == expected) {
                    heartRateBleManager.disconnect(true);
                    heartRateBleManager.bondStateMachine.reset();
                    heartRateBleManager.reconnectAttempts = 0;
                    heartRateBleManager.pendingAddress = null;
                    heartRateBleManager.scanResults.clear();
                    heartRateBleManager.publishStatus(PairingState.IDLE,
                            "心率设备已移除 " + "·" + " 请主动重新搜索选择");
                }
                break;
            default:
                String str = (String) target;
                long newToken = token;
                RunRecordingService runRecordingService =
                        RunRecordingService.instance;
                RunRecordingService service = RunRecordingService.instance;
                // Without a live service instance the profile change is silently dropped.
                if (service != null) {
                    service.onProfileChanged(str, newToken, null);
                }
                break;
        }
        return UnitValue.INSTANCE;
    }
}
