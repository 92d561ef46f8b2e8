package app.encoders;

import java.io.IOException;

/** Writes one object as fields. */
public interface ObjectEncoder {
    void encode(Object value, FieldWriter writer) throws IOException;
}
