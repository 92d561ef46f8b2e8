/*
 * Draws Bitmaps into an encoder input Surface with OpenGL ES 2.0. The constructor builds the EGL
 * display, a recordable config, a context and a window surface on the Surface, then a
 * textured-quad program and one texture, and leaves the context current on the calling thread.
 * drawFrame relies on that current context: it uploads each bitmap, draws a full-viewport quad,
 * stamps its presentation time and swaps it into the Surface. close frees GL and EGL state and
 * also serves the constructor's failure path.
 */
package app.video;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class VideoEncoder implements AutoCloseable {
    /**
     * Passes each corner straight through as a clip-space position and forwards its texture
     * coordinate to the fragment stage.
     */
    private static final String VERTEX_SHADER = "attribute vec2 position;"
            + "attribute vec2 texCoord;"
            + "varying vec2 uv;"
            + "void main(){gl_Position=vec4(position,0.,1.);uv=texCoord;}";
    private static final String FRAGMENT_SHADER = "precision mediump float;"
            + "varying vec2 uv;"
            + "uniform sampler2D image;"
            + "void main(){gl_FragColor=texture2D(image,uv);}";
    /**
     * Four clip-space corners in triangle-strip order (bottom-left, bottom-right, top-left,
     * top-right) that cover the whole viewport.
     */
    private static final float[] VERTICES = {
            -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f
    };
    /**
     * Bottom corners get v = 1 and top corners v = 0, because bitmap row 0 is uploaded at v = 0;
     * this keeps the image upright.
     */
    private static final float[] COORDS = {
            0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f
    };
    /**
     * Token for the EGL_RECORDABLE_ANDROID attribute, requested as 1 so the chosen config can
     * render into a video encoder Surface.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;
    /**
     * 32 bytes hold the 8 floats of VERTICES; client-side vertex arrays must be direct buffers in
     * native byte order.
     */
    public final FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(32)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer();
    public final FloatBuffer texCoordBuffer = ByteBuffer.allocateDirect(32)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer();
    public final int positionLocation;
    public final int texCoordLocation;
    public EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    public EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    public EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    public int program;
    public int textureId;
    public boolean textureUploaded;

    public VideoEncoder(final Surface surface, final int width, final int height) throws IOException {
        vertexBuffer.put(VERTICES).position(0);
        texCoordBuffer.put(COORDS).position(0);
        // Any failure closes the partly built state before rethrowing; close tolerates fields
        // still set to the EGL_NO_* values.
        try {
            eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            if (eglDisplay == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(
                    eglDisplay, new int[2], 0, new int[2], 0
            )) {
                throw new IOException("EGL display initialization failed");
            }
            final int[] attributes = {
                    EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
                    EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE
            };
            final EGLConfig[] configs = new EGLConfig[1];
            final int[] configCount = new int[1];
            // Only one matching config is requested; a zero count means none matched, so
            // construction fails.
            if (!EGL14.eglChooseConfig(
                    eglDisplay, attributes, 0, configs, 0, 1, configCount, 0
            ) || configCount[0] == 0) {
                throw new IOException("No recordable EGL configuration");
            }
            final int[] contextAttributes = {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE
            };
            eglContext = EGL14.eglCreateContext(
                    eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttributes, 0
            );
            if (eglContext == EGL14.EGL_NO_CONTEXT) {
                throw new IOException("EGL context creation failed");
            }
            eglSurface = EGL14.eglCreateWindowSurface(
                    eglDisplay, configs[0], surface, new int[]{EGL14.EGL_NONE}, 0
            );
            // The context must be current on this thread before any GLES20 call below, and
            // drawFrame relies on it staying current.
            if (eglSurface == EGL14.EGL_NO_SURFACE
                    || !EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
                throw new IOException("EGL encoder Surface unavailable");
            }
            program = createProgram();
            GLES20.glUseProgram(program);
            positionLocation = GLES20.glGetAttribLocation(program, "position");
            texCoordLocation = GLES20.glGetAttribLocation(program, "texCoord");
            final int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            textureId = textures[0];
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            // Linear filtering without mipmaps plus edge clamping keeps the texture complete for
            // bitmaps of any size, including non-power-of-two ones, under OpenGL ES 2.0.
            GLES20.glTexParameteri(
                    GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR
            );
            GLES20.glTexParameteri(
                    GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR
            );
            GLES20.glTexParameteri(
                    GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE
            );
            GLES20.glTexParameteri(
                    GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE
            );
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "image"), 0);
            // The viewport is set once; the quad fills this width by height area on every frame.
            GLES20.glViewport(0, 0, width, height);
            // Errors raised by any setup call stay flagged until queried, so one check here covers
            // them.
            checkGlError("initialization");
        } catch (final IOException | RuntimeException | Error error) {
            close();
            throw error;
        }
    }

    public static void checkGlError(final String stage) throws IOException {
        final int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new IOException("Video GL " + stage + " failed: " + error);
        }
    }

    /**
     * Compiles both shaders and links them; on any failure it deletes whatever was created and
     * rethrows, so callers never receive a partial program.
     */
    public static int createProgram() throws IOException {
        int vertexShader = 0;
        int fragmentShader = 0;
        int program = 0;
        try {
            vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
            fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
            program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, fragmentShader);
            GLES20.glLinkProgram(program);
            final int[] linked = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
            if (linked[0] == 0) {
                throw new IOException(
                        "Video GL program link failed: " + GLES20.glGetProgramInfoLog(program)
                );
            }
        } catch (final Throwable throwable) {
            // A shader whose compilation failed is still 0 here, because compileShader already
            // deleted it.
            if (vertexShader != 0) {
                GLES20.glDeleteShader(vertexShader);
            }
            if (fragmentShader != 0) {
                GLES20.glDeleteShader(fragmentShader);
            }
            if (program != 0) {
                GLES20.glDeleteProgram(program);
            }
            throw throwable;
        }
        // The linked program keeps the shaders alive; only their names are released here.
        if (vertexShader != 0) {
            GLES20.glDeleteShader(vertexShader);
        }
        if (fragmentShader != 0) {
            GLES20.glDeleteShader(fragmentShader);
        }
        return program;
    }

    /**
     * Returns a compiled shader name or throws with the driver's info log, deleting the failed
     * shader first so it does not leak.
     */
    public static int compileShader(final int type, final String source) throws IOException {
        final int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        final int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            final String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new IOException("Video shader compile failed: " + log);
        }
        return shader;
    }

    /**
     * Only the first call allocates texture storage, sized from that bitmap; later calls overwrite
     * it with texSubImage2D, so every later bitmap has to fit within the first one's dimensions.
     */
    public final void drawFrame(final Bitmap bitmap, final long presentationTimeNs) throws IOException {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        if (!textureUploaded) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            textureUploaded = true;
        } else {
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
        }
        // Attribute arrays are enabled on every frame and the buffers rewound, since
        // glVertexAttribPointer reads from each buffer's current position.
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        vertexBuffer.position(0);
        texCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(
                positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer
        );
        GLES20.glVertexAttribPointer(
                texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer
        );
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        checkGlError("frame rendering");
        // The timestamp must be attached before the swap, because the swap submits the frame to
        // the Surface; if stamping fails, no swap is tried.
        if (!EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, presentationTimeNs)
                || !EGL14.eglSwapBuffers(eglDisplay, eglSurface)) {
            throw new IOException("Video frame Surface submission failed");
        }
    }

    @Override
    public final void close() {
        // GL objects are deleted only when the context can be made current with its surface.
        if (eglDisplay != EGL14.EGL_NO_DISPLAY && eglContext != EGL14.EGL_NO_CONTEXT
                && eglSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
            if (textureId != 0) {
                GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            }
            if (program != 0) {
                GLES20.glDeleteProgram(program);
            }
        }
        // Unbinding before destroying lets the surface and context be freed at once rather than
        // deferred while still current.
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(
                    eglDisplay,
                    EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT
            );
            if (eglSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(eglDisplay, eglSurface);
            }
            if (eglContext != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(eglDisplay, eglContext);
            }
            // Releases this thread's EGL state before the display is terminated.
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
        program = 0;
        textureId = 0;
    }
}
