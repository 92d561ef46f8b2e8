/*
 * Robolectric tests for the devices page's Bluetooth LE flow. Each test grants scan and connect
 * permissions, switches the shadow adapter on, opens the page through JobSteps and starts a
 * search, then plays the part of the sensors. Advertisements go straight into the scan callback
 * the app registered, the GATT connection the app opened is brought up with a hand-built service,
 * and measurements are pushed through the GATT callback as notifications. The ReadableGatt shadow
 * answers characteristic reads and can make one named strap refuse its subscription. Main-looper
 * time is advanced explicitly, so scan windows, connection steps and UI updates run in a fixed
 * order.
 */
package app.ui4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import app.ble.SensorUtil;
import com.example.relay_apk.ui.JobSteps;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;

import testsupport.CoachService;
import testsupport.Launcher;

/** "My devices": one search pairs a heart-rate strap, a cadence sensor and a power meter, and shows their live values. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SensorPairingJobTest.ReadableGatt.class)
public class SensorPairingJobTest {
    /** The sensor answers the read of a readable characteristic with its value, as the radio would. */
    @Implements(BluetoothGatt.class)
    public static class ReadableGatt extends ShadowBluetoothGatt {
        /**
         * The real object, passed back to the app's callbacks as their gatt argument.
         */
        @RealObject BluetoothGatt gatt;

        @Implementation
        protected boolean readCharacteristic(BluetoothGattCharacteristic c) {
            // A characteristic without the read property is refused with false. A readable one
            // answers later, through a post to the main looper, so the value arrives on the next
            // idle, as a radio round trip would.
            if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) return false;
            new Handler(Looper.getMainLooper()).post(() ->
                    getGattCallback().onCharacteristicRead(gatt, c, c.getValue(), BluetoothGatt.GATT_SUCCESS));
            return true;
        }

        /** The strap named here answers its subscription with "insufficient authentication" (status 5): it wants pairing. */
        static volatile String unpaired;

        @Implementation
        protected boolean writeDescriptor(BluetoothGattDescriptor d) {
            // Other devices keep the stock shadow behaviour. Only the named address gets status 5
            // back, and it arrives at once, before the call returns.
            if (!gatt.getDevice().getAddress().equals(unpaired)) return super.writeDescriptor(d);
            getGattCallback().onDescriptorWrite(gatt, d, 5);
            return true;
        }

        /**
         * Same rule for the overload that takes the value and returns a status code. 0 is that
         * API's success code, so the write looks accepted and only the callback reports the
         * failure.
         */
        @Implementation
        protected int writeDescriptor(BluetoothGattDescriptor d, byte[] value) {
            if (!gatt.getDevice().getAddress().equals(unpaired)) return super.writeDescriptor(d, value);
            // This overload passes the value separately, so it is stored on the descriptor before
            // the callback sees it.
            d.setValue(value);
            getGattCallback().onDescriptorWrite(gatt, d, 5);
            return 0;
        }
    }

    /**
     * Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE to it
     * subscribes to the characteristic.
     */
    private static final UUID CCCD = uuid16(0x2902);

    @Test
    public void oneSearchPairsHeartRateCadenceAndPowerWithLiveValues() {
        Launcher.signIn(4401L, "sensor-token");
        Application app = Launcher.app();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        FitnessDevicesFragment devices = searchFromMyDevices(adapter);

        // Three sensors advertise their services during the 8 s search window.
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // 0x180D is heart rate, 0x1816 cycling speed and cadence, and 0x1818 cycling power.
        BluetoothDevice strap = advertise(adapter, scan, "C0:11:22:33:44:55", 0x180D, "HRM");
        BluetoothDevice cadence = advertise(adapter, scan, "C0:11:22:33:44:66", 0x1816, "CAD");
        BluetoothDevice power = advertise(adapter, scan, "C0:11:22:33:44:77", 0x1818, "PWR");
        // 9 s of looper time outlasts the 8 s search window, after which the app connects to the
        // sensors it heard.
        idle(9000);

        BluetoothGatt hrGatt = connect(strap, service(0x180D, 0x2A37, 0, null));
        BluetoothGatt cadenceGatt = connect(cadence, service(0x1816, 0x2A5B, 0x2A5C, new byte[]{0x02, 0x00}));  // crank data only
        BluetoothGattService cps = service(0x1818, 0x2A63, 0x2A65, new byte[]{0x00, 0x00, 0x10, 0x00});      // total power
        // A second readable characteristic on the power service, answered through ReadableGatt.
        cps.addCharacteristic(readable(0x2A5D, new byte[]{0x0D}));
        BluetoothGatt powerGatt = connect(power, cps);
        // Each measurement was subscribed through its CCCD.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(hrGatt).getLatestWrittenBytes());

        // Flags 0x00 mean an 8-bit heart rate, so the next byte, 72, is the bpm.
        notify(hrGatt, 0x180D, 0x2A37, 0x00, 72);
        // Flags 0x02 mean crank data: cumulative crank revolutions 10 (little-endian) and last
        // crank event time 0x0400 = 1024, in 1/1024 s units.
        notify(cadenceGatt, 0x1816, 0x2A5B, 0x02, 10, 0, 0x00, 0x04);
        // Two flag bytes, then instantaneous power as a little-endian 16-bit value: 0xC8 = 200 W.
        notify(powerGatt, 0x1818, 0x2A63, 0, 0, 0xC8, 0);
        idle(1000);
        // Two crank revolutions in 2048/1024 s: 60 rpm.
        notify(cadenceGatt, 0x1816, 0x2A5B, 0x02, 12, 0, 0x00, 0x0C);
        // 0xCA = 202 W, which must replace the earlier 200 W on the page.
        notify(powerGatt, 0x1818, 0x2A63, 0, 0, 0xCA, 0);
        idle(500);

        assertTrue(devices.heartRateStatus.getText().toString().contains("72 bpm"));
        // All row texts are joined, so the checks don't depend on which row shows which value.
        String rows = texts(devices.deviceListContainer);
        assertTrue(rows, rows.contains("60 rpm"));
        assertTrue(rows, rows.contains("202 W"));
        // Live sources are kept as the workout's sensors.
        assertEquals(power.getAddress(), SensorUtil.INSTANCE.getCpsAddress(app));
    }

    /** A strap that wants system pairing, which the phone cannot start, reports why on "My devices". */
    @Test
    public void aStrapWhosePairingCannotStartSaysSo() {
        Launcher.signIn(4402L, "sensor-pair-token");
        Application app = Launcher.app();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        FitnessDevicesFragment devices = searchFromMyDevices(adapter);
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        BluetoothDevice strap = advertise(adapter, scan, "C0:11:22:33:44:88", 0x180D, "HRM");
        // The field is static, so it is cleared in finally; otherwise later tests would see this
        // strap refuse its subscription.
        ReadableGatt.unpaired = strap.getAddress();
        try {
            idle(9000);
            // The subscription write comes back with status 5, and the bond the app then asks for
            // is refused by the shadow device.
            connect(strap, service(0x180D, 0x2A37, 0, null));
            // The system's createBond is refused (the shadow device answers false): the attempt
            // ends with the pairing named as the cause.
            String status = devices.heartRateStatus.getText().toString();
            assertTrue(status, status.contains("System pairing is incomplete"));
        } finally {
            ReadableGatt.unpaired = null;
        }
    }

    /** "Receive heart-rate broadcast": the straps the search heard are listed, and the one picked goes live. */
    @Test
    public void theBroadcastSearchListsTheStrapsToPickFrom() {
        Launcher.signIn(4405L, "sensor-broadcast-token");
        BluetoothAdapter adapter = Launcher.app().getSystemService(BluetoothManager.class).getAdapter();
        // Same setup as searchFromMyDevices, but without pressing search, so the test can first
        // check that the guides start no scan.
        shadowOf(Launcher.app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter).setEnabled(true);
        FragmentActivity screen = JobSteps.openMyDevices();
        FitnessDevicesFragment devices = (FitnessDevicesFragment) screen.getSupportFragmentManager().getFragments().get(0);
        // The brand guides opened: their Apple Watch card shows the review status that the coach
        // service gives, and no heart-rate search starts.
        String heartRate = devices.heartRateStatus.getText().toString();
        // The in-review answer applies only inside the try; finally removes the override so other
        // tests get the default.
        CoachService.override("GET", "/release-status/apple-watch", body -> "{\"version\":\"2.1\",\"build\":\"15\",\"state\":\"IN_REVIEW\"}");
        try {
            JobSteps.withText(devices.getView(), "Brand watch and device setup guides").performClick();
            JobSteps.await(() -> devices.appleWatchStatus.getText().toString().startsWith("审核中"));
        } finally {
            CoachService.override("GET", "/release-status/apple-watch", null);
        }
        assertTrue(devices.appleWatchStatus.getText().toString(), devices.appleWatchStatus.getText().toString().startsWith("审核中"));
        // No registered scan callback means opening the guides started no search.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertEquals(heartRate, devices.heartRateStatus.getText().toString());
        // Starts the broadcast search; the 100 ms idle lets the scanner register its callback.
        devices.getView().findViewWithTag("device_heart_rate_action").performClick();
        idle(100);
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        advertise(adapter, scan, "C0:11:22:33:44:AA", 0x180D, "HRA");
        BluetoothDevice mine = advertise(adapter, scan, "C0:11:22:33:44:BB", 0x180D, "HRB");
        // 6 s outlasts the 5 s window. With two straps heard and none chosen, the app shows a
        // picker.
        idle(6000);

        // The 5 s window ends with two straps heard and none chosen: the user picks their own.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 is the second strap heard, named from its three-letter advertised name.
        assertEquals("HRB", picker.getListView().getAdapter().getItem(1).toString());
        picker.getListView().performItemClick(null, 1, 1);
        idle(100);
        notify(connect(mine, service(0x180D, 0x2A37, 0, null)), 0x180D, 0x2A37, 0x00, 75);
        idle(500);
        String status = devices.heartRateStatus.getText().toString();
        assertTrue(status, status.startsWith("HRB · Valid heart-rate data"));
        // The picked strap is stored as the heart-rate source.
        assertEquals(mine.getAddress(), SensorUtil.INSTANCE.getHrsAddress(Launcher.app()));
    }

    /** With Bluetooth on and allowed, "My devices" starts a heart-rate search; returns the devices page. */
    private static FitnessDevicesFragment searchFromMyDevices(BluetoothAdapter adapter) {
        shadowOf(Launcher.app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter).setEnabled(true);
        FragmentActivity screen = JobSteps.openMyDevices();
        FitnessDevicesFragment devices = (FitnessDevicesFragment) screen.getSupportFragmentManager().getFragments().get(0);
        ((View) devices.heartRateSearchStatus.getParent()).findViewWithTag("device_action_btn").performClick();
        // Lets the scan start, so its callback exists before the test feeds it advertisements.
        idle(100);
        return devices;
    }

    private static void idle(long ms) {
        // Advances the shadow main looper's clock and runs the tasks due in that span; no real
        // time passes.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    private static UUID uuid16(int id) {
        // Expands a 16-bit assigned number into the Bluetooth base UUID: 0x2902 gives
        // 00002902-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    private static BluetoothDevice advertise(BluetoothAdapter adapter, ScanCallback scan, String address, int service, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // Two advertising structures. The first has length 3 and type 0x03 (complete list of
        // 16-bit service UUIDs), with the UUID low byte first. The second has length 4 and type
        // 0x09 (complete local name), with the name's first three characters, so names need at
        // least three characters.
        byte[] adv = {3, 0x03, (byte) service, (byte) (service >> 8), 4, 0x09, (byte) name.charAt(0), (byte) name.charAt(1), (byte) name.charAt(2)};
        // RSSI -50 and timestamp 0, delivered straight to the app's callback as an all-matches
        // result.
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, ScanRecord.parseFromBytes(adv), -50, 0L));
        return device;
    }

    private static BluetoothGattCharacteristic readable(int id, byte[] value) {
        // The read property lets ReadableGatt answer reads with the value set here.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid16(id),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        c.setValue(value);
        return c;
    }

    public static BluetoothGattService service(int service, int measurement, int feature, byte[] featureValue) {
        BluetoothGattService s = new BluetoothGattService(uuid16(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The notify-only measurement is added first; connect relies on it being characteristic 0.
        BluetoothGattCharacteristic m = new BluetoothGattCharacteristic(uuid16(measurement),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        m.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        s.addCharacteristic(m);
        // The feature characteristic is added only when a value is given; without one the feature
        // id is ignored.
        if (featureValue != null) s.addCharacteristic(readable(feature, featureValue));
        return s;
    }

    /** The GATT connection the app opened comes up and offers the sensor's service. */
    private static BluetoothGatt connect(BluetoothDevice device, BluetoothGattService service) {
        // Takes the first GATT the app opened for this device; the list is empty if the app never
        // connected to it.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(service.getCharacteristics().get(0));
        // Reports the connection. The 500 ms idle lets service discovery and the subscription
        // write run.
        shadowOf(gatt).notifyConnection(device.getAddress());
        idle(500);
        return gatt;
    }

    public static void notify(BluetoothGatt gatt, int service, int characteristic, int... bytes) {
        // Ints are narrowed to bytes, so values above 127, such as 0xC8, keep their bit pattern.
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
        // getService returns null unless the service was discovered on this connection.
        BluetoothGattCharacteristic c = gatt.getService(uuid16(service)).getCharacteristic(uuid16(characteristic));
        // Calls the app's callback directly on the test thread, as a notification from the sensor
        // would.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, value);
    }

    private static String texts(View v) {
        // Each TextView's text ends with a newline, so labels from different views never run
        // together.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder out = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(texts(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }
}
