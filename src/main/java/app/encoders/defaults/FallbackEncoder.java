package app.encoders.defaults;

import com.google.firebase.encoders.EncodingException;
import app.encoders.FieldWriter;
import app.encoders.ObjectEncoder;
import app.protobuf.ProtobufEncoder;
import java.io.IOException;
import java.util.Map;

/**
 * The built-in object encoders, chosen by kind: 1 writes a map entry as its key and value fields;
 * any other kind is the fallback for a type that has no encoder and refuses it.
 */
public final class FallbackEncoder implements ObjectEncoder {
    public final int kind;

    public FallbackEncoder(int kind) {
        this.kind = kind;
    }

    @Override
    public void encode(Object value, FieldWriter writer) throws IOException {
        if (kind == 1) {
            Map.Entry entry = (Map.Entry) value;
            writer.addObject(ProtobufEncoder.KEY_FIELD, entry.getKey());
            writer.addObject(ProtobufEncoder.VALUE_FIELD, entry.getValue());
            return;
        }
        throw new EncodingException("Couldn't find encoder for type " + value.getClass().getCanonicalName());
    }
}
