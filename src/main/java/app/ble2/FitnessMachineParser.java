/*
 * Decodes Fitness Machine bike and rower data notifications and expands 16-bit Bluetooth ids into
 * full UUIDs. Each parser reads the 16-bit flags, rejects reserved bits 13 to 15, reads every
 * field whose bit is set in the record's fixed order (skipping those it does not keep so later
 * offsets stay aligned), and refuses any unread tail. Bit 0 is inverted: when clear the first
 * field is present, when set another fragment follows. The returned field mask moves that first
 * field to bit 13 so FragmentedRecordDecoder can spot fields repeated across fragments.
 */
package app.ble2;

import app.journey.TextJoiner;

import app.binary.ByteReader;

import java.util.UUID;

/**
 * Parses fitness machine bike and rower data records.
 * <p>
 * Each parsing method reads the flag-selected fields from the byte array and returns a
 * {@link RunGrowthCallback} holding the {@link MetricsSample}, whether more data follows,
 * and the mask of fields present.
 */
public abstract class FitnessMachineParser {
    public static final UUID serviceUuidA;
    public static final UUID serviceUuidB;
    public static final UUID serviceUuidC;
    public static final UUID serviceUuidD;
    public static final UUID serviceUuidE;
    public static final UUID serviceUuidF;
    public static final UUID serviceUuidG;
    public static final UUID serviceUuidH;
    public static final UUID serviceUuidI;
    public static final UUID serviceUuidJ;
    public static final UUID serviceUuidK;
    static {
        // Each short id goes through uuidFor; 0x1826 is the Fitness Machine service and 0x2902 the
        // Client Characteristic Configuration descriptor.
        serviceUuidA = FitnessMachineParser.uuidFor(0x1826);
        serviceUuidB = FitnessMachineParser.uuidFor(0x2ACC);
        serviceUuidC = FitnessMachineParser.uuidFor(0x2AD2);
        serviceUuidD = FitnessMachineParser.uuidFor(0x2AD1);
        serviceUuidE = FitnessMachineParser.uuidFor(0x2AD6);
        serviceUuidF = FitnessMachineParser.uuidFor(0x2AD8);
        serviceUuidG = FitnessMachineParser.uuidFor(0x2AD9);
        serviceUuidH = FitnessMachineParser.uuidFor(0x2ADA);
        serviceUuidI = FitnessMachineParser.uuidFor(0x2902);
        serviceUuidJ = FitnessMachineParser.uuidFor(0x180A);
        serviceUuidK = FitnessMachineParser.uuidFor(0x2A26);
    }

    public FitnessMachineParser() {
        super();
    }

