/*
 * Reports a scan failure to its owner as a Kotlin Function0 that returns Unit, acting only if the
 * owner's token still matches the scan that failed.
 */
package app.ble;

public final class ScanErrorTask implements kotlin.jvm.functions.Function0<Object> {
    public final int kind;
    public final Object target;
    public final long scanToken;
    public final int errorCode;

    public ScanErrorTask(Object target, long scanToken, int errorCode, int kind) {
        this.kind = kind;
        this.target = target;
        this.scanToken = scanToken;
        this.errorCode = errorCode;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0:
                HeartRateBleManager connector = (HeartRateBleManager) target;
                // Each owner checks freshness in its own way: sessionClock, connectionToken and
                // staleGuard through isCurrent, and BleScanManager by plain equality with
                // scanGeneration.
                if (connector.sessionClock.isCurrent(scanToken)) {
                    connector.failAndRetry("扫描失败（" + errorCode + "），请稍后重试", false, false);
                }
                break;
            case 1:
                CyclingPowerConnector service = (CyclingPowerConnector) target;
                if (service.connectionToken.isCurrent(scanToken)) {
                    service.reportError("扫描失败（" + errorCode + "）", false);
                }
                break;
            case 2:
                CscSensorManager cscService = (CscSensorManager) target;
                if (cscService.staleGuard.isCurrent(scanToken)) {
                    cscService.handleError("扫描失败（" + errorCode + "）", false);
                }
                break;
            // This default branch serves kind 3, which ScanCallbackAdapter posts for
            // BleScanManager.
            default:
                BleScanManager scanManager = (BleScanManager) target;
                // Failures from an earlier scan generation are ignored; a current one stops the
                // scan before the status text is shown.
                if (scanManager.scanGeneration == scanToken) {
                    scanManager.stopScan();
                    scanManager.listener.showStatus("扫描失败（" + errorCode + "）· 检查蓝牙、权限后重试");
                }
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
