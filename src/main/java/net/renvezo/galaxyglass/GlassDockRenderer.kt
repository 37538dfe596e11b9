package net.renvezo.galaxyglass

import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.os.Handler
import android.os.Trace
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.Arrays

/**
 * Draws a rounded glass rim over frames that a producer writes into the Surface returned by start,
 * and outputs to an EGL window surface. Calls must run in the order start, optionally observe, any
 * number of draw calls, then close, all on the thread that called start, because start makes the
 * EGL context current only on that thread.
 */
class GlassDockRenderer : AutoCloseable {

    /**
     * Per-draw geometry and material. width and height are output pixels, and the shader treats
     * them as dock pixels. screenScaleX/Y scale a dock pixel before leftInSource/topInSource are
     * added, which gives a source pixel. sourceWidth/sourceHeight turn that into 0..1. corner,
     * density, strength and edgeMix go into the material uniform in that order. An edgeMix of zero
     * or less makes every pixel transparent. draw and applyShape compare instances by identity, so
     * an equal but new Shape still re-runs applyShape.
     */
    data class Shape(
        val width: Int,
        val height: Int,
        val leftInSource: Float,
        val topInSource: Float,
        val screenScaleX: Float,
        val screenScaleY: Float,
        val sourceWidth: Int,
        val sourceHeight: Int,

        val corner: Float,
        val density: Float,
        val strength: Float,
        val dark: Boolean,
        val edgeMix: Float = 0f,
    )

    /**
     * Four 2D vertices of 4-byte floats take 32 bytes. They form a triangle strip covering clip
     * space. The buffer must be direct and in native order because glVertexAttribPointer reads it
     * in place.
     */
    private val vertices: FloatBuffer = ByteBuffer.allocateDirect(4 * 2 * 4)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer()
        .apply {
            put(
                floatArrayOf(
                    -1f, -1f,
                    1f, -1f,
                    -1f, 1f,
                    1f, 1f,
                ),
            )
            /**
             * put leaves the position at 8, and glVertexAttribPointer reads from the current
             * position, so it must be rewound to 0.
             */
            position(0)
        }

    /**
     * Holds the SurfaceTexture matrix for the latest latched frame. appliedTransform holds the
     * copy last uploaded, so draw can skip unchanged uploads.
     */
    private val transform = FloatArray(16)
    private val appliedTransform = FloatArray(16)

    private var display: EGLDisplay = EGL14.EGL_NO_DISPLAY
    private var context: EGLContext = EGL14.EGL_NO_CONTEXT
    private var target: EGLSurface = EGL14.EGL_NO_SURFACE
    private var program = 0
    private var texture = 0
    private var input: SurfaceTexture? = null
    private var stream: Surface? = null
    /**
     * Becomes true as soon as eglInitialize succeeds. This lets close tear down EGL even if start
     * failed partway through.
     */
    private var initialized = false
    private var hasFrame = false
    /**
     * Paired with hasFrame so that the sentinel never has to match a real timestamp.
     */
    private var lastTimestamp = Long.MIN_VALUE

    /**
     * These are shader attribute and uniform locations. They stay -1 until start looks them up.
     */
    private var position = -1
    private var textureTransform = -1
    private var dockBounds = -1
    private var sourceSize = -1
    private var screenScale = -1
    private var material = -1
    /**
     * Holds the Shape instance whose values are currently in the uniforms. A null value forces
     * applyShape to upload all of them.
     */
    private var appliedShape: Shape? = null
    private var hasAppliedTransform = false

    /**
     * Sets up EGL, the program and an external texture. It returns a Surface whose buffers default
     * to width x height. Any failed step throws IllegalStateException and leaves the objects
     * already created for close to release.
     */
    fun start(output: Surface, width: Int, height: Int): Surface {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        check(display != EGL14.EGL_NO_DISPLAY) { "EGL display" }
        check(EGL14.eglInitialize(display, null, 0, null, 0)) { "EGL display" }
        initialized = true

        val configAttributes = intArrayOf(
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_NONE,
        )
        // Only the first matching config is requested and used.
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = intArrayOf(0)
        check(
            EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, count, 0) &&
                count[0] > 0,
        ) { "EGL config" }
        val config = checkNotNull(configs[0])

