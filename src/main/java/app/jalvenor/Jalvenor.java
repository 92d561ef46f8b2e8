/*
 * Validates and holds one roadbook record, throwing IllegalArgumentException with a field-specific
 * message at the first bad field. A supplied PNG is copied and walked chunk by chunk. Each chunk's
 * CRC is checked, and the header's width and height must match the constructor arguments. Fields
 * are assigned only after a valid end chunk. validateId is shared with JalvenorStore for file and
 * temp names.
 */
package app.jalvenor;

import app.map.RecordSupport;

import app.route.ControlCharPredicate;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Immutable jalvenor record. The constructor throws IllegalArgumentException for any invalid
 * field.
 */
public final class Jalvenor {
    /**
     * Length of a canonical UUID string; JalvenorStore reuses it as the id's byte cap when
     * reading.
     */
    static final int MAX_ID_LENGTH = 36;
    private static final int MAX_TITLE_LENGTH = 80;
    public static final int MAX_RENDER_DIMENSION = 2048;
    public static final int MAX_PNG_BYTES = 8 * 1024 * 1024;
    public static final byte[] PNG_SIGNATURE = new byte[]{
        (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};

    public final String id;
    public final String title;
    public final long revision;
    public final long startTime;
    public final long endTime;
    public final byte[] png;
    public final int width;
    public final int height;
    public final List<List<DrawingPoint>> strokes;

    public Jalvenor(String id, String title, long revision, long startTime, long endTime, byte[] png,
                    int width, int height, List<List<DrawingPoint>> strokes) {
        validateId(id);
        // Length is counted in code points of the untrimmed title, at most 80; the stored title is
        // trimmed.
        if (title == null || title.trim().isEmpty()
            || title.codePointCount(0, title.length()) > MAX_TITLE_LENGTH
            || title.codePoints().anyMatch(new ControlCharPredicate())) {
            throw new IllegalArgumentException("invalid_jalvenor_title");
        }
        if (revision < 0 || startTime < 0 || endTime < startTime) {
            throw new IllegalArgumentException("invalid_jalvenor_revision_or_time");
        }
        if (width <= 0 || height <= 0 || width > MAX_RENDER_DIMENSION || height > MAX_RENDER_DIMENSION) {
            throw new IllegalArgumentException("invalid_jalvenor_dimensions");
        }
        if (png != null && (png.length == 0 || png.length > MAX_PNG_BYTES)) {
            throw new IllegalArgumentException("invalid_jalvenor_png");
        }
        // Copying first keeps later changes to the caller's array from altering the validated
        // bytes.
        byte[] copiedPng = png == null ? null : png.clone();
        if (copiedPng != null) {
            if (copiedPng.length < PNG_SIGNATURE.length + 12 + 25 + 12 || copiedPng.length > MAX_PNG_BYTES
                || !Arrays.equals(PNG_SIGNATURE, Arrays.copyOf(copiedPng, PNG_SIGNATURE.length))) {
                throw new IllegalArgumentException("invalid_jalvenor_png");
            }
            int offset = PNG_SIGNATURE.length;
            int chunkCount = 0;
            boolean hasImageData = false;
            // Each chunk spans 12 + length bytes: length, type, data and CRC. The walk stops after
            // 4,096 chunks, and any break falls through to the throw.
            while (offset <= copiedPng.length - 12 && ++chunkCount <= 4_096) {
                int length = ByteBuffer.wrap(copiedPng, offset, Integer.BYTES).getInt();
                // Written as a subtraction so a huge length cannot overflow; e.g. offset 8 in a
                // 57-byte file allows at most 37 data bytes.
                if (length < 0 || length > copiedPng.length - offset - 12) {
                    break;
                }
                String type = new String(copiedPng, offset + Integer.BYTES, 4, StandardCharsets.US_ASCII);
                final java.util.zip.CRC32 crc = new java.util.zip.CRC32();
                crc.update(copiedPng, offset + Integer.BYTES, 4 + length);
                final int stored = ByteBuffer.wrap(copiedPng, offset + 8 + length, Integer.BYTES).getInt();
                // The first chunk must be a 13-byte IHDR whose width and height equal the
                // arguments; a later IHDR is rejected.
                if ((int) crc.getValue() != stored
                    || (chunkCount == 1 && (!"IHDR".equals(type) || length != 13
                        || ByteBuffer.wrap(copiedPng, offset + 8, Integer.BYTES).getInt() != width
                        || ByteBuffer.wrap(copiedPng, offset + 12, Integer.BYTES).getInt() != height))
                    || (chunkCount != 1 && "IHDR".equals(type))) {
                    break;
                }
                hasImageData = hasImageData || ("IDAT".equals(type) && length > 0);
                offset += 12 + length;
                if ("IEND".equals(type)) {
                    // IEND must be empty, come after a non-empty IDAT and end at the last byte.
                    if (length != 0 || !hasImageData || offset != copiedPng.length) {
                        break;
                    }
                    this.id = id;
                    this.title = title.trim();
                    this.revision = revision;
                    this.startTime = startTime;
                    this.endTime = endTime;
                    this.png = copiedPng;
                    this.width = width;
                    this.height = height;
                    this.strokes = RecordSupport.freezeStrokes(strokes);
                    return;
                }
            }
            throw new IllegalArgumentException("invalid_jalvenor_png");
        }
        // Reached only when png is null; the other branch either returns or throws.
        this.id = id;
        this.title = title.trim();
        this.revision = revision;
        this.startTime = startTime;
        this.endTime = endTime;
        this.png = copiedPng;
        this.width = width;
        this.height = height;
        this.strokes = RecordSupport.freezeStrokes(strokes);
    }

    /**
     * UUID.fromString also accepts non-canonical forms such as uppercase. The round-trip equality
     * keeps only the lowercase 36-character form, and parse errors get the same message.
     */
    public static void validateId(String id) {
        try {
            if (id == null || !UUID.fromString(id).toString().equals(id)) {
                throw new IllegalArgumentException("invalid_jalvenor_id");
            }
        } catch (IllegalArgumentException invalid) {
            throw new IllegalArgumentException("invalid_jalvenor_id");
        }
    }

}
