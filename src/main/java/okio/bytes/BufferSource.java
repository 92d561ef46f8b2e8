/*
 * Buffered byte source that is also a ReadableByteChannel. It adds peeking, buffering requests,
 * string reads, selection against a ByteStringList and searching for a ByteString.
 */
package okio.bytes;

import okio.Buffer;
import okio.ByteString;
import okio.PeekSource;

import java.io.InputStream;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;

public interface BufferSource extends ByteSource, ReadableByteChannel {
    Buffer bufferPeek();

    PeekSource peek();

    String readString(Charset charset);

    InputStream inputStream();

    String readUtf8();

    int select(ByteStringList options);

    Buffer getBuffer();

    boolean request(long byteCount);

    long indexOfBytes(ByteString bytes);

    long indexOfByteString(ByteString bytes);
}
