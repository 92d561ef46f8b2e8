package app.ble2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/**
 * FTMS Indoor Bike Data and Rower Data records: the flags say which fields follow, records flagged
 * "more data" are merged with the next one, and each value lands in the slot the status readers use
 * (speed, cadence in averageSpeed, power in cadence, heart rate, resistance, elapsed time in
 * cadenceExtra; for rowers stroke count in strokeRate and pace in power).
 */
public class FitnessMachineRecordTest {

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    @Test
    public void bikeFieldsFollowTheFlags() {
        // Flags 0x0A44: cadence, power, heart rate, elapsed time; bit 0 clear, so speed comes first.
        MetricsSample sample = new FragmentedRecordDecoder(1, 1).decode(
                bytes(0x44, 0x0A, 0xF6, 0x09, 0xB4, 0x00, 0xC8, 0x00, 0x8C, 0x3C, 0x00), 1000L);
        assertEquals(25.5, sample.speed, 1e-9);          // 2550 x 0.01 km/h
        assertEquals(90.0, sample.averageSpeed, 1e-9);   // cadence 180 x 0.5 rpm
        assertEquals(200.0, sample.cadence, 1e-9);       // power 200 W
        assertEquals(Integer.valueOf(140), sample.heartRate);
        assertEquals(Integer.valueOf(60), sample.cadenceExtra);  // 60 s elapsed
        assertNull(sample.resistance);
        // Reserved flag bits 13-15 refuse the record.
        assertThrows(IllegalArgumentException.class, () -> FitnessMachineParser.parseBikeData(bytes(0x00, 0x20, 0x00, 0x00), 0L));
        // Bytes beyond the flagged fields refuse it too.
        assertThrows(IllegalArgumentException.class, () -> FitnessMachineParser.parseBikeData(bytes(0x00, 0x00, 0x00, 0x00, 0x00), 0L));
    }

    @Test
    public void moreDataRecordsAreMergedOnlyWhileFresh() {
        FragmentedRecordDecoder decoder = new FragmentedRecordDecoder(1, 1);
        byte[] cadencePart = bytes(0x05, 0x00, 0xB4, 0x00);           // more data, cadence 90 rpm
        byte[] speedAndPower = bytes(0x40, 0x00, 0xF6, 0x09, 0xC8, 0x00); // speed 25.5, power 200 W
        assertNull(decoder.decode(cadencePart, 1000L));
        MetricsSample merged = decoder.decode(speedAndPower, 1400L);
        assertEquals(25.5, merged.speed, 1e-9);
        assertEquals(90.0, merged.averageSpeed, 1e-9);
        assertEquals(200.0, merged.cadence, 1e-9);

        // The same field twice in one record group is an error.
        assertNull(decoder.decode(cadencePart, 2000L));
        assertThrows(IllegalArgumentException.class, () -> decoder.decode(cadencePart, 2100L));

        // A part older than 1.5 s is dropped instead of merged.
        assertNull(decoder.decode(cadencePart, 3000L));
        MetricsSample late = decoder.decode(speedAndPower, 4600L);
        assertNull(late.averageSpeed);
        assertEquals(200.0, late.cadence, 1e-9);
    }

    @Test
    public void rowerRecordAndTheOneByteResistanceCompatibility() {
        // Flags 0x00AC: stroke rate and count (bit 0 clear), distance, pace, power, resistance level.
        MetricsSample sample = new FragmentedRecordDecoder(2, 1).decode(
                bytes(0xAC, 0x00, 0x38, 0x64, 0x00, 0xE8, 0x03, 0x00, 0x78, 0x00, 0x96, 0x00, 0x05), 0L);
        assertEquals(Integer.valueOf(100), sample.strokeRate);  // stroke count
        assertEquals(1000.0, sample.totalDistance, 1e-9);
        assertEquals(120.0, sample.power, 1e-9);          // pace 120 s / 500 m
        assertEquals(15.0, sample.speed, 1e-9);           // 1800 / 120 km/h
        assertEquals(150.0, sample.cadence, 1e-9);        // power 150 W
        assertEquals(5.0, sample.resistance, 1e-9);

        // One zero byte after a 0x00AD record is accepted only by the compatibility profile 2.
        byte[] record = bytes(0xAD, 0x00, 0xE8, 0x03, 0x00, 0x78, 0x00, 0x96, 0x00, 0x05, 0x00);
        assertThrows(IllegalArgumentException.class, () -> FitnessMachineParser.parseRowerData(record, 0L, 1));
        MetricsSample compat = (MetricsSample) FitnessMachineParser.parseRowerData(record, 0L, 2).target;
        assertEquals(5.0, compat.resistance, 1e-9);
        assertEquals("ks_wmx_ultra_u16_resistance_20260823", compat.protocol.protocolId);
    }

    @Test
    public void commandCanBeSentAfterASampleWasRequested() {
        ControlSession session = new ControlSession();
        session.generation = 1L;
        assertNotNull(session.requestSample(1L, 50, false, 1000L));
        session.sendCommand(1L, 2000L, bytes(0x00));  // opcode 0 needs no control grant
        assertNotNull(session.requestSample(1L, 60, false, 3000L));
    }
}
