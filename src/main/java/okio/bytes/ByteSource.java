package okio.bytes;

import java.io.Closeable;

/**
 * Source of bytes that are read into a Buffer2, with a Timeout of its own.
 */
public interface ByteSource extends Closeable {
    long read(Buffer2 sink, long byteCount);

    Timeout timeout();
}
