package app.ble

/** Why 20-byte ring notifications could not be assembled into a frame. */
enum class FrameError { PACKET_LENGTH, EXPIRED, HEADER, CRC_UNSUPPORTED, PAYLOAD_LIMIT, PAGE_COUNT, NO_HEAD, PAGE_ORDER, INVALID_TIME }
