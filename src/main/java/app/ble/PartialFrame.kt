/*
 * Tracks a frame whose pages arrive separately: its header fields, page count, body buffer, start
 * time, bytes filled so far and the next page expected. equals and hashCode are written by hand
 * because the body is an array.
 */
package app.ble

import java.util.Arrays

class PartialFrame(
    val devType: Int,
    val seq: Int,
    val cmdType: Int,
    val dataType: Int,
    val pages: Int,
    val body: ByteArray,
    val startedAtMs: Long,
    var filled: Int,
) {
    /**
     * Not a constructor parameter, so every new instance starts expecting page 1.
     */
    var nextPage: Int = 1

    // The body array is compared by reference, as a data class would.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PartialFrame) return false
        if (devType != other.devType) return false
        if (seq != other.seq) return false
        if (cmdType != other.cmdType) return false
        if (dataType != other.dataType) return false
        if (pages != other.pages) return false
        if (body !== other.body) return false
        if (startedAtMs != other.startedAtMs) return false
        if (nextPage != other.nextPage) return false
        return filled == other.filled
    }

    override fun hashCode(): Int {
        var result = devType.hashCode()
        result = result * 31 + seq.hashCode()
        result = result * 31 + cmdType.hashCode()
        result = result * 31 + dataType.hashCode()
        result = result * 31 + pages.hashCode()
        // Hashing the body by content still agrees with equals, because arrays equal by reference
        // always have equal contents.
        result = result * 31 + Arrays.hashCode(body)
        result = result * 31 + startedAtMs.hashCode()
        result = result * 31 + nextPage.hashCode()
        result = result * 31 + filled.hashCode()
        return result
    }

    /**
     * The whole body array is printed, so the text grows with the buffer size.
     */
    override fun toString(): String =
        "Partial(devType=$devType, seq=$seq, cmdType=$cmdType, dataType=$dataType, pages=$pages, " +
            "body=${Arrays.toString(body)}, startedAtMs=$startedAtMs, nextPage=$nextPage, filled=$filled)"
}
