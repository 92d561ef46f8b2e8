/*
 * Base sink contract for taking bytes from a Buffer, flushing, closing and exposing a Timeout.
 * close is redeclared without a checked IOException.
 */
package okio.bytes;

import okio.Buffer;
import okio.Timeout;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

public interface BufferSinkBase extends Closeable, Flushable {
    @Override
    void close();

    @Override
    void flush() throws IOException;

    Timeout timeout();

    void write(Buffer source, long byteCount);
}