        context = EGL14.eglCreateContext(
            display,
            config,
            EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE),
            0,
        )
        check(context != EGL14.EGL_NO_CONTEXT) { "EGL context" }

        target = EGL14.eglCreateWindowSurface(
            display,
            config,
            output,
            intArrayOf(EGL14.EGL_NONE),
            0,
        )
        check(
            target != EGL14.EGL_NO_SURFACE &&
                EGL14.eglMakeCurrent(display, target, target, context),
        ) { "EGL target" }
        // An interval of 0 lets eglSwapBuffers return without waiting for vsync.
        EGL14.eglSwapInterval(display, 0)

        program = linkProgram()
        // A freshly linked program has default uniforms, so the next draw must upload the matrix
        // again.
        hasAppliedTransform = false
        position = GLES20.glGetAttribLocation(program, "position")
        textureTransform = GLES20.glGetUniformLocation(program, "textureTransform")
        dockBounds = GLES20.glGetUniformLocation(program, "dockBounds")
        sourceSize = GLES20.glGetUniformLocation(program, "sourceSize")
        screenScale = GLES20.glGetUniformLocation(program, "screenScale")
        material = GLES20.glGetUniformLocation(program, "material")
        // The program, texture unit 0 and the vertex array are bound once here, and draw never
        // rebinds them. The wallpaper sampler is never set, so it keeps its default unit 0, which
        // matches GL_TEXTURE0.
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glEnableVertexAttribArray(position)
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertices)

        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        texture = textures[0]
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture)
        // External OES textures accept only clamp-to-edge wrapping. Linear filtering smooths the
        // offset samples the shader takes.
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_LINEAR,
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_LINEAR,
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_CLAMP_TO_EDGE,
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_WRAP_T,
            GLES20.GL_CLAMP_TO_EDGE,
        )

        // The SurfaceTexture attaches to texture on the context that is current here, so
        // updateTexImage must later run on this same thread.
        input = SurfaceTexture(texture).also { surfaceTexture ->
            surfaceTexture.setDefaultBufferSize(width, height)
            stream = Surface(surfaceTexture)
        }
        return requireNotNull(stream)
    }

    /**
     * frameAvailable runs on the handler's looper. It only signals that a buffer is waiting, and
     * latching happens when draw is called with newFrame set to true.
     */
    fun observe(handler: Handler, frameAvailable: () -> Unit) {
        input?.setOnFrameAvailableListener({ frameAvailable() }, handler)
    }

    /**
     * Returns true only when a frame was drawn and swapped. With newFrame set, it latches the
     * newest buffer, and a repeated timestamp returns false even if the shape changed. Without
     * newFrame, it redraws the held frame only for a different Shape instance. Before the first
     * frame is latched, every call returns false.
     */
    fun draw(shape: Shape, newFrame: Boolean): Boolean {
        val frame = input ?: return false
        if (newFrame) {
            frame.updateTexImage()
            val timestamp = frame.timestamp
            // After updateTexImage, a timestamp equal to the last one means no new content, so the
            // swap is skipped.
            if (hasFrame && timestamp == lastTimestamp) return false
            lastTimestamp = timestamp
            frame.getTransformMatrix(transform)
            hasFrame = true
        }

        if (!hasFrame) return false
        if (!newFrame && appliedShape === shape) return false

        Trace.beginSection(if (newFrame) "GlassDockStream.frame" else "GlassDockStream.style")
        try {
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture)
            // Uploads the matrix only on the first draw after start or when the producer's
            // transform changed.
            if (!hasAppliedTransform || !Arrays.equals(appliedTransform, transform)) {
                GLES20.glUniformMatrix4fv(textureTransform, 1, false, transform, 0)
                transform.copyInto(appliedTransform)
                hasAppliedTransform = true
            }
            if (appliedShape !== shape) applyShape(shape)

            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

            // A failed swap throws, and the finally block still closes the trace section.
            check(EGL14.eglSwapBuffers(display, target)) { "EGL swap" }
        } finally {
            Trace.endSection()
        }
        return true
    }

    /**
     * Uploads only the uniforms whose values differ from the previous Shape. When previous is
     * null, each `previous?.x != shape.x` test is true, so everything is uploaded. A size change
     * also resets the viewport and dockBounds. A change in offset alone updates dockBounds only.
     */
    private fun applyShape(shape: Shape) {
        val previous = appliedShape
        if (previous?.width != shape.width || previous.height != shape.height) {
            GLES20.glViewport(0, 0, shape.width, shape.height)
            GLES20.glUniform4f(
                dockBounds,
                shape.leftInSource,
                shape.topInSource,
                shape.width.toFloat(),
                shape.height.toFloat(),
            )
        } else if (
            previous.leftInSource != shape.leftInSource ||
            previous.topInSource != shape.topInSource
        ) {
            GLES20.glUniform4f(
                dockBounds,
                shape.leftInSource,
                shape.topInSource,
                shape.width.toFloat(),
                shape.height.toFloat(),
            )
        }
        if (
            previous?.sourceWidth != shape.sourceWidth ||
            previous.sourceHeight != shape.sourceHeight
        ) {
            GLES20.glUniform2f(
                sourceSize,
                shape.sourceWidth.toFloat(),
                shape.sourceHeight.toFloat(),
            )
        }
        if (
            previous?.screenScaleX != shape.screenScaleX ||
            previous.screenScaleY != shape.screenScaleY
        ) {
            GLES20.glUniform2f(screenScale, shape.screenScaleX, shape.screenScaleY)
        }
        if (
            previous?.corner != shape.corner ||
            previous.density != shape.density ||
            previous.strength != shape.strength ||
            previous.edgeMix != shape.edgeMix
        ) {
            // corner, density, strength and edgeMix map to the shader's material.x, .y, .z and .w.
            GLES20.glUniform4f(material, shape.corner, shape.density, shape.strength, shape.edgeMix)
        }
        appliedShape = shape
    }

    /**
     * Detaches the listener before releasing the Surface and SurfaceTexture so that no callback
     * arrives for released objects. It is safe to call twice, because the fields are cleared and
     * initialized gates the EGL teardown.
     */
    override fun close() {
        input?.setOnFrameAvailableListener(null)
        stream?.release()
        input?.release()
        input = null
        stream = null
        if (!initialized) return
        if (program != 0) GLES20.glDeleteProgram(program)
        // Unbinding first lets the surface and context be destroyed at once rather than when they
        // are next released from this thread.
        EGL14.eglMakeCurrent(
            display,
            EGL14.EGL_NO_SURFACE,
            EGL14.EGL_NO_SURFACE,
            EGL14.EGL_NO_CONTEXT,
        )
        if (target != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, target)
        if (context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, context)
        EGL14.eglTerminate(display)
        EGL14.eglReleaseThread()
        initialized = false
        // Clearing the cached shape makes the next start re-upload every uniform, and the next
        // start draws only once the producer delivers a frame of its own.
        appliedShape = null
        hasFrame = false
    }

    /**
     * Deletes both shaders in finally blocks once they are attached, because the linked program
     * keeps them alive. A link failure deletes the program and throws with the info log. A
     * fragment compile failure still deletes the vertex shader.
     */
    private fun linkProgram(): Int {
        val vertexShader = compile(GLES20.GL_VERTEX_SHADER, VERTEX)
        return try {
            val fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT)
            try {
                GLES20.glCreateProgram().also { value ->
                    try {
                        GLES20.glAttachShader(value, vertexShader)
                        GLES20.glAttachShader(value, fragmentShader)
                        GLES20.glLinkProgram(value)
                        val linked = intArrayOf(0)
                        GLES20.glGetProgramiv(value, GLES20.GL_LINK_STATUS, linked, 0)
                        if (linked[0] != GLES20.GL_TRUE) {
                            val message = GLES20.glGetProgramInfoLog(value)
                            error(message)
                        }
                    } catch (e: RuntimeException) {
                        GLES20.glDeleteProgram(value)
                        throw e
                    }
                }
            } finally {
                GLES20.glDeleteShader(fragmentShader)
            }
        } finally {
            GLES20.glDeleteShader(vertexShader)
        }
    }

    /**
     * Returns the shader handle on success. On failure it deletes the shader and throws
     * IllegalStateException carrying the compile log.
     */
    private fun compile(type: Int, source: String): Int {
        val value = GLES20.glCreateShader(type)
        GLES20.glShaderSource(value, source)
        GLES20.glCompileShader(value)
        val compiled = intArrayOf(0)
        GLES20.glGetShaderiv(value, GLES20.GL_COMPILE_STATUS, compiled, 0)
        if (compiled[0] == GLES20.GL_TRUE) return value
        val message = GLES20.glGetShaderInfoLog(value)
        GLES20.glDeleteShader(value)
        error(message)
    }

    private companion object {
        /**
         * Maps the quad to uv with y flipped, so uv (0,0) is the top-left. For example, vertex
         * (-1,1) gives uv (0,0) and (1,-1) gives (1,1).
         */
        const val VERTEX = """
            attribute vec2 position;
            varying highp vec2 uv;
            void main() {
                uv = vec2(position.x + 1.0, 1.0 - position.y) * 0.5;
                gl_Position = vec4(position, 0.0, 1.0);
            }
        """

        /**
         * p is uv in dock pixels. distanceToEdge is a signed distance to a rounded rectangle with
         * radius material.x. Pixels beyond 0.5 outside, or deeper inside than innerHeight, are
         * transparent, so only a rim band is drawn. For a 200x60 dock at density 2, limit =
         * 30*0.88 = 26.4, innerHeight = min(56, 26.4) = 26.4 and outerHeight = 24. circularBevel
         * falls from 1 at the edge to 0 at depth = height, and t = 0.5 gives 1 - sqrt(0.75) ≈
         * 0.134. Samples are pushed along the outward normal and blurred by five taps. Near the
         * edge, red and blue are split by a fringe. Alpha reaches full strength at 0.45, and the
         * output color is premultiplied.
         */
        const val FRAGMENT = """#extension GL_OES_EGL_image_external : require
            precision highp float;
            varying vec2 uv;
            uniform samplerExternalOES wallpaper;
            uniform mat4 textureTransform;
            uniform vec4 dockBounds;
            uniform vec2 sourceSize;
            uniform vec2 screenScale;
            uniform vec4 material;

            vec3 sampleWallpaper(vec2 p) {
                vec2 position = clamp((p * screenScale + dockBounds.xy) / sourceSize, 0.0, 1.0);
                vec4 coord = textureTransform * vec4(position.x, 1.0 - position.y, 0.0, 1.0);
                return texture2D(wallpaper, coord.xy).rgb;
            }

            
    float circularBevel(float depth, float height) {
        float t = clamp(depth / max(height, 0.5), 0.0, 1.0);
        return 1.0 - sqrt(t * (2.0 - t));
    }


            void main() {
                vec2 p = uv * dockBounds.zw;
                vec2 halfSize = dockBounds.zw * 0.5;
                vec2 local = p - halfSize;
                vec2 corner = abs(local) - halfSize + material.x;
                vec2 outward = max(corner, 0.0);
                float distanceToEdge = length(outward) + min(max(corner.x, corner.y), 0.0) - material.x;
                if (distanceToEdge >= 0.5) {
                    gl_FragColor = vec4(0.0);
                    return;
                }
                float depth = max(0.0, -distanceToEdge);
                float density = material.y;
                float strength = material.z;
                float limit = min(halfSize.x, halfSize.y) * 0.88;
                float innerHeight = min(28.0 * density, limit);
                float outerHeight = min(12.0 * density, limit);
                if (depth >= innerHeight || material.w <= 0.0) {
                    gl_FragColor = vec4(0.0);
                    return;
                }
                if (dot(outward, outward) < 0.0001) {
                    outward = corner.x > corner.y ? vec2(1.0, 0.0) : vec2(0.0, 1.0);
                }
                vec2 normal = normalize(outward) * sign(local);
                float inner = circularBevel(depth, innerHeight) * 19.0 * density * strength;
                float outer = circularBevel(depth, outerHeight) * 34.0 * density * strength;
                vec2 face = p + normal * inner;
                float spread = density * (0.45 + 1.5 * strength);
                vec3 color = sampleWallpaper(face) * 0.62;
                color += (sampleWallpaper(face + vec2(spread, 0.0)) +
                    sampleWallpaper(face - vec2(spread, 0.0)) +
                    sampleWallpaper(face + vec2(0.0, spread)) +
                    sampleWallpaper(face - vec2(0.0, spread))) * 0.095;
                float edgeMix = clamp(1.0 - depth / max(outerHeight, 0.5), 0.0, 1.0);
                if (edgeMix > 0.0) {
                    vec2 edge = p + normal * outer;
                    vec2 fringe = normal * (1.6 * density * edgeMix * strength);
                    vec3 refracted = vec3(sampleWallpaper(edge + fringe).r, sampleWallpaper(edge).g,
                        sampleWallpaper(edge - fringe).b);
                    color = mix(color, refracted, edgeMix * strength);
                }
                float edgeOpacity = 1.0 - smoothstep(outerHeight * 0.33, innerHeight, depth);
                float alpha = clamp(0.5 - distanceToEdge, 0.0, 1.0) * min(1.0, strength / 0.45)
                    * edgeOpacity * material.w;
                gl_FragColor = vec4(color * alpha, alpha);
            }
        """
    }
}
