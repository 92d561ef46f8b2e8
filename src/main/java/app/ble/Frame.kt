/*
 * Holds a frame payload with its device, sequence, command and data types.
 */
package app.ble

data class Frame(
    val payload: ByteArray,
    val devType: Int,
    val seq: Int,
    val cmdType: Int,
    val dataType: Int,
)
