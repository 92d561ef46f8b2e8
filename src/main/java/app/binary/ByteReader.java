package app.binary;

/** Reads unsigned little-endian fields from the front of a byte array; length counts the bytes read. */
public final class ByteReader {
    public final byte[] bytes;
    public int length;

    public ByteReader(byte[] bytes) {
        if (bytes == null) throw new IllegalArgumentException("null bytes");
        this.bytes = bytes;
    }

    public int readByte() {
        if (length >= bytes.length) throw new IllegalArgumentException("truncated at " + length);
        return bytes[length++] & 0xff;
    }

    /** Low byte first: 0x34 then 0x12 give 0x1234. */
    public int readShort() {
        int low = readByte();
        return low | readByte() << 8;
    }
}
