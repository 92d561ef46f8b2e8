/*
 * Validates, decodes and splits frames for one device protocol. isValidFrame bounds every field.
 * parseFrame checks a received frame, picks a decoder by dataType and returns a Decoded holding
 * either results or the ParseError of the first failed check. encodeFrame splits an outgoing frame
 * into 20-byte packets.
 */
package app.ble

object K6FrameCodec {
    /**
     * Each header field must fit one byte, cmdType must be 1 to 4, the payload at most 2048 bytes,
     * and a cmdType 4 frame must carry exactly one byte.
     */
    fun isValidFrame(frame: Frame): Boolean = (frame.devType in 0..255) && (frame.seq in 0..255) && (frame.cmdType in 1..4) && (frame.dataType in 0..255) && frame.payload.size <= 2048 && (frame.cmdType != 4 || frame.payload.size == 1)

    /**
     * Reads four bytes as unsigned little-endian; example: 0x10, 0x01, 0x00, 0x00 gives 16 + 256 =
     * 272. offset + 3 must lie within bytes.
     */
    fun readLittleEndianLong(offset: Int, bytes: ByteArray): Long {
        var value = 0L
        for (index in 0..3) { value = value or ((bytes[offset + index].toLong() and 0xFF) shl (index * 8)) }
        return value
    }

    fun parseFrame(data: Frame, nowEpochSeconds: Long, deviceType: DeviceType): Decoded {
        val frame = data; val nowSec = nowEpochSeconds; val profile = deviceType
        if (!isValidFrame(frame) || frame.cmdType !in 1..2) return Decoded(parseError = ParseError.UNSUPPORTED_TYPE)
        val payload = frame.payload
        return when (frame.dataType) {
            7, 17 -> {
                if (nowSec <= 0) return Decoded(parseError = ParseError.INVALID_TIME)
                if (payload.size < 3) return Decoded(parseError = ParseError.RECORD_LENGTH)
                // LUCKRING derives the count from the length, which must be 3 plus a multiple of
                // 5; other devices take it from byte 2, and the length must then match.
                val count = if (profile == DeviceType.LUCKRING) { (payload.size - 3).let { remaining -> if (remaining % 5 != 0) return Decoded(parseError = ParseError.RECORD_LENGTH) else remaining / 5 } } else payload[2].toInt() and 0xFF
                if (payload.size != 3 + count * 5) return Decoded(parseError = ParseError.RECORD_LENGTH)
                // An empty list is accepted for LUCKRING; elsewhere it is valid only when bytes 0
                // and 1 are zero, which flags returnAllZero.
                if (count == 0) return when {
                    profile == DeviceType.LUCKRING -> Decoded()
                    payload[0].toInt() == 0 && payload[1].toInt() == 0 -> Decoded(returnAllZero = true)
                    else -> Decoded(parseError = ParseError.RECORD_COUNT)
                }
                val raw = ArrayList<HeartSample>(count); val minimum = 10L
                // Each 5-byte record is a little-endian time followed by a heart byte. One bad
                // record rejects the frame: heart outside 30 to 240, or a time that is zero, in
                // the future or 10 seconds old. Example: nowSec 1000 accepts 991 and rejects 990.
                repeat(count) { index -> val offset = 3 + index * 5; val sampleTime = readLittleEndianLong(offset, payload); val heart = payload[offset + 4].toInt() and 0xFF; if (heart !in 30..240) return Decoded(parseError = ParseError.HEART_RATE_RANGE); if (sampleTime == 0L || sampleTime > nowSec || nowSec - sampleTime >= minimum) return Decoded(parseError = ParseError.SAMPLE_TIME); raw.add(HeartSample(heart, sampleTime)) }
                Decoded(samples = raw.sortedBy { it.epochSeconds })
            }
            10, 50 -> {
                if (profile != DeviceType.LUCKRING) return Decoded(parseError = ParseError.UNSUPPORTED_TYPE)
                if (nowSec <= 0) return Decoded(parseError = ParseError.INVALID_TIME)
                if (payload.size < 3) return Decoded(parseError = ParseError.RECORD_LENGTH)
                // Records are 24 bytes each, and byte 2 must equal the record count; example:
                // count 2 needs exactly 51 bytes.
                val remaining = payload.size - 3; if (remaining % 24 != 0) return Decoded(parseError = ParseError.RECORD_LENGTH); if (remaining != (payload[2].toInt() and 0xFF) * 24) return Decoded(parseError = ParseError.RECORD_COUNT)
                val count = payload[2].toInt() and 0xFF
                val raw = ArrayList<WorkoutHeartSample>(count); val minimum = 10L
                repeat(count) { index -> val offset = 3 + index * 24; val heart = payload[offset + 3].toInt() and 0xFF; val sampleTime = readLittleEndianLong(offset + 20, payload); if (heart !in 30..240) return Decoded(parseError = ParseError.HEART_RATE_RANGE); if (sampleTime == 0L || sampleTime > nowSec || nowSec - sampleTime >= minimum) return Decoded(parseError = ParseError.SAMPLE_TIME); raw.add(WorkoutHeartSample(payload[offset].toInt() and 0xFF, heart, readLittleEndianLong(offset + 16, payload), sampleTime)) }
                Decoded(workoutSamples = raw.sortedBy { it.epochSeconds })
            }
            3 -> {
                val valid = payload.size == 2 || (profile == DeviceType.LUCKRING && payload.size == 1)
                val level = payload.getOrNull(0)?.toInt()?.and(255)
                // A two-byte payload needs a charging byte of 0 or 1; a one-byte LUCKRING payload
                // leaves isCharging null. A level above 100 is rejected.
                val charging = if (payload.size == 2) (payload[1].toInt() and 255).takeIf { it in 0..1 } ?: return Decoded(parseError = ParseError.BATTERY) else null
                if (!valid || level == null || level > 100) Decoded(parseError = ParseError.BATTERY) else Decoded(batteryLevel = level, isCharging = charging?.let { it == 1 })
            }
            21 -> {
                val state = if (profile == DeviceType.LUCKRING && payload.size == 1) payload[0].toInt() and 255 else null
                // Needs a high nibble of 1 and a low nibble of 0 or 1: 0x11 sets powerSwitch, 0x10
                // sets returnAllZero, anything else is unsupported.
                if (state == null || state ushr 4 != 1 || (state and 15) !in 0..1) Decoded(parseError = ParseError.UNSUPPORTED_TYPE) else Decoded(returnAllZero = (state and 15) != 1, powerSwitch = (state and 15) == 1)
            }
            2 -> {
                val hasSerial = profile == DeviceType.LUCKRING && payload.isNotEmpty() && payload[0].toInt() and 255 == 12
                // LUCKRING needs 6 bytes, or 7 when byte 0 is 12; other devices need exactly 6
                // bytes with byte 0 equal to 6.
                val required = if (profile == DeviceType.LUCKRING) 6 + if (hasSerial) 1 else 0 else if (payload.size == 6 && payload[0].toInt() and 255 == 6) 6 else return Decoded(parseError = ParseError.DEVICE_INFO)
                // At least one of bytes 1 to 5 must lie in 1 to 254.
                if (payload.size < required || (1..5).none { payload[it].toInt() and 255 in 1..254 }) return Decoded(parseError = ParseError.DEVICE_INFO)
                // With the extra byte, byte 6 is the high byte of the first component:
                // [12,3,1,2,0,5,1] gives 3 + 256 = 259, so version 259.1.2.0.5.
                val version = listOf((payload[1].toInt() and 0xFF) + (if (hasSerial) (payload[6].toInt() and 0xFF) shl 8 else 0)) + (2..5).map { payload[it].toInt() and 255 }
                Decoded(deviceInfoReceived = true, deviceVersion = version.joinToString("."))
            }
            else -> Decoded(parseError = ParseError.UNSUPPORTED_TYPE)
        }
    }

