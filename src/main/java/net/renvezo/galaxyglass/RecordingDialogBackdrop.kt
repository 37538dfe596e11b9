/*
 * Samples the screen under a recording dialog's panel and draws it through a refraction shader as
 * the panel's rounded backdrop. start posts read on the main handler. read checks the panel's
 * window and placement into a Region and hands one capture to a shared background worker. Back on
 * the main thread, replaceSource installs the bitmap and the next read is scheduled. revision and
 * inFlight drop stale or overlapping captures, and onSourceChanged fires only when readiness
 * flips. Any render error disables the drawable for good through fail.
 */
package net.renvezo.galaxyglass

import android.app.KeyguardManager
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RuntimeShader
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.Handler
import android.view.Display
import android.view.View
import android.view.WindowManager
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.min
import net.renvezo.galaxyglass.hook.Hooks

/**
 * Captures the screen area beneath a recording dialog and lets a RuntimeShader
 * refract and tint that sample as the panel's backdrop.
 */
internal class RecordingDialogBackdrop(
    private val panel: View,
    private val main: Handler,
    private val radius: Float,
    density: Float,
    private val capture: WindowBackdropCapture,
    private val onSourceChanged: () -> Unit,
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val lens = RuntimeShader(REFRACTION).apply {
        setFloatUniform("radius", radius)
        // At density 2 the sampling offset is 10 px; below density 0.4 it stays at 2.
        setFloatUniform("diffusion", (density * 5f).coerceAtLeast(2f))
        setFloatUniform("night", 0f)
    }
    private val location = IntArray(2)
    private val visibleFrame = Rect()
    private val candidateCrop = Rect()
    private val keyguard = panel.context.getSystemService(KeyguardManager::class.java)

    private var enabled = false
    /**
     * Equal values are skipped, so the uniform write and redraw happen only on an actual change.
     */
    var dark: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            lens.setFloatUniform("night", if (value) 1f else 0f)
            invalidateSelf()
        }
    /**
     * stop increments this, so a capture that began before the stop is discarded when it
     * completes.
     */
    private var revision = 0
    private var inFlight = false
    /**
     * Counts consecutive null captures: the first three each schedule a retry, and a fourth stops
     * polling until stop and start reset it.
     */
    private var rejections = 0
    private var source: Bitmap? = null
    private var sourceRegion: Region? = null
    private val matrix: Matrix = Matrix()
    private var lastRegion: Region? = null
    private var shaderWidth = 0
    private var shaderHeight = 0
    private var drawn = false
    /**
     * Set only by fail; start refuses to run afterwards, so the backdrop stays off for this
     * instance.
     */
    private var unavailable = false
    val ready: Boolean get() = source != null

    private val readNext = Runnable { read() }

    fun start() {
        if (enabled || unavailable) return
        enabled = true
        rejections = 0
        main.post(readNext)
    }

    fun stop() {
        enabled = false
        revision++
        main.removeCallbacks(readNext)
        // notify is false so stopping stays silent; fail calls onSourceChanged itself after
        // stopping.
        replaceSource(null, null, notify = false)
        lastRegion = null
    }

    private fun currentRegion(): Region? {
        if (!panel.isAttachedToWindow || !panel.isShown || panel.width <= 0 || panel.height <= 0) return null
        // A missing KeyguardManager is treated the same as a locked screen.
        if (keyguard?.isKeyguardLocked != false) return null
        val display = panel.display ?: return null
        val params = panel.rootView.layoutParams as? WindowManager.LayoutParams ?: return null
        if (display.displayId != Display.DEFAULT_DISPLAY || params.type !in RECORDING_DIALOG_TYPES ||
            params.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
        ) return null
        panel.getLocationOnScreen(location)
        panel.getWindowVisibleDisplayFrame(visibleFrame)
        candidateCrop.set(location[0], location[1], location[0] + panel.width, location[1] + panel.height)
        // The panel must lie wholly inside the visible frame; a partly hidden or off-screen panel
        // gives no region.
        if (!visibleFrame.contains(candidateCrop)) return null
        val rotation = display.rotation
        // A blank or missing window title falls back to the package name; the tag becomes
        // Region.expectedWindow for the capture.
        val tag = (params.title?.toString().orEmpty()).ifBlank { panel.context.packageName }
        // An unchanged region returns the same instance, so reads while nothing moves allocate no
        // new Region or Rect.
        lastRegion?.takeIf {
            it.display == display.displayId && it.rotation == rotation && it.type == params.type &&
                it.tag == tag && it.crop == candidateCrop
        }?.let { return it }
        lastRegion = Region(
            display = display.displayId, rotation = rotation, type = params.type,
            tag = tag, crop = Rect(candidateCrop),
        )
        return lastRegion
    }

    private fun read() {
        // While a capture is pending, reads return at once; the completion callback schedules the
        // next one.
        if (!enabled || inFlight) return
        val region = currentRegion() ?: run {
            replaceSource(null, null)
            // Without a usable region, the old bitmap is dropped and the check repeats every 250
            // ms.
            main.postDelayed(readNext, 250)
            return
        }
        // A moved or changed region clears the old bitmap first, so it is never drawn at the wrong
        // crop.
        if (sourceRegion != region) replaceSource(null, null)
        val request = revision
        inFlight = true
        worker.execute {
            val bitmap = capture.read(region.display, region.type, region.expectedWindow, region.crop)
            main.post {
                inFlight = false
                // The result is used only if the drawable is still enabled, no stop happened since
                // the request, and the region is unchanged.
                val current = enabled && request == revision && currentRegion() == region
                if (!current) {
                    bitmap?.recycle()
                    if (enabled) main.post(readNext)
                    return@post
                }
                if (bitmap == null) {
                    rejections++
                    replaceSource(null, null)
                    if (rejections <= 3) main.postDelayed(readNext, 400)
                    return@post
                }
                rejections = 0
                try {
                    replaceSource(bitmap, region)
                    // With an 83 ms gap plus capture time, this gives at most about 12 reads per
                    // second.
                    main.postDelayed(readNext, 83)
                } catch (error: RuntimeException) {
                    fail(error)
                }
            }
        }
    }

    private fun replaceSource(bitmap: Bitmap?, region: Region?, notify: Boolean = true) {
        // Clearing an already empty source is a no-op, so it causes no redraw or callback.
        if (bitmap == null && source == null) return
        val wasReady = ready
        source = bitmap
        sourceRegion = region
        if (bitmap != null && region != null) {
            val shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
                setFilterMode(BitmapShader.FILTER_MODE_LINEAR)
            }
            val width = region.crop.width()
            val height = region.crop.height()
            // Scales the captured bitmap to the crop size; for example, a 200×100 bitmap for a
            // 400×200 crop is scaled by 2.
            matrix.setScale(width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)
            shader.setLocalMatrix(matrix)
            lens.setInputShader("backdrop", shader)
            // The size uniform is rewritten only when the crop dimensions change.
            if (shaderWidth != width || shaderHeight != height) {
                lens.setFloatUniform("size", width.toFloat(), height.toFloat())
                shaderWidth = width
                shaderHeight = height
            }
            // The paint keeps the same lens object, so later backdrop inputs take effect without
            // reassigning the shader.
            if (!wasReady) paint.shader = lens
        } else {
            paint.shader = null
            // The transparent gradient stands in as the input, so the lens no longer samples the
            // previous bitmap.
            lens.setInputShader("backdrop", EMPTY_BACKDROP)
        }
        // The callback fires only on a ready/not-ready transition, not on every frame update.
        if (notify && wasReady != ready) onSourceChanged()
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        // RuntimeShader only renders on hardware-accelerated canvases, so software draws show
        // nothing.
        if (!ready || !canvas.isHardwareAccelerated || bounds.isEmpty) return
        // The radius is capped at half the shorter side; for example, radius 40 on 60 px high
        // bounds becomes 30.
        val radius = this.radius.coerceAtMost(min(bounds.width(), bounds.height()) * 0.5f)
        try {
            canvas.drawRoundRect(
                0f, 0f, bounds.width().toFloat(), bounds.height().toFloat(), radius, radius, paint,
            )
        } catch (error: RuntimeException) {
            // Posted rather than called directly, so stop and onSourceChanged run outside the draw
            // pass.
            main.post { fail(error) }
            return
        }
        if (!drawn) {
            drawn = true
            Hooks.log("CAPTURE_RECORDING_START_GLASS_REFRACTED")
        }
    }

    private fun fail(error: RuntimeException) {
        // Guards against repeated failures stopping and notifying more than once.
        if (unavailable) return
        unavailable = true
        stop()
        onSourceChanged()
        Hooks.log("CAPTURE_RECORDING_START_GLASS_RENDERER_UNAVAILABLE ${error.javaClass.simpleName}")
    }

    /**
     * Alpha and color filters are ignored; the shader output is always opaque.
     */
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}

    @Deprecated("Required by Drawable")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    private data class Region(
        val display: Int,
        val rotation: Int,
        val type: Int,
        val tag: String,
        val crop: Rect,
    ) {
        val expectedWindow = "[Window_Target:$tag]"
    }

    private companion object {
        val EMPTY_BACKDROP = LinearGradient(
            0f, 0f, 1f, 0f, Color.TRANSPARENT, Color.TRANSPARENT, Shader.TileMode.CLAMP,
        )
        val RECORDING_DIALOG_TYPES = setOf(2038, 2012)
        /**
         * A single thread shared by all instances, with an unbounded queue; the thread exits after
         * 5 s idle.
         */
        val worker = ThreadPoolExecutor(
            0, 1, 5L, TimeUnit.SECONDS, LinkedBlockingQueue(),
            ThreadFactory { Thread(it, "RecordingDialogGlass") },
        )
        /**
         * Computes the signed distance to the rounded rectangle; edge is 1 at the border and falls
         * to 0 at 3×diffusion inside. Near the border the sample point is pulled inward along the
         * nearest side's normal by up to 2.6×diffusion, and a five-tap blur is taken (weights 0.28
         * + 4×0.18 = 1). The blurred color is then mixed toward a light or dark tint at 0.78 or
         * 0.67, less 0.22×edge at the rim.
         */
        const val REFRACTION = """
            uniform shader backdrop;
            uniform float2 size;
            uniform float radius;
            uniform float diffusion;
            uniform float night;

            half4 main(float2 p) {
                float r = min(radius, min(size.x, size.y) * 0.5);
                float2 local = p - size * 0.5;
                float2 corner = abs(local) - (size * 0.5 - r);
                float2 outer = max(corner, float2(0));
                float distance = length(outer) + min(max(corner.x, corner.y), 0.0) - r;
                float edge = 1.0 - smoothstep(0.0, diffusion * 3.0, -distance);
                float2 direction = normalize(local + float2(0.001));
                if (max(corner.x, corner.y) == corner.x && corner.y <= 0.0)
                    direction = float2(sign(local.x), 0.0);
                else if (corner.x <= 0.0)
                    direction = float2(0.0, sign(local.y));
                else direction = normalize(outer + float2(0.001)) * sign(local);

                float2 q = p - direction * edge * edge * diffusion * 2.6;
                float2 d = float2(diffusion, diffusion);
                half3 color = backdrop.eval(q).rgb * 0.28;
                color += (backdrop.eval(q + d).rgb + backdrop.eval(q - d).rgb +
                          backdrop.eval(q + float2(d.x, -d.y)).rgb +
                          backdrop.eval(q + float2(-d.x, d.y)).rgb) * 0.18;
                half3 tint = mix(half3(0.91, 0.95, 0.99), half3(0.075, 0.095, 0.13), half(night));
                half3 surface = mix(color, tint, half(mix(0.78, 0.67, night) - edge * 0.22));
                return half4(surface, 1.0);
            }
        """
    }
}
