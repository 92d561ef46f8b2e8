/*
 * Tests the ring frame codec. encodeFrame splits a Frame into 20-byte pages, the first carrying a
 * header. parseFrame turns heart-rate and battery frames into a Decoded result with samples or a
 * ParseError, checked against a fixed NOW and a DeviceType.
 */
package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The smart ring's K6 frames: paging on encode, record rules on decode. */
@RunWith(RobolectricTestRunner.class)
public class K6FrameCodecTest {
    private static final long NOW = 1_700_000_000L;

    /**
     * Builds a payload with 3 leading bytes, byte 2 holding the record count, then 5 bytes per
     * record: a 4-byte little-endian time and 1 bpm byte. Two records give 3 + 2 × 5 = 13 bytes.
     */
    private static byte[] heartRecords(int countByte, long[] times, int[] bpm) {
        byte[] payload = new byte[3 + times.length * 5];
        payload[2] = (byte) countByte;
        for (int i = 0; i < times.length; i++) {
            int off = 3 + i * 5;
            for (int b = 0; b < 4; b++) payload[off + b] = (byte) (times[i] >> (8 * b));
            payload[off + 4] = (byte) bpm[i];
        }
        return payload;
    }

    @Test
    public void encodeSplitsPayloadIntoTwentyBytePages() {
        byte[] payload = new byte[30];
        for (int i = 0; i < payload.length; i++) payload[i] = (byte) (i + 1);
        // The 30 payload bytes are valued 1 to 30. The head page carries bytes 1 to 10 at indexes
        // 10 to 19. Each later page starts with its page index, so page 1 carries 11 to 29 and
        // page 2 carries only 30, giving 10 + 19 + 1 = 30.
        ArrayList<byte[]> pages = K6FrameCodec.INSTANCE.encodeFrame(new Frame(payload, 3, 9, 1, 7));
        assertEquals(3, pages.size());
        byte[] head = pages.get(0);
        // header: page 0, devType, follow-up page count, seq, cmd, data type, length little-endian
        assertEquals(0, head[0]);
        assertEquals(3, head[1]);
        assertEquals(2, head[2]);
        assertEquals(9, head[3]);
        assertEquals(1, head[4]);
        assertEquals(7, head[5]);
        // The payload length 30 is stored little-endian in bytes 8 and 9.
        assertEquals(30, head[8]);
        assertEquals(0, head[9]);
        assertEquals(1, head[10]);
        assertEquals(10, head[19]);
        assertEquals(1, pages.get(1)[0]);
        assertEquals(11, pages.get(1)[1]);
        assertEquals(2, pages.get(2)[0]);
        assertEquals(30, pages.get(2)[1]);
    }

    @Test
    public void heartRecordsAreSortedAndCheckedAgainstTheClock() {
        // The times are given newest first, and the decoded samples come back sorted oldest first.
        long[] times = {NOW - 2, NOW - 5};
        Decoded ok = K6FrameCodec.INSTANCE.parseFrame(
                new Frame(heartRecords(2, times, new int[]{120, 118}), 1, 1, 2, 7), NOW, DeviceType.LEGACY_PUBLIC);
        assertNull(ok.getParseError());
        assertEquals(2, ok.getSamples().size());
        assertEquals(new HeartSample(118, NOW - 5), ok.getSamples().get(0));
        assertEquals(new HeartSample(120, NOW - 2), ok.getSamples().get(1));

        // The ring derives the count from the length and ignores byte 2.
        Decoded ring = K6FrameCodec.INSTANCE.parseFrame(
                new Frame(heartRecords(0, times, new int[]{120, 118}), 1, 1, 2, 17), NOW, DeviceType.LUCKRING);
        assertEquals(2, ring.getSamples().size());

        assertEquals(ParseError.HEART_RATE_RANGE, K6FrameCodec.INSTANCE.parseFrame(
                new Frame(heartRecords(1, new long[]{NOW - 1}, new int[]{250}), 1, 1, 2, 7), NOW, DeviceType.LEGACY_PUBLIC).getParseError());
        // An age of 10 is refused, while the ages 2 and 5 above are accepted.
        assertEquals(ParseError.SAMPLE_TIME, K6FrameCodec.INSTANCE.parseFrame(
                new Frame(heartRecords(1, new long[]{NOW - 10}, new int[]{90}), 1, 1, 2, 7), NOW, DeviceType.LEGACY_PUBLIC).getParseError());
        // The count byte claims 3 records (18 bytes) but only 13 bytes are present.
        assertEquals(ParseError.RECORD_LENGTH, K6FrameCodec.INSTANCE.parseFrame(
                new Frame(heartRecords(3, times, new int[]{120, 118}), 1, 1, 2, 7), NOW, DeviceType.LEGACY_PUBLIC).getParseError());
    }

    @Test
    public void batteryFrameNeedsLevelUpToHundredAndChargingFlag() {
        // Byte 0 is the level and byte 1 the charging flag. A level of 101 is refused with
        // BATTERY.
        Decoded battery = K6FrameCodec.INSTANCE.parseFrame(new Frame(new byte[]{80, 1}, 1, 1, 1, 3), NOW, DeviceType.LEGACY_PUBLIC);
        assertEquals(Integer.valueOf(80), battery.getBatteryLevel());
        assertEquals(Boolean.TRUE, battery.isCharging());
        assertEquals(ParseError.BATTERY, K6FrameCodec.INSTANCE.parseFrame(
                new Frame(new byte[]{(byte) 101, 0}, 1, 1, 1, 3), NOW, DeviceType.LEGACY_PUBLIC).getParseError());
    }
}
