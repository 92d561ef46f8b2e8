/*
 * Picks out nearby BLE devices that look like heart-rate sensors during a scan. Each new address
 * whose device name contains a sensor keyword is recorded in seenAddresses, and a UI task is
 * posted to show it in the container.
 */
package app.ui4;

public final class HeartRateScanCallback extends android.bluetooth.le.ScanCallback {
    public final app.ui4.PageFragment fragment;
    public final java.util.HashSet seenAddresses;
    public final android.content.Context context;
    public final android.bluetooth.le.BluetoothLeScanner scanner;
    public final androidx.appcompat.app.i host;
    public final android.widget.LinearLayout container;

    public HeartRateScanCallback(app.ui4.PageFragment fragment, java.util.HashSet seenAddresses, android.content.Context context, android.bluetooth.le.BluetoothLeScanner scanner, androidx.appcompat.app.i host, android.widget.LinearLayout container) {
        this.fragment = fragment;
        this.seenAddresses = seenAddresses;
        this.context = context;
        this.scanner = scanner;
        this.host = host;
        this.container = container;
    }

    @Override
    public final void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
        android.bluetooth.BluetoothDevice device = result.getDevice();
        String address = device.getAddress();
        // seenAddresses is shared across results, so repeated advertisements from one device are
        // dropped here.
        if (seenAddresses.contains(address)) {
            return;
        }
        String name = null;
        try {
            // getName can throw SecurityException without Bluetooth permission; the device is then
            // treated as unnamed and skipped.
            name = device.getName();
        } catch (SecurityException ignored) {
        }
        if (name != null && !name.isEmpty()) {
            // Locale.ROOT keeps the lower-casing independent of the device language, while the
            // Chinese keyword is matched against the raw name.
            String lower = name.toLowerCase(java.util.Locale.ROOT);
            if (lower.contains("hr") || lower.contains("polar")
                    || lower.contains("wahoo") || lower.contains("garmin")
                    || lower.contains("h10") || name.contains("心率")) {
                // The address is recorded before the fragment checks below, so a matching device
                // that fails them is not retried on later results.
                seenAddresses.add(address);
                if (fragment.k() == null || !fragment.s()) {
                    return;
                }
                fragment.N().runOnUiThread(new com.example.relay_apk.ui.UiUpdateTask(this, name, address, context, scanner, host, container));
            }
        }
    }
}
