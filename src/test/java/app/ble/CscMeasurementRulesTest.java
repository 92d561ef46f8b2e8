package app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** CSC Measurement (0x2A5B): the flag and length rules, and rates across 16-bit counter wraps. */
@RunWith(RobolectricTestRunner.class)
public class CscMeasurementRulesTest {

    /** Flags, then wheel revolutions (u32) and event time (u16), then crank revolutions and time (u16 each). */
    private static byte[] packet(int flags, long wheel, int wheelTime, int crank, int crankTime) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(flags);
        if ((flags & 1) != 0) {
            for (int i = 0; i < 4; i++) out.write((int) (wheel >> (8 * i)) & 0xFF);
            out.write(wheelTime & 0xFF);
            out.write((wheelTime >> 8) & 0xFF);
        }
        if ((flags & 2) != 0) {
            out.write(crank & 0xFF);
            out.write((crank >> 8) & 0xFF);
            out.write(crankTime & 0xFF);
            out.write((crankTime >> 8) & 0xFF);
        }
        return out.toByteArray();
    }

    @Test
    public void flagsAndLengthDecideWhatIsRead() {
        CscMeasurement both = SensorUtil.INSTANCE.parseMeasurement(packet(3, 4_000_000_000L, 1024, 77, 2048)).getMeasurement();
        assertNotNull(both);
        // The wheel count is unsigned 32-bit.
        assertEquals(Long.valueOf(4_000_000_000L), both.getWheelRevolutions());
        assertEquals(Integer.valueOf(77), both.getCrankRevolutions());

        // Without wheel data the crank fields start right after the flags.
        CscMeasurement crankOnly = SensorUtil.INSTANCE.parseMeasurement(packet(2, 0, 0, 300, 512)).getMeasurement();
        assertNotNull(crankOnly);
        assertNull(crankOnly.getWheelRevolutions());
        assertEquals(Integer.valueOf(300), crankOnly.getCrankRevolutions());
        assertEquals(Integer.valueOf(512), crankOnly.getCrankEventTime());

        assertEquals(ParseStatus.RESERVED_FLAGS, SensorUtil.INSTANCE.parseMeasurement(packet(7, 1, 1, 1, 1)).getErrorReason());
        assertEquals(ParseStatus.NO_REVOLUTION_DATA, SensorUtil.INSTANCE.parseMeasurement(new byte[]{0}).getErrorReason());
        byte[] longer = java.util.Arrays.copyOf(packet(2, 0, 0, 1, 1), 6);
        assertEquals(ParseStatus.TRAILING_BYTES, SensorUtil.INSTANCE.parseMeasurement(longer).getErrorReason());
        byte[] shorter = java.util.Arrays.copyOf(packet(3, 1, 1, 1, 1), 9);
        assertEquals(ParseStatus.TRUNCATED, SensorUtil.INSTANCE.parseMeasurement(shorter).getErrorReason());
    }

    @Test
    public void ratesCountOnAcrossCounterAndTimeWraps() {
        CscSensorManager manager = new CscSensorManager(ApplicationProvider.getApplicationContext());
        SampleWindow window = new SampleWindow(2100);
        window.feature = new CscFeature(3);
        manager.speedState = window;
        manager.receiving = true;

        manager.handlePacket(packet(3, 100, 65000, 65535, 64000));
        // The first packet only sets the baseline.
        assertNull(window.speedKmh);
        assertNull(window.cadenceRpm);

        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        manager.handlePacket(packet(3, 102, 500, 2, 512));
        // Wheel time 65000 -> 500 is 1036 ticks: 2 turns of 2.1 m in 1036/1024 s is 14.94 km/h.
        assertEquals(2.1 * 2 * 1024 * 3.6 / 1036, window.speedKmh, 1e-9);
        // Crank 65535 -> 2 is 3 turns in 2048 ticks (2 s): 90 rpm.
        assertEquals(90.0, window.cadenceRpm, 1e-9);
    }

    @Test
    public void aSensorThatSendsDataAgainGetsItsReconnectsBack() {
        CscSensorManager manager = new CscSensorManager(ApplicationProvider.getApplicationContext());
        SampleWindow window = new SampleWindow(2100);
        window.feature = new CscFeature(3);
        manager.speedState = window;
        manager.receiving = true;
        // Both reconnects were used on earlier drops; the sensor is back and sends its first packet.
        manager.retryCount = 2;
        manager.handlePacket(packet(3, 100, 1000, 10, 1000));
        assertEquals(0, manager.retryCount);
    }

    @Test
    public void dataTheFeatureDoesNotDeclareIsRejected() {
        CscSensorManager manager = new CscSensorManager(ApplicationProvider.getApplicationContext());
        SampleWindow window = new SampleWindow(2100);
        // A speed-only sensor (feature bit 0) that sends crank data.
        window.feature = new CscFeature(1);
        manager.speedState = window;
        manager.receiving = true;
        manager.handlePacket(packet(2, 0, 0, 10, 1024));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        manager.handlePacket(packet(2, 0, 0, 12, 2048));
        assertNull(window.cadenceRpm);
        assertNull(window.lastSampleAt);
        assertEquals(0L, manager.firstPacketTime);
    }
}
