package app.encoders;

import java.io.IOException;

/** Where an object encoder writes the fields of the object it encodes. */
public interface FieldWriter {
    FieldWriter addLong(FieldDescriptor field, long value) throws IOException;

    FieldWriter addInt(FieldDescriptor field, int value) throws IOException;

    FieldWriter addObject(FieldDescriptor field, Object value) throws IOException;
}
