package okio.bytes;

import okio.ByteString;

public abstract class Base64Tables {
    public static final byte[] BASE64_ALPHABET;

    static {
        // Makes sure ByteString is initialized before the tables are built.
        ByteString empty = ByteString.EMPTY;
        // The 64 standard symbols in order, so a 6-bit value in 0..63 indexes its output byte
        // directly.
        BASE64_ALPHABET = ByteString.encodeUtf8("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/").toByteArray();
        ByteString.encodeUtf8("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_");
    }
}
