/*
 * Serializes objects into protobuf wire format and acts as the FieldWriter that object encoders
 * call back for each field. Each field's number comes from an EntryStore stored under
 * ContextHolder in the field's annotations, and the tag written is number << 3 | wire type.
 * encodeObject picks the wire encoding from the value's runtime type. It tries the built-in kinds
 * first, then registered ObjectEncoders, then ValueEncoders, then enums, and finally
 * fallbackEncoder. Nested messages are encoded twice: once into a counting stream to learn the
 * length prefix, and once for real. The out field is swapped to the counting stream during the
 * first pass and restored afterwards.
 */
package app.protobuf;

import com.google.firebase.encoders.EncodingException;
import app.encoders.FieldDescriptor;
import app.encoders.FieldWriter;
import app.encoders.ObjectEncoder;
import app.encoders.ValueEncoder;
import app.encoders.defaults.FallbackEncoder;
import app.relay.Utils;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class ProtobufEncoder implements FieldWriter {
    public static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * Field numbers 1 and 2 follow the protobuf layout for a map entry's key and value.
     */
    public static final FieldDescriptor KEY_FIELD =
            new FieldDescriptor("key", Utils.unmodifiableCopy(Utils.mapOf(ContextHolder.class, new EntryStore(1))));
    public static final FieldDescriptor VALUE_FIELD =
            new FieldDescriptor("value", Utils.unmodifiableCopy(Utils.mapOf(ContextHolder.class, new EntryStore(2))));
    public static final FallbackEncoder ZERO_WRITER = new FallbackEncoder(1);

    public OutputStream out;
    public final HashMap objectEncoders, valueEncoders;
    public final FallbackEncoder fallbackEncoder;
    public final PrefsWrapper nestedWriter = new PrefsWrapper(this);

    public ProtobufEncoder(ByteArrayOutputStream out, HashMap objectEncoders, HashMap valueEncoders,
                         FallbackEncoder fallbackEncoder) {
        this.out = out;
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
    }

    /**
     * Returns the bare field number, not the shifted tag, and throws EncodingException when the
     * field carries no config.
     */
    public static int tagOf(FieldDescriptor field) {
        ContextHolder config = (ContextHolder) field.annotations.get(ContextHolder.class);
        if (config != null) {
            return ((EntryStore) config).fieldNumber;
        }
        throw new EncodingException("Field has no @Protobuf config");
    }

    @Override
    public final FieldWriter addLong(FieldDescriptor field, long value) throws IOException {
        // Zero is omitted, as for a protobuf default; for example, field 3 with value 5 writes
        // 0x18 0x05.
        if (value != 0) {
            writeVarint32((tagOf(field) << 3) | 0);
            writeVarint64(value);
        }
        return this;
    }

    @Override
    public final FieldWriter addInt(FieldDescriptor field, int value) throws IOException {
        encodeInt(field, value, true);
        return this;
    }

    /**
     * With zeroDefault false, zero is still written, which Boolean false inside a collection
     * relies on. Negative ints take five bytes, so -1 becomes ff ff ff ff 0f.
     */
    public final void encodeInt(FieldDescriptor field, int value, boolean zeroDefault) throws IOException {
        if (zeroDefault && value == 0) {
            return;
        }
        ContextHolder config = (ContextHolder) field.annotations.get(ContextHolder.class);
        if (config == null) {
            throw new EncodingException("Field has no @Protobuf config");
        }
        writeVarint32((((EntryStore) config).fieldNumber << 3) | 0);
        writeVarint32(value);
    }

    public final void encodeObject(FieldDescriptor field, Object value, boolean zeroDefault) throws IOException {
        if (value == null) {
            return;
        }
        // Strings are written with wire type 2 as a UTF-8 byte length followed by the bytes; "hé"
        // takes three bytes.
        if (value instanceof CharSequence) {
            CharSequence seq = (CharSequence) value;
            if (zeroDefault && seq.length() == 0) {
                return;
            }
            writeVarint32((tagOf(field) << 3) | 2);
            byte[] bytes = seq.toString().getBytes(UTF_8);
            writeVarint32(bytes.length);
            out.write(bytes);
            return;
        }
        if (value instanceof Collection) {
            // Collections become repeated fields under the same number, with zeroDefault false, so
            // zero or empty elements keep their position.
            for (Object item : (Collection) value) {
                encodeObject(field, item, false);
            }
            return;
        }
        if (value instanceof Map) {
            // Each map entry becomes its own nested message under this field.
            for (Object obj : ((Map) value).entrySet()) {
                encodeNested(ZERO_WRITER, field, obj, false);
            }
            return;
        }
        if (value instanceof Double) {
            double d = (Double) value;
            if (zeroDefault && d == 0.0d) {
                return;
            }
            // Wire type 1 is a fixed 8-byte little-endian double.
            writeVarint32((tagOf(field) << 3) | 1);
            out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(d).array());
            return;
        }
        if (value instanceof Float) {
            float f = (Float) value;
            if (zeroDefault && f == 0.0f) {
                return;
            }
            // Wire type 5 is a fixed 4-byte little-endian float.
            writeVarint32((tagOf(field) << 3) | 5);
            out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(f).array());
            return;
        }
        // Every remaining Number is widened to long and written as a varint.
        if (value instanceof Number) {
            long asLong = ((Number) value).longValue();
            if (zeroDefault && asLong == 0) {
                return;
            }
            ContextHolder config = (ContextHolder) field.annotations.get(ContextHolder.class);
            if (config != null) {
                writeVarint32((((EntryStore) config).fieldNumber << 3) | 0);
                writeVarint64(asLong);
                return;
            }
            throw new EncodingException("Field has no @Protobuf config");
        }
        if (value instanceof Boolean) {
            encodeInt(field, ((Boolean) value) ? 1 : 0, zeroDefault);
            return;
        }
        if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            if (zeroDefault && bytes.length == 0) {
                return;
            }
            writeVarint32((tagOf(field) << 3) | 2);
            writeVarint32(bytes.length);
            out.write(bytes);
            return;
        }
        // The lookup uses the exact runtime class, so a subclass of a registered type does not
        // match here.
        ObjectEncoder objectEncoder = (ObjectEncoder) objectEncoders.get(value.getClass());
        if (objectEncoder != null) {
            encodeNested(objectEncoder, field, value, zeroDefault);
            return;
        }
        ValueEncoder valueEncoder = (ValueEncoder) valueEncoders.get(value.getClass());
        if (valueEncoder != null) {
            // The single shared nestedWriter is reconfigured on every call, so its settings only
            // describe the current value.
            PrefsWrapper writer = nestedWriter;
            writer.skipDefault = false;
            writer.field = field;
            writer.skipDefaultValue = zeroDefault;
            valueEncoder.encode(value, writer);
            return;
        }
        // CodedEnum is checked before Enum, so its own code is written instead of its
        // ordinal. Zero is always skipped here.
        if (value instanceof CodedEnum) {
            encodeInt(field, ((CodedEnum) value).getCode(), true);
        } else if (value instanceof Enum) {
            encodeInt(field, ((Enum) value).ordinal(), true);
        } else {
            encodeNested(fallbackEncoder, field, value, zeroDefault);
        }
    }

    @Override
    public final FieldWriter addObject(FieldDescriptor field, Object value) throws IOException {
        encodeObject(field, value, true);
        return this;
    }

    // Encodes once into a counting stream to learn the length, then writes the length-delimited message.
    public final void encodeNested(ObjectEncoder objectEncoder, FieldDescriptor field, Object value, boolean zeroDefault) throws IOException {
        long size;
        // PhotoTask serves as the byte-counting sink, with its count reset before the counting
        // pass.
        PhotoTask countingStream = new PhotoTask();
        countingStream.count = 0L;
        try {
            OutputStream savedOut = out;
            out = countingStream;
            try {
                objectEncoder.encode(value, this);
            } finally {
                // Restoring out in finally means a failing encoder does not leave later writes
                // going to the counting stream.
                out = savedOut;
            }
            size = countingStream.count;
        } catch (Throwable th) {
            try {
                countingStream.close();
            } catch (Throwable th2) {
                th.addSuppressed(th2);
            }
            throw th;
        }
        countingStream.close();
        // An empty nested message is dropped entirely when defaults are skipped.
        if (zeroDefault && size == 0) {
            return;
        }
        writeVarint32((tagOf(field) << 3) | 2);
        writeVarint64(size);
        // The second pass must write exactly the bytes that were counted, so the encoder has to
        // give the same output both times.
        objectEncoder.encode(value, this);
    }

    /**
     * Writes seven bits per byte, low group first, with the high bit marking that more bytes
     * follow; 300 becomes ac 02.
     */
    public final void writeVarint32(int n) throws IOException {
        while ((n & -128) != 0) {
            out.write((n & 127) | 128);
            n >>>= 7;
        }
        out.write(n & 127);
    }

    public final void writeVarint64(long n) throws IOException {
        // Same scheme for 64-bit values, where a negative long takes ten bytes because the
        // unsigned shift eventually clears it.
        while ((-128 & n) != 0) {
            out.write((((int) n) & 127) | 128);
            n >>>= 7;
        }
        out.write(((int) n) & 127);
    }
}
