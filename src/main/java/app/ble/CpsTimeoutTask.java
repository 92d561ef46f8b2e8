/*
 * Runs the delayed polling and timeout steps for CyclingPowerConnector, reading and writing its
 * shared fields directly. Each task is posted with the connection token that was current when it
 * was scheduled; once the connector moves to a newer token, isCurrent rejects the task. The
 * liveness poll re-posts itself every second, so its chain ends as soon as the token changes or
 * listening turns off.
 */
package app.ble;

import android.bluetooth.le.BluetoothLeScanner;
import android.os.SystemClock;

/**
 * Delayed CyclingPowerConnector actions chosen by kind: 0 liveness poll, 1 scan timeout, 2 connect timeout,
 * any other restart scan. Each first checks the token, so tasks from an old connection do nothing.
 */
public final class CpsTimeoutTask implements Runnable {
    public final int kind;
    public final CyclingPowerConnector service;
    public final long token;

    public CpsTimeoutTask(CyclingPowerConnector service, long token, int kind) {
        this.kind = kind;
        this.service = service;
        this.token = token;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // Periodic check while the CPS subscription is active.
                if (service.connectionToken.isCurrent(token) && service.listening) {
                    // One clock reading serves both the snapshot and the staleness check, so the
                    // two agree.
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    CpsListener listener = service.dataListener;
                    if (listener != null) {
                        var session = service.session;
                        // Without a session the listener still gets an all-null snapshot on each
                        // tick.
                        listener.onMeasurement(session != null
                                ? session.snapshot(elapsedRealtime)
                                : new CpsLiveSnapshot(null, null, null));
                    }
                    long lastDataTime = service.lastDataTime;
                    // Zero means no valid packet has arrived yet; e.g. last data at 10,000 ms and
                    // now 15,000 ms gives 5,000, which reaches the limit and marks the feed stale.
                    if (lastDataTime == 0L) {
                        service.emitState(ConnectionState.SILENT, "CPS 已订阅，但尚未收到有效功率包");
                    } else if (elapsedRealtime - lastDataTime >= 5000L) {
                        service.setRecordingActive(false);
                        service.emitState(ConnectionState.STALE, "CPS 功率已过期 · 等待设备恢复");
                    }
                    service.timeoutHandler.postDelayed(new CpsTimeoutTask(service, token, 0), 1000L);
                }
                break;
            case 1:
                // Scan timeout.
                if (service.connectionToken.isCurrent(token)) {
                    ScanCallbackAdapter callback = service.scanCallback;
                    if (callback != null) {
                        try {
                            BluetoothLeScanner scanner = service.scanner;
                            if (scanner != null) {
                                // Any exception from stopScan is swallowed so the fields below are
                                // still cleared.
                                scanner.stopScan(callback);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    service.scanCallback = null;
                    service.scanner = null;

                    // If candidates were found but none was chosen, the user is asked to pick one;
                    // otherwise the error flag is true only when a chosen address was not found.
                    if (service.address == null && !service.discoveredDevices.isEmpty()) {
                        service.emitState(ConnectionState.SELECT_DEVICE, "请选择自己的功率计；名称不能证明 CPS 能力");
                    } else {
                        String address = service.address;
                        service.reportError(address == null
                                        ? "未发现 CPS 候选；可改用宽扫描"
                                        : "未找到已选 CPS 功率计；请唤醒设备后重试",
                                address != null);
                    }
                }
                break;
            case 2:
                // Fires only if the subscription never became active.
                if (service.connectionToken.isCurrent(token) && !service.listening) {
                    service.reportError("CPS 连接/订阅超时", true);
                }
                break;
            default:
                if (service.connectionToken.isCurrent(token)) {
                    service.startScan();
                }
                break;
        }
    }
}
