package app.encoders;

import java.io.IOException;

/** Writes one object as a single value of the field the writer is set to. */
public interface ValueEncoder {
    void encode(Object value, Object writer) throws IOException;
}
