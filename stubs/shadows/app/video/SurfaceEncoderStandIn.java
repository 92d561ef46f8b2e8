// Device stand-in (Robolectric shadows, in force in every Robolectric run through robolectric.properties)
// for the phone's AVC Surface encoder and MP4 reader.
package app.video;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLUtils;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the phone's AVC Surface encoder and MP4 reader, which Robolectric lacks: the codec
 * list shows the encoder, each frame the app uploads (GLUtils) and submits (eglSwapBuffers) is
 * encoded as a JPEG sample of the registered codec; the muxer writes the samples, and the retriever
 * reports the size, duration and container that the app gave the muxer for exactly those bytes.
 * robolectric.properties lists the seven shadows, so every run has them, the start command's too.
 */
public final class SurfaceEncoderStandIn {
    public static final String NAME = "c2.standin.avc.encoder";
    static volatile MediaCodec encoder;
    static volatile Bitmap frame;
    static volatile long frameTimeNs;
    /** Metadata of every stopped muxer output, by the SHA-256 of its bytes. */
    static final Map<String, Map<Integer, String>> written = new ConcurrentHashMap<>();

    private SurfaceEncoderStandIn() { }

    /** Lists the encoder in MediaCodecList (Surface input, AVC Baseline level 4.1) and registers its codec. */
    static void install() {
        MediaFormat caps = new MediaFormat();
        caps.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel41;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(NAME).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(caps).setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());
        ShadowMediaCodec.addEncoder(NAME, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
    }

    static String sha256(byte[] bytes) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** The device's codec list: Robolectric empties it after each test, so it is filled when first read. */
    @Implements(MediaCodecList.class)
    public static class CodecList extends ShadowMediaCodecList {
        @Implementation
        protected static int native_getCodecCount() {
            for (int i = 0; i < ShadowMediaCodecList.native_getCodecCount(); i++) {
                if (NAME.equals(ShadowMediaCodecList.getNewCodecInfoAt(i).getName())) return ShadowMediaCodecList.native_getCodecCount();
            }
            install();
            return ShadowMediaCodecList.native_getCodecCount();
        }
    }

    /** The encoder: its input Surface is this codec; the end of input is an empty end-of-stream sample. */
    @Implements(MediaCodec.class)
    public static class Codec extends ShadowMediaCodec {
        @RealObject MediaCodec real;

        @Implementation
        protected Surface createInputSurface() {
            encoder = real;
            return ReflectionHelpers.callConstructor(Surface.class);
        }

        @Implementation
        protected void signalEndOfInputStream() {
            queue(real, new byte[0], frameTimeNs / 1000L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }

        static void queue(MediaCodec codec, byte[] sample, long timeUs, int flags) {
            int index = codec.dequeueInputBuffer(1_000_000L);
            if (index < 0) throw new IllegalStateException("encoder input full");
            codec.getInputBuffer(index).put(sample);
            codec.queueInputBuffer(index, 0, sample.length, timeUs, flags);
        }
    }

    /** A swap submits the frame last uploaded to the encoder's Surface, stamped with the time set for it. */
    @Implements(EGL14.class)
    public static class Egl extends ShadowEGL14 {
        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            MediaCodec codec = encoder;
            Bitmap image = frame;
            if (codec == null || image == null) return false;
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            Bitmap.createScaledBitmap(image, image.getWidth() / 4, image.getHeight() / 4, true)
                    .compress(Bitmap.CompressFormat.JPEG, 40, jpeg);
            Codec.queue(codec, jpeg.toByteArray(), frameTimeNs / 1000L, 0);
            return true;
        }
    }

    @Implements(EGLExt.class)
    public static class EglExt {
        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long timeNs) {
            frameTimeNs = timeNs;
            return true;
        }
    }

    /** The texture upload names the bitmap the app draws each frame into. */
    @Implements(GLUtils.class)
    public static class Gl {
        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            frame = bitmap;
        }

        @Implementation
        protected static void texSubImage2D(int target, int level, int x, int y, Bitmap bitmap) {
            frame = bitmap;
        }
    }

    /** Keeps the track format and the last sample time of each output, and notes them when it stops. */
    @Implements(MediaMuxer.class)
    public static class Muxer extends ShadowMediaMuxer {
        static final Map<Long, String> paths = new ConcurrentHashMap<>();
        static final Map<Long, Map<Integer, String>> tracks = new ConcurrentHashMap<>();
        @RealObject MediaMuxer realObject;

        @Override
        @Implementation
        protected void __constructor__(String path, int format) throws IOException {
            super.__constructor__(path, format);
            long handle = ReflectionHelpers.getField(realObject, "mNativeObject");
            paths.put(handle, path);
            Map<Integer, String> meta = new HashMap<>();
            meta.put(MediaMetadataRetriever.METADATA_KEY_MIMETYPE,
                    format == MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4 ? "video/mp4" : "video/unknown");
            tracks.put(handle, meta);
        }

        @Implementation
        protected static int nativeAddTrack(long handle, String[] keys, Object[] values) {
            Map<Integer, String> meta = tracks.get(handle);
            for (int i = 0; i < keys.length; i++) {
                if (MediaFormat.KEY_WIDTH.equals(keys[i])) meta.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(values[i]));
                if (MediaFormat.KEY_HEIGHT.equals(keys[i])) meta.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(values[i]));
            }
            return ShadowMediaMuxer.nativeAddTrack(handle, keys, values);
        }

        @Implementation
        protected static void nativeWriteSampleData(long handle, int track, java.nio.ByteBuffer buffer, int offset, int size, long timeUs, int flags) {
            tracks.get(handle).merge(MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(timeUs / 1000L),
                    (a, b) -> String.valueOf(Math.max(Long.parseLong(a), Long.parseLong(b))));
            ShadowMediaMuxer.nativeWriteSampleData(handle, track, buffer, offset, size, timeUs, flags);
        }

        @Implementation
        protected static void nativeStop(long handle) {
            ShadowMediaMuxer.nativeStop(handle);
            try {
                written.put(sha256(Files.readAllBytes(Paths.get(paths.remove(handle)))), tracks.remove(handle));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Reads a file back by its bytes: only an unchanged muxer output has metadata. */
    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        @Override
        @Implementation
        protected void setDataSource(String path) {
            try {
                Map<Integer, String> meta = written.get(sha256(Files.readAllBytes(Paths.get(path))));
                if (meta != null) meta.forEach((key, value) -> addMetadata(path, key, value));
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
            super.setDataSource(path);
        }
    }
}
