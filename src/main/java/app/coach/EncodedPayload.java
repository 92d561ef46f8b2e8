/*
 * Pairs an encoding with raw bytes as a value. The constructor rejects null for either, so equals
 * and hashCode can use both without checks, and the array is kept as given.
 */
package app.coach;

import app.events.Encoding;

import java.util.Arrays;

/** The bytes of a transport event and the encoding they are in. */
public final class EncodedPayload {
    public final Encoding encoding;
    public final byte[] bytes;

    public EncodedPayload(Encoding encoding, byte[] bytes) {
        if (encoding == null) throw new NullPointerException("encoding is null");
        if (bytes == null) throw new NullPointerException("bytes is null");
        this.encoding = encoding;
        this.bytes = bytes;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof EncodedPayload)) return false;
        EncodedPayload that = (EncodedPayload) o;
        return encoding.equals(that.encoding) && Arrays.equals(bytes, that.bytes);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode follows the array content, which matches the Arrays.equals test in
        // equals.
        return (encoding.hashCode() * 1000003) ^ Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return "EncodedPayload{encoding=" + encoding + ", bytes=[...]}";
    }
}
