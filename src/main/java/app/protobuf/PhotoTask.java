package app.protobuf;

import java.io.OutputStream;

/** An output stream that keeps only the number of bytes written to it. */
public final class PhotoTask extends OutputStream {
    public long count;

    @Override
    public void write(int b) {
        count++;
    }

    @Override
    public void write(byte[] bytes, int offset, int length) {
        count += length;
    }
}