    fun encodeFrame(frame: Frame): ArrayList<ByteArray> {
        require(isValidFrame(frame)) { "Invalid or unsupported K6 frame" }
        val payload = frame.payload
        // The first packet holds 10 payload bytes and each later one 19, so (size + 8) / 19 rounds
        // the remainder up: 29 bytes need 1 extra packet, 30 need 2.
        val packetCount = if (payload.size <= 10) 0 else (payload.size + 8) / 19
        return ArrayList<ByteArray>(packetCount + 1).apply {
            add(ByteArray(20).apply {
                // Bytes 1 to 5 hold the frame fields and bytes 8 and 9 the payload length, low
                // byte first; bytes 0, 6 and 7 stay zero.
                this[1] = frame.devType.toByte(); this[2] = packetCount.toByte(); this[3] = frame.seq.toByte(); this[4] = frame.cmdType.toByte(); this[5] = frame.dataType.toByte(); this[8] = payload.size.toByte(); this[9] = (payload.size shr 8).toByte()
                payload.copyInto(this, 10, 0, minOf(10, payload.size))
            })
            // Continuation packets start with their 1-based index, then hold up to 19 payload
            // bytes from offset 10 + index * 19; unused tail bytes stay zero.
            repeat(packetCount) { index ->
                add(ByteArray(20).apply { this[0] = (index + 1).toByte(); val start = 10 + (index + 1 - 1) * 19; payload.copyInto(this, 1, start, minOf(start + 19, payload.size)) })
            }
        }
    }
}
