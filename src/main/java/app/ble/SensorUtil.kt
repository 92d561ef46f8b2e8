/*
 * Gathers helpers shared by the BLE code. Saved sensor choices are read from three
 * SharedPreferences files, with names defaulting to an empty string and addresses to null.
 * Measurement bytes are checked and decoded into a CscParseResult, carrying either a
 * CscMeasurement or a ParseStatus reason. attemptKey yields the string PairingQueue uses to
 * deduplicate and track attempts.
 */
package app.ble

import android.content.Context

object SensorUtil {
    fun findByAddress(address: String, list: List<BleGattCandidate>): BleGattCandidate? {
        // Falls back to the sole element of a one-item list even if its uuid differs; with several
        // items and no match it returns null.
        return list.firstOrNull { it.uuid == address } ?: if (list.size == 1) list[0] else null
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    fun getHrsName(context: Context): String = context.getSharedPreferences("smart_sport_hrs", 0).getString("name", "") ?: ""

    fun flushPending() {
        // Keys are copied under the lock so the loop below runs without holding it.
        val instances = synchronized(HeartRateBleManager.liveInstances) { HeartRateBleManager.liveInstances.keys.toList() }
        instances.forEach { device ->
            val token = device.selectionState.revision
            device.selectionState.released = true
            device.runOnMainThread(ClearStateTask(device, token, 0))
        }
    }

    fun getHrsAddress(context: Context): String? = context.getSharedPreferences("smart_sport_hrs", 0).getString("address", null)
    /**
     * Protocol defaults to ble when unset.
     */
    fun getHrsProtocol(context: Context): String = context.getSharedPreferences("smart_sport_hrs", 0).getString("protocol", "ble") ?: "ble"

    fun getCpsAddress(context: Context): String? = context.getSharedPreferences("sport_master_cps", 0).getString("address", null)
    /**
     * CSC, wheel and cadence values share the sport_master_csc file under separate keys.
     */
    fun getCscAddress(context: Context): String? = context.getSharedPreferences("sport_master_csc", 0).getString("address", null)
    fun getWheelAddress(context: Context): String? = context.getSharedPreferences("sport_master_csc", 0).getString("wheel_address", null)

    fun getCpsName(context: Context): String = context.getSharedPreferences("sport_master_cps", 0).getString("name", "") ?: ""
    fun getCscName(context: Context): String = context.getSharedPreferences("sport_master_csc", 0).getString("name", "") ?: ""
    fun getWheelName(context: Context): String = context.getSharedPreferences("sport_master_csc", 0).getString("wheel_name", "") ?: ""
    fun getCadenceName(context: Context): String = context.getSharedPreferences("sport_master_csc", 0).getString("cadence_name", "") ?: ""
    fun getCadenceAddress(context: Context): String? = context.getSharedPreferences("sport_master_csc", 0).getString("cadence_address", null)

    /**
     * Trail running maps like running; for example, cycling indoors gives 3, and an unknown sport
     * gives null.
     */
    fun sportTypeCode(sport: String, indoor: Boolean): Int? = when (sport) {
        "trail_running", "running" -> if (indoor) 4 else 5
        "cycling" -> if (indoor) 3 else 2
        else -> null
    }

    fun parseMeasurement(bytes: ByteArray?): CscParseResult {
        // Null and empty input both give EMPTY with rawLength 0.
        if (bytes == null || bytes.isEmpty()) {
            return CscParseResult(
                measurement = null,
                flags = null,
                rawLength = bytes?.size ?: 0,
                errorReason = ParseStatus.EMPTY
            )
        }
        
        val flags = bytes[0].toInt() and 0xFF
        // Bits 2-7 are reserved.
        if ((flags and 0xFC) != 0) {
            return CscParseResult(
                measurement = null,
                flags = flags,
                rawLength = bytes.size,
                errorReason = ParseStatus.RESERVED_FLAGS
            )
        }
        
        val hasWheel = flags and 0x01 != 0
        val hasCrank = flags and 0x02 != 0
        
        // Neither wheel nor crank data present.
        if (!hasWheel && !hasCrank) {
            return CscParseResult(
                measurement = null,
                flags = flags,
                rawLength = bytes.size,
                errorReason = ParseStatus.NO_REVOLUTION_DATA
            )
        }
        
        // The exact size follows from the flags: wheel and crank give 1+6+4 = 11 bytes, wheel only
        // gives 7, and crank only gives 5.
        val expectedLength = 1 + (if (hasWheel) 6 else 0) + (if (hasCrank) 4 else 0)
        // Shorter input is TRUNCATED and longer input is TRAILING_BYTES; the exact match also
        // keeps every read below in bounds.
        if (bytes.size != expectedLength) {
            return CscParseResult(
                measurement = null,
                flags = flags,
                rawLength = bytes.size,
                errorReason = if (bytes.size < expectedLength) ParseStatus.TRUNCATED else ParseStatus.TRAILING_BYTES
            )
        }
        
        var offset = 1
        var wheelRevolutions: Long? = null
        if (hasWheel) {
            // A little-endian uint32 is built in a Long so values from 2^31 stay positive: bytes
            // 01 00 00 80 give 2147483649.
            wheelRevolutions = (bytes[offset].toLong() and 0xFF) or
                    ((bytes[offset + 1].toLong() and 0xFF) shl 8) or
                    ((bytes[offset + 2].toLong() and 0xFF) shl 16) or
                    ((bytes[offset + 3].toLong() and 0xFF) shl 24)
            offset += 4
        }
        
        // apply returns the read value while moving offset past it.
        val wheelEventTime = if (wheelRevolutions != null) readUint16(bytes, offset).apply { offset += 2 } else null
        val crankRevolutions = if (hasCrank) readUint16(bytes, offset).apply { offset += 2 } else null
        val crankEventTime = if (crankRevolutions != null) readUint16(bytes, offset).apply { offset += 2 } else null
        
        return CscParseResult(
            measurement = CscMeasurement(
                flags = flags,
                wheelRevolutions = wheelRevolutions,
                wheelEventTime = wheelEventTime,
                crankRevolutions = crankRevolutions,
                crankEventTime = crankEventTime
            ),
            flags = flags,
            rawLength = bytes.size,
            errorReason = null
        )
    }

    val LENGTHS = intArrayOf(
        1, 0, 2, 0, 6, 4, 4, 4, 3, 2, 2, 2, 0,
    )

    /**
     * There is no bounds check, so the caller must leave offset + 1 inside the array. Bytes 0x34
     * 0x12 give 0x1234.
     */
    fun readUint16(bytes: ByteArray, offset: Int): Int {
        val lo = bytes[offset].toInt() and 0xFF
        val hi = (bytes[offset + 1].toInt() and 0xFF) shl 8
        return hi or lo
    }

    // Reads a little-endian uint16 at state[0] and advances it; null when fewer
    // than two bytes remain.
    fun readOptionalUint16(view: ByteArray, state: IntArray): Int? {
        // state is a one-element cursor shared between calls; on null it is left unchanged.
        return if (state[0] + 2 <= view.size) {
            val lo = view[state[0]].toInt() and 0xFF
            val hi = (view[state[0] + 1].toInt() and 0xFF) shl 8
            state[0] += 2
            hi or lo
        } else {
            null
        }
    }

    fun attemptKey(attempt: ConnectAttempt): String {
        // Attempts with the same candidate id and profile name share a key.
        return "${attempt.candidate.id}|${attempt.profile.name}"
    }
}
