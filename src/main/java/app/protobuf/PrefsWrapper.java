package app.protobuf;

import app.encoders.FieldDescriptor;

/**
 * The writer a value encoder is given: the field being written and whether a default value is
 * skipped, reset by the encoder before each value.
 */
public final class PrefsWrapper {
    public final ProtobufEncoder encoder;
    public boolean skipDefault;
    public FieldDescriptor field;
    public boolean skipDefaultValue;

    public PrefsWrapper(ProtobufEncoder encoder) {
        this.encoder = encoder;
    }
}
