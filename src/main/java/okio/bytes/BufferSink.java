/*
 * Buffered sink that also works as a WritableByteChannel. Each write method is declared to return
 * a BufferSink, which allows chained calls.
 */
package okio.bytes;

import okio.ByteString;

import java.nio.channels.WritableByteChannel;

public interface BufferSink extends BufferSinkBase, WritableByteChannel {
    BufferSink write(int offset, byte[] source, int byteCount);

    BufferSink write(byte[] source);

    BufferSink writeByte(int value);

    BufferSink writeByteString(ByteString byteString);

    BufferSink writeDecimalLong(long value);

    BufferSink writeUtf8(String string);

    BufferSink writeUtf8(int beginIndex, int endIndex, String string);
}
