/*
 * Delayed tasks posted by the CSC sensor manager that check link health on a timer. The data tick
 * samples the speed window, feeds the data listener, downgrades status when no packet has arrived
 * or the packet time is old, and reposts itself every second. The timeout tasks either fail the
 * connection or end the scan.
 */
package app.ble;

import android.bluetooth.le.BluetoothLeScanner;
import android.os.SystemClock;

// kind 0: data watchdog tick, 1: connect/subscribe timeout, 2: scan timeout, other: restart scan.
// Each task only acts while its token is still the manager's current one.
public final class WatchdogTask2 implements Runnable {
    public final int kind;
    public final long token;
    public final CscSensorManager owner;

    public WatchdogTask2(CscSensorManager owner, long token, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.token = token;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Double d;
        int i = this.kind;
        CscSensorManager manager = this.owner;
        switch (i) {
            case 0:
                // Ticks stop once the token is replaced or receiving turns false, because the
                // repost below sits inside this branch.
                if (manager.staleGuard.isCurrent(this.token) && manager.receiving) {
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    SampleWindow sampleWindow = manager.speedState;
                    CscLiveSnapshot snapshot = sampleWindow != null ? sampleWindow.snapshot(elapsedRealtime) : null;
                    SampleListener sampleListener = manager.dataListener;
                    if (sampleListener != null) {
                        // A missing speed window still yields an all-null snapshot rather than
                        // null, so listeners always get an object.
                        sampleListener.onSample(snapshot == null ? new CscLiveSnapshot(null, null, null, null, null) : snapshot);
                    }
                    long packetTime = manager.firstPacketTime;
                    // A firstPacketTime of 0 gives SILENT. Otherwise a gap of 5000 ms or more
                    // gives STALE and stops recording: a packet at 10000 ms checked at 15000 ms is
                    // STALE, while one checked at 14999 ms is not.
                    if (packetTime == 0) {
                        this.owner.postStatus(CscConnectionState.SILENT, "CSC 已订阅，但尚未收到有效转数包");
                    } else if (elapsedRealtime - packetTime >= 5000) {
                        manager.setRecording(false);
                        manager.postStatus(CscConnectionState.STALE, "CSC 数据已过期 · 等待传感器恢复");
                    } else {
                        // Inside the 5 s window, recording is switched off only when the snapshot
                        // has neither speed nor cadence; this path never switches it back on.
                        if ((snapshot != null ? snapshot.speedKmh : null) == null) {
                            if (snapshot != null) {
                                d = snapshot.cadenceRpm;
                            } else {
                                d = null;
                            }
                            if (d == null) {
                                manager.setRecording(false);
                            }
                        }
                    }
                    // Reposts the tick with the same token one second later, which forms the 1 s
                    // loop.
                    manager.timeoutHandler.postDelayed(new WatchdogTask2(manager, this.token, 0), 1000L);
                }
                break;
            case 1:
                // Fails only if data never started arriving under this token.
                if (manager.staleGuard.isCurrent(this.token) && !manager.receiving) {
                    manager.handleError("CSC 连接/订阅超时", true);
                }
                break;
            case 2:
                if (manager.staleGuard.isCurrent(this.token)) {
                    ScanCallbackAdapter scanCallbackAdapter = manager.scanCallback;
                    if (scanCallbackAdapter != null) {
                        // Errors from stopScan are swallowed so the callback and scanner fields
                        // below are always cleared.
                        try {
                            BluetoothLeScanner bluetoothLeScanner = manager.scanner;
                            if (bluetoothLeScanner != null) {
                                bluetoothLeScanner.stopScan(scanCallbackAdapter);
                            }
                        } catch (Exception unused) {
                        }
                    }
                    manager.scanCallback = null;
                    manager.scanner = null;
                    // With no chosen address but some candidates found, the user is asked to pick
                    // a device. Otherwise handleError runs, with its flag true only when a
                    // specific address was being searched for.
                    if (manager.address == null && !manager.scanResults.isEmpty()) {
                        manager.postStatus(CscConnectionState.SELECT_DEVICE, "请选择自己的骑行传感器；名称不能证明协议");
                    } else {
                        String address = manager.address;
                        manager.handleError(address == null ? "未发现 CSC 候选；可改用宽扫描" : "未找到已选 CSC 设备；请唤醒传感器后重试", address != null);
                    }
                }
                break;
            default:
                if (manager.staleGuard.isCurrent(this.token)) {
                    manager.startScan();
                }
                break;
        }
    }
}
