package okio.bytes;

import okio.Buffer;
import okio.Timeout;

import java.io.Closeable;

/**
 * Source of bytes that are read into a Buffer, with a Timeout of its own.
 */
public interface ByteSource extends Closeable {
    long read(Buffer sink, long byteCount);

    Timeout timeout();
}
