package app.ble;

import static org.junit.Assert.assertEquals;

import androidx.test.core.app.ApplicationProvider;

import kotlin.Unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Heart Rate Measurement (0x2A37): the flags byte decides the value width and the optional fields. */
@RunWith(RobolectricTestRunner.class)
public class HeartRateMeasurementRulesTest {
    private HeartRateBleManager manager;
    private long sequence;
    private final List<Integer> heard = new ArrayList<>();
    private final List<PairingState> states = new ArrayList<>();

    @Before
    public void receiving() {
        manager = new HeartRateBleManager(ApplicationProvider.getApplicationContext());
        // The stored selection revision (0 by default) is the one in use, and a connection is open.
        manager.selectionState.revision = 0L;
        sequence = manager.sessionClock.advance();
        manager.setAcceptingSamples$relay_apk(true);
        manager.setOnHeartRate(bpm -> { heard.add(bpm); return Unit.INSTANCE; });
        manager.setStatusListener((state, message) -> { states.add(state); return Unit.INSTANCE; });
    }

    private void notify(int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
        manager.onHeartRateMeasurement$relay_apk(sequence, value);
    }

    @Test
    public void valueWidthAndOptionalFieldsFollowTheFlags() {
        notify(0x00, 72);                       // 8-bit value
        notify(0x01, 0x90, 0x00);               // 16-bit value 144
        notify(0x08, 75, 0x10, 0x00);           // energy expended follows the value
        notify(0x10, 76, 0x00, 0x04);           // one RR interval (1024/1024 s)
        notify(0x06, 77);                       // contact supported and detected
        assertEquals(Arrays.asList(72, 144, 75, 76, 77), heard);
    }

    @Test
    public void malformedPacketsAreDroppedWhole() {
        notify(0x20, 72);                       // reserved flag bit
        notify(0x00, 72, 0x00);                 // trailing byte
        notify(0x10, 72, 0x00);                 // half an RR interval
        notify(0x01, 0x90);                     // 16-bit value cut short
        notify(0x00, 250);                      // outside 30..240 bpm
        assertEquals(0, heard.size());
    }

    @Test
    public void noSkinContactStopsLiveHeartRate() {
        notify(0x00, 70);
        assertEquals(PairingState.LIVE, states.get(states.size() - 1));
        // Contact supported (bit 2) but not detected (bit 1 clear).
        notify(0x04, 80);
        assertEquals(Arrays.asList(70), heard);
        assertEquals(PairingState.STALE, states.get(states.size() - 1));
    }
}
