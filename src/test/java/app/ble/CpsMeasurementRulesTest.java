package app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import androidx.test.core.app.ApplicationProvider;

import app.power.CpsSessionDraft;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Cycling Power Measurement (0x2A63): flags checked against the Feature bits, field lengths, power scope. */
@RunWith(RobolectricTestRunner.class)
public class CpsMeasurementRulesTest {
    private final List<CpsLiveSnapshot> heard = new ArrayList<>();

    private CyclingPowerConnector connector(long featureBits) {
        CyclingPowerConnector connector = new CyclingPowerConnector(ApplicationProvider.getApplicationContext());
        CpsSessionDraft session = new CpsSessionDraft(5000L);
        session.setDraftFeature(new CpsFeature(featureBits));
        connector.session = session;
        connector.listening = true;
        connector.dataListener = heard::add;
        return connector;
    }

    private void send(CyclingPowerConnector connector, int... bytes) {
        byte[] packet = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) packet[i] = (byte) bytes[i];
        // Packets 200 ms apart, so none counts as a repeated notification.
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        connector.handleMeasurement(packet);
    }

    @Test
    public void powerIsSignedLittleEndianWithTheScopeTheFeatureNames() {
        // Feature bits 20-21 = 1: the sensor reports total power.
        CyclingPowerConnector connector = connector(0x100000L);
        send(connector, 0x00, 0x00, 0xF4, 0x01);
        assertEquals(1, heard.size());
        assertEquals(Integer.valueOf(500), heard.get(0).watts);
        assertEquals(PowerScope.TOTAL, heard.get(0).scope);

        // Feature bits 20-21 = 2: one side only.
        CyclingPowerConnector oneSide = connector(0x200000L);
        send(oneSide, 0x00, 0x00, 0xFF, 0xFF);
        assertEquals(Integer.valueOf(-1), heard.get(1).watts);
        assertEquals(PowerScope.PARTIAL_DISTRIBUTED, heard.get(1).scope);
    }

    @Test
    public void flagsNeedTheirFeatureBitAndWholeFields() {
        // Crank revolution data (flag bit 5) without Feature bit 3 is refused.
        CyclingPowerConnector noCrank = connector(0x100000L);
        send(noCrank, 0x20, 0x00, 0x64, 0x00, 0x01, 0x00, 0x00, 0x04);
        assertEquals(0, heard.size());
        assertNull(noCrank.session.getStagedMeasurement());

        CyclingPowerConnector crank = connector(0x100008L);
        // The crank field (4 bytes) cut in the middle is truncated and refused.
        send(crank, 0x20, 0x00, 0x64, 0x00, 0x01, 0x00);
        assertEquals(0, heard.size());
        // Whole, it is read; ending exactly before it still gives the power.
        send(crank, 0x20, 0x00, 0x64, 0x00, 0x01, 0x00, 0x00, 0x04);
        send(crank, 0x20, 0x00, 0x65, 0x00);
        assertEquals(2, heard.size());
        assertEquals(Integer.valueOf(100), heard.get(0).watts);
        assertEquals(Integer.valueOf(101), heard.get(1).watts);
    }
}