    public static RunGrowthCallback parseBikeData(byte[] payload, long timestampMs) {
        ByteReader reader = new ByteReader(payload);
        int flags = reader.readShort();
        // 57344 is 0xE000, bits 13 to 15, so any of them set rejects the record.
        if ((flags & 57344) != 0) {
           throw new IllegalArgumentException(TextJoiner.joinNumber(flags, "RFU bike flags: "));
        } else {
            // Bit 0 set means More Data: the speed field is absent and this record is a fragment.
            int noMoreMoreData = flags & 1;
            // Speed has 0.01 resolution: raw 2550 gives 25.5.
            Double speed = noMoreMoreData == 0 ? Double.valueOf(reader.readShort() * 0.01) : null;
            if ((flags & 2) != 0) {
                // The average speed is read and dropped only to keep the following fields aligned.
                reader.readShort();
            }
            // Cadence has 0.5 resolution: raw 180 gives 90.0.
            Double cadence = (flags & 4) != 0 ? Double.valueOf(reader.readShort() * 0.5) : null;
            if ((flags & 8) != 0) {
                reader.readShort();
            }
            // Total distance is a 24-bit value built from three bytes, lowest first: bytes 16, 39,
            // 0 give 16 + 39 * 256 = 10000.
            Double distance = (flags & 16) != 0 ? Double.valueOf(reader.readByte() | (reader.readByte() << 8) | (reader.readByte() << 16)) : null;
            // The short casts read resistance and power as signed 16-bit: raw 65535 gives
            // resistance -0.1 and power -1.
            Double resistance = (flags & 32) != 0 ? Double.valueOf(((short) reader.readShort()) * 0.1) : null;
            Double power = (flags & 64) != 0 ? Double.valueOf((short) reader.readShort()) : null;
            if ((flags & 128) != 0) {
                reader.readShort();
            }
            if ((flags & 256) != 0) {
                // The energy block of two 16-bit values and one byte is skipped as a whole.
                reader.readShort();
                reader.readShort();
                reader.readByte();
            }
            Integer heartRate = null;
            if ((flags & 512) != 0) {
                int raw = reader.readByte();
                // Heart rate 0 and 255 are treated as absent.
                if (raw != 0 && raw != 255) {
                    heartRate = raw;
                }
            }
            if ((flags & 1024) != 0) {
                reader.readByte();
            }
            Integer elapsedTime = (flags & 2048) != 0 ? Integer.valueOf(reader.readShort()) : null;
            if ((flags & 4096) != 0) {
                reader.readShort();
            }
            // reader.length is compared as the count of bytes consumed; any byte left unread
            // rejects the record.
            if (reader.length != payload.length) {
                throw new IllegalArgumentException("unexpected bike trailing bytes");
            }
            // 8190 keeps bits 1 to 12 and 8192 (bit 13) stands for the speed field: flags 68
            // (cadence and power, bit 0 clear) give 8192 | 68 = 8260.
            int fields = (noMoreMoreData == 0 ? 8192 : 0) | (flags & 8190);
            // Slots as the status readers take them: cadence, power, heart rate, resistance and elapsed
            // time each in their own place.
            MetricsSample sample = new MetricsSample(speed, cadence, power, distance, null, null, heartRate, timestampMs, flags, resistance, null, null, elapsedTime, ProtocolInfo.STANDARD);
            // moreData true tells the decoder to hold this sample and merge it with the next
            // fragment.
            boolean moreData = noMoreMoreData != 0;
            return new RunGrowthCallback(sample, moreData, fields);
        }
    }
    public static RunGrowthCallback parseRowerData(byte[] payload, long timestampMs, int profile) {
        // Profile 0 is refused; profile 2 enables the trailing-byte allowance below.
        if (profile == 0) {
            throw new IllegalArgumentException("rower profile is required");
        }
        ByteReader reader = new ByteReader(payload);
        int flags = reader.readShort();
        if ((flags & 57344) != 0) {
           throw new IllegalArgumentException(TextJoiner.joinNumber(flags, "RFU rower flags: "));
        } else {
            int noMoreMoreData = flags & 1;
            Double strokeRate;
            Integer strokeCount;
            if (noMoreMoreData == 0) {
                // With bit 0 clear, a one-byte stroke rate at 0.5 resolution and a 16-bit stroke
                // count come first: raw 44 gives 22.0 strokes.
                strokeRate = reader.readByte() * 0.5;
                strokeCount = reader.readShort();
            } else {
                strokeRate = null;
                strokeCount = null;
            }
            Double averageStrokeRate = (flags & 2) != 0 ? Double.valueOf(reader.readByte() * 0.5) : null;
            Double distance = (flags & 4) != 0 ? Double.valueOf(reader.readByte() | (reader.readByte() << 8) | (reader.readByte() << 16)) : null;
            Double pace = null;
            if ((flags & 8) != 0) {
                int rawPace = reader.readShort();
                // A pace of 0 is treated as absent, which also keeps the speed division below from
                // dividing by zero.
                if (rawPace > 0) {
                    pace = (double) rawPace;
                }
            }
            Double averagePace = (flags & 16) != 0 ? Double.valueOf(reader.readShort()) : null;
            // As for the bike, the short casts make power and average power signed.
            Double power = (flags & 32) != 0 ? Double.valueOf((short) reader.readShort()) : null;
            Double averagePower = (flags & 64) != 0 ? Double.valueOf((short) reader.readShort()) : null;
            Integer resistanceLevel = (flags & 128) != 0 ? Integer.valueOf(reader.readByte()) : null;
            Integer totalEnergy = null;
            Integer energyPerHour = null;
            Integer energyPerMinute = null;
            if ((flags & 256) != 0) {
                int total = reader.readShort();
                int perHour = reader.readShort();
                int perMinute = reader.readByte();
                // 65535 and 255 mark unavailable energy values and become null.
                totalEnergy = total == 65535 ? null : Integer.valueOf(total);
                energyPerHour = perHour == 65535 ? null : Integer.valueOf(perHour);
                energyPerMinute = perMinute == 255 ? null : Integer.valueOf(perMinute);
            }
            Integer heartRate = null;
            if ((flags & 512) != 0) {
                int raw = reader.readByte();
                if (raw != 0 && raw != 255) {
                    heartRate = raw;
                }
            }
            // Metabolic equivalent has 0.1 resolution: raw 45 gives 4.5.
            Double metabolicEquivalent = (flags & 1024) != 0 ? Double.valueOf(reader.readByte() * 0.1) : null;
            Integer elapsedTime = (flags & 2048) != 0 ? Integer.valueOf(reader.readShort()) : null;
            Integer remainingTime = (flags & 4096) != 0 ? Integer.valueOf(reader.readShort()) : null;
            int consumed = reader.length;
            boolean compat = false;
            if (consumed != payload.length) {
                // Profile 2 accepts one trailing zero byte after a one-byte resistance level of 1 to 16.
                compat = profile == 2 && flags == 173 && payload.length == 11 && consumed == 10 && payload[10] == 0
                        && resistanceLevel != null && resistanceLevel.intValue() >= 1 && resistanceLevel.intValue() <= 16;
                // Flags 173 set bits 0, 2, 3, 5 and 7 (more data, distance, pace, power,
                // resistance level), which take 2 + 3 + 2 + 2 + 1 = 10 bytes, so an 11th zero byte
                // is the only tail accepted.
                if (!compat) {
                    throw new IllegalArgumentException("unexpected rower trailing bytes");
                }
            }
            // The rower-only values fill the generic slots in order: average stroke rate, average
            // pace, average power, total energy, energy per hour, energy per minute, metabolic
            // equivalent and remaining time. The id and note record whether the compat path was
            // taken.
            ProtocolInfo protocol = new ProtocolInfo(averageStrokeRate, averagePace, averagePower, totalEnergy, energyPerHour, energyPerMinute, metabolicEquivalent, remainingTime,
                    compat ? "ks_wmx_ultra_u16_resistance_20260823" : "ftms_standard",
                    compat ? "KS_WMX_U16_RESISTANCE_COMPAT" : "");
            int fields = (noMoreMoreData == 0 ? 8192 : 0) | (flags & 8190);
            // Speed is derived from pace in seconds per 500 m: 1800 / 120 gives 15.0, that is 500
            // m in two minutes as km/h.
            Double speed = pace == null ? null : Double.valueOf(1800.0 / pace.doubleValue());
            MetricsSample sample = new MetricsSample(speed, strokeRate, power, distance, null, null, heartRate, timestampMs, flags,
                    resistanceLevel == null ? null : Double.valueOf(resistanceLevel.intValue()), strokeCount, pace, elapsedTime, protocol);
            boolean moreData = noMoreMoreData != 0;
            return new RunGrowthCallback(sample, moreData, fields);
        }
    }
    public static UUID uuidFor(int shortId) {
        // Writes the id as four lowercase hex digits into the Bluetooth base UUID: 0x1826 becomes
        // 00001826-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortId));
    }

}
