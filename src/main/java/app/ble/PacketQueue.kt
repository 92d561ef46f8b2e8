/*
 * Packets are copied into a deque of at most 32 entries and sent to the writer one at a time.
 * stop() is final, because nothing in this class sets running back to true.
 */
package app.ble


/** 串行写出 20 字节数据包；包长不符、队列已满或写入失败时停止并清空队列。 */
class PacketQueue(
    val handler: CharacteristicWriter,
    val onIdle: () -> Any?,
) {
    val queue = ArrayDeque<ByteArray>()
    @JvmField var draining = false
    @JvmField var lastActivity = 0L
    @JvmField var running = true

    fun enqueue(packet: ByteArray, now: Long, atFront: Boolean) = when {
        !running -> Unit
        packet.size != 20 || queue.size >= 32 -> stop()
        else -> {
            // Copying means later changes the caller makes to its array do not alter queued bytes.
            val copy = packet.copyOf()
            if (atFront) queue.addFirst(copy) else queue.addLast(copy)
            drain(now)
        }
    }

    fun stop() {
        if (!running) return
        running = false
        draining = false
        queue.clear()
        onIdle.invoke()
    }

    fun drain(now: Long) {
        // Only stop() clears draining inside this class. After one write, further drain calls
        // return early until draining is reset from outside.
        if (!running || draining || queue.isEmpty()) return
        draining = true
        lastActivity = now
        val accepted = try {
            // A result that is not a Boolean throws ClassCastException, which is treated as a
            // rejected write.
            handler.invoke(queue.removeFirst()) as Boolean
        } catch (e: Exception) {
            false
        }
        if (!accepted) stop()
    }
}
