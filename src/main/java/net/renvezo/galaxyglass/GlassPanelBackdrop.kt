/*
 * Keeps a diffused capture of the screen behind a glass panel and draws it through a GlassLens.
 * observe() opens a DisplayFrame for the current root view and schedules a capture, on the
 * Choreographer when live and through the main Handler otherwise. requestSource() runs the capture
 * and diffusion on the worker executor, and complete() takes the outcome back on the main thread.
 * There it builds a Source of shaders, fades the first one in, and schedules the next capture
 * while live. draw() paints nothing until a source exists and the fade has begun, and clear()
 * deactivates the frame and drops the source.
 */
package net.renvezo.galaxyglass

import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Path
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.os.Handler
import android.view.Choreographer
import android.view.Display
import android.view.View
import java.lang.ref.WeakReference
import java.util.concurrent.Executor
import kotlin.math.min

/**
 * invalidate is called whenever mix or the source changes so the host redraws. live turns on
 * repeated captures paced by the Choreographer. useDisplayBounds sizes the capture from the
 * display's real size and also requires the root view to be shown.
 */
class GlassPanelBackdrop(
    private val main: Handler,
    private val worker: Executor,
    private val density: Float,
    private val invalidate: () -> Unit,
    private val windowType: Int = NOTIFICATION_SHADE_TYPE,
    private val live: Boolean = false,
    private val useDisplayBounds: Boolean = false,
) {
    companion object {
        private const val NOTIFICATION_SHADE_TYPE = 2040
        /**
         * Delay before the first capture of a frame, except for a live shade, which uses 0. It is
         * also the delay when restarting after a stale completion.
         */
        private const val OPEN_DELAY = 32L
        /**
         * Fixed pause between live retries after a capture came back unavailable.
         */
        private const val UNAVAILABLE_RETRY = 500L
        const val VOLUME_WINDOW_TYPE = 2020
        // When NotificationShade is the target window, the capture switches to NOTIFICATION_SHADE.
        const val BRIEF_POPUP_WINDOW_TYPE = 2227
        /**
         * A failure reason which, when no secure name is reported, marks the window as missing and
         * allows short startup retries.
         */
        private const val INVALID_SYSTEM_WINDOW = 2
    }

    /**
     * Unchanged means the diffusion produced nothing and its input did not change. SameTextures
     * means the input changed but no new textures came out. Changed carries new backdrops.
     * Unavailable covers every failed or skipped capture.
     */
    private sealed interface Update {
        data object Unchanged : Update
        data object SameTextures : Update
        data class Changed(val bitmaps: GlassPanelDiffusion.Backdrops) : Update
        data class Unavailable(
            val missingWindow: Boolean = false,
            val policy: Int? = null,
        ) : Update
    }

    private data class CaptureResult(
        val bitmap: Bitmap? = null,
        val missingWindow: Boolean = false,
        val policy: Int? = null,
    )

    /**
     * One capture session per root view, size and rotation. The root is held weakly, and active is
     * volatile because the worker reads it while the main thread clears the frame.
     */
    private class DisplayFrame(
        root: View,
        val bounds: Rect,
        val rotation: Int,
        live: Boolean,
    ) {
        val root = WeakReference(root)
        val diffusion = GlassPanelDiffusion(live)
        val cadence = GlassBackdropCadence()
        /**
         * hasCaptured decides whether the fast startup retries still apply. startupRetries counts
         * missing-window retries. lastPolicy stops the same skip reason from being logged twice in
         * a row.
         */
        var hasCaptured = false
        var startupRetries = 0
        var lastPolicy: Int? = null

        @Volatile
        var active = true
    }

    /**
     * Wraps one pair of diffused bitmaps in shaders that map bitmap pixels onto the frame's screen
     * bounds.
     */
    private class Source(
        private val bitmaps: GlassPanelDiffusion.Backdrops,
        val display: DisplayFrame,
        previous: Source?,
    ) {
        /**
         * Example: bounds 1080x2400 and a 270x600 diffuse bitmap give a scale of 4 on both axes,
         * then a shift by the bounds' origin.
         */
        private val matrix = Matrix().apply {
            setScale(
                display.bounds.width().toFloat() / bitmaps.diffuse.width,
                display.bounds.height().toFloat() / bitmaps.diffuse.height,
            )
            postTranslate(display.bounds.left.toFloat(), display.bounds.top.toFloat())
        }
        /**
         * The previous shader is reused when the display and the bitmap object are the same, so
         * unchanged textures keep their shader instance.
         */
        val diffuse: BitmapShader = if (
            previous == null || previous.display !== display ||
            previous.bitmaps.diffuse !== bitmaps.diffuse
        ) {
            shader(bitmaps.diffuse).also { it.setLocalMatrix(matrix) }
        } else previous.diffuse
        val bevel: BitmapShader = if (
            previous == null || previous.display !== display ||
            previous.bitmaps.bevel !== bitmaps.bevel
        ) {
            shader(bitmaps.bevel).also { it.setLocalMatrix(matrix) }
        } else previous.bevel
        /**
         * This is a separate shader pair, so the local-space matrix never overwrites the
         * screen-space shaders. It is created on the first local-space draw, without
         * synchronization.
         */
        val transformed: Pair<BitmapShader, BitmapShader> by lazy(LazyThreadSafetyMode.NONE) {
            shader(bitmaps.diffuse) to shader(bitmaps.bevel)
        }

        fun shadersInLocalSpace(
            screenToLocal: Matrix,
            transform: Matrix,
        ): Pair<BitmapShader, BitmapShader> {
            // The bitmap-to-screen matrix is applied first and screenToLocal second. The same pair
            // is returned on every call, so each call replaces the matrices set by the previous
            // one.
            transform.setConcat(screenToLocal, matrix)
            return transformed.also {
                it.first.setLocalMatrix(transform)
                it.second.setLocalMatrix(transform)
            }
        }

        private fun shader(bitmap: Bitmap) = BitmapShader(
            bitmap,
            Shader.TileMode.CLAMP,
            Shader.TileMode.CLAMP,
        ).also { it.setFilterMode(BitmapShader.FILTER_MODE_LINEAR) }
    }

    private class ShadeCapture {
        private val call = WindowScreenshot()

        fun read(bounds: Rect, windowType: Int): CaptureResult {
            // A null result gives an empty CaptureResult with no policy and no missing-window
            // flag. That becomes a plain Unavailable.
            val result = call.take(Display.DEFAULT_DISPLAY, windowType, bounds) ?: return CaptureResult()
            val reason = call.failedReason.invoke(result) as Int
            val secure = call.secureName.invoke(result) as? String
            val unsecured = secure.isNullOrEmpty()
            // A nonzero reason or a secure name ends the capture with policy = reason.
            // missingWindow is set only when unsecured and the reason equals
            // INVALID_SYSTEM_WINDOW. For example, a secure name with reason 0 gives policy 0 and
            // no retry.
            if (reason != 0 || !unsecured) {
                val missingWindow = unsecured && reason == INVALID_SYSTEM_WINDOW
                return CaptureResult(
                    missingWindow = missingWindow,
                    policy = reason,
                )
            }

            val target = call.targetName.invoke(result) as? String
            if (target.isNullOrBlank() || "EdgeLightingWindow" in target) return CaptureResult()
            if (windowType == VOLUME_WINDOW_TYPE &&
                (
                    "VolumePanelWindow" in target ||
                        "VolumePanelExpandWindow" in target ||
                        "VolumeStarStandardWindow" in target
                    )
            ) {
                return CaptureResult()
            }
            if ("NotificationShade" in target) {
                // The recursion ends after one step, because the second call uses
                // NOTIFICATION_SHADE_TYPE, and that returns empty when the target is again
                // NotificationShade.
                if (windowType == BRIEF_POPUP_WINDOW_TYPE) return read(bounds, NOTIFICATION_SHADE_TYPE)
                if (windowType == NOTIFICATION_SHADE_TYPE) return CaptureResult()
            }
            return CaptureResult(call.capturedBitmap.invoke(result) as? Bitmap)
        }
    }

    /**
     * If the capture helper can't be built, capture stays null. needsObservation() and observe()
     * then never start a session.
     */
    private val capture = runCatching { ShadeCapture() }.getOrElse { failure ->
        HookEntry.log("GLASS_PANEL_SOURCE_UNAVAILABLE ${failure.javaClass.simpleName}")
        null
    }
    /**
     * Only a live backdrop paces captures by frame callbacks.
     */
    private val choreographer = if (live) Choreographer.getInstance() else null
    /**
     * transform, rect and path are working objects reused by every draw().
     */
    private val transform = Matrix()
    private val rect = RectF()
    private val path = Path()
    // Working buffer reused by every observe().
    private val displaySize = Point()

    private var frame: DisplayFrame? = null
    private var source: Source? = null
    private var lens: GlassLens? = null
    private var fade: ValueAnimator? = null
    private var mix = 0f
    /**
     * Allows only one worker job at a time. It is cleared only in complete().
     */
    private var inFlight = false
    private var reported = false
    private var reportedMotion = false
    /**
     * Once set by a lens failure, nothing shown here resets it, so drawing and observing stay off.
     */
    private var lensUnavailable = false

    private val captureNextFrame = Choreographer.FrameCallback { requestSource() }

    // When not live, captures are scheduled with main.postDelayed instead of the Choreographer.
    private val capturePopup = Runnable { requestSource() }

    fun isDrawReady(): Boolean = source != null && mix > 0f && !lensUnavailable

    /**
     * True only for views under the same root view that opened the current frame.
     */
    fun isDrawReadyFor(view: View): Boolean {
        if (!isDrawReady()) return false
        val current = frame?.root?.get() ?: return false
        return current === view.rootView
    }

    fun needsObservation(): Boolean = frame == null && capture != null && !lensUnavailable

    fun observe(view: View, open: Boolean) {
        val currentDisplay = view.display
        // A closed panel or any display other than the default ends the session.
        if (!open || currentDisplay?.displayId != Display.DEFAULT_DISPLAY) {
            clear()
            return
        }

        val display = view.display ?: return
        if (capture == null || lensUnavailable) return
        val current = view.rootView
        // With useDisplayBounds the display's real size is used, otherwise the root view's size.
        if (useDisplayBounds) {
            @Suppress("DEPRECATION")
            display.getRealSize(displaySize)
        } else {
            displaySize.set(current.width, current.height)
        }
        if (displaySize.x <= 0 || displaySize.y <= 0) return
        val existing = frame
        // The same root, rotation and size keep the running session. Any change discards it and
        // starts a new frame.
        if (
            existing != null &&
            existing.root.get() === current &&
            existing.rotation == display.rotation &&
            existing.bounds.width() == displaySize.x &&
            existing.bounds.height() == displaySize.y
        ) {
            return
        }
        clear()
        frame = DisplayFrame(
            current,
            Rect(0, 0, displaySize.x, displaySize.y),
            display.rotation,
            live,
        )
        schedule(
            if (windowType == NOTIFICATION_SHADE_TYPE && live) {
                0L
            } else {
                OPEN_DELAY
            },
        )
    }

    /**
     * The pending callback is removed before posting, so a new schedule replaces an earlier one
     * and at most one capture waits.
     */
    private fun schedule(delay: Long) {
        val handler = choreographer
        if (handler != null) {
            handler.removeFrameCallback(captureNextFrame)
            handler.postFrameCallbackDelayed(captureNextFrame, delay)
            return
        }
        main.removeCallbacks(capturePopup)
        main.postDelayed(capturePopup, delay)
    }

    private fun requestSource() {
        val session = frame ?: return
        val shade = capture ?: return
        // A capture already running is left alone. For the current frame, its completion schedules
        // the next one when live.
        if (inFlight) return
        if (!hasVisibleRoot(session)) {
            clear()
            return
        }
        inFlight = true

        // The IWindowManager capture and the diffusion run on the worker thread; only the result goes back to the main thread.
        worker.execute {
            // A frame cleared while queued is reported as Unavailable without capturing.
            val outcome = if (!session.active) Update.Unavailable() else readSource(shade, session)
            main.post { complete(session, outcome) }
        }
    }

    // Runs on the worker thread. It completes the bitmap capture and the diffusion, and does not
    // touch view state (cadence / view / invalidate).
    private fun readSource(
        shade: ShadeCapture,
        session: DisplayFrame,
    ): Update {
        return try {
            val result = shade.read(session.bounds, windowType)
            val captured = result.bitmap ?: return Update.Unavailable(
                missingWindow = result.missingWindow,
                policy = result.policy,
            ).also {
                // When nothing was captured, the diffusion forgets its previous input.
                session.diffusion.forgetPrevious()
            }
            try {
                if (!session.active) return Update.Unavailable()
                // apply returns null when it has no new backdrops to publish.
                val computed = session.diffusion.apply(captured)
                when {
                    computed != null -> Update.Changed(computed)
                    session.diffusion.inputChanged -> Update.SameTextures
                    else -> Update.Unchanged
                }
            } finally {
                // The captured bitmap is always recycled, even on the early return above. Only the
                // diffusion output may outlive this call.
                captured.recycle()
            }
        } catch (_: Exception) {
            // Any failure also resets the diffusion's previous input before reporting Unavailable.
            session.diffusion.forgetPrevious()
            Update.Unavailable()
        }
    }

    private fun complete(session: DisplayFrame, update: Update) {
        inFlight = false
        // A stale or hidden session's new bitmaps are recycled, since they were never published.
        // If a newer frame replaced it, that frame is scheduled, because requestSource skipped it
        // while inFlight was set.
        if (frame !== session || !hasVisibleRoot(session)) {
            if (update is Update.Changed) update.bitmaps.recycleUnpublished()
            if (frame === session) clear() else if (frame != null) schedule(OPEN_DELAY)
            return
        }

        when (update) {
            Update.Unchanged -> {
                session.cadence.recordIdenticalFrame()
            }
            Update.SameTextures -> {
                session.cadence.reset()
            }
            is Update.Changed -> {
                session.hasCaptured = true
                session.cadence.reset()
                session.lastPolicy = null
                val entering = source == null
                // The old source is passed in so unchanged bitmaps keep their shaders.
                source = Source(update.bitmaps, session, source)
                if (!reported) {
                    reported = true
                    HookEntry.log("GLASS_PANEL_SOURCE type=$windowType ${update.bitmaps.diffuse.width}x${update.bitmaps.diffuse.height}")
                }
                // The first source fades mix from 0 to 1 over 120 ms. Each step redraws.
                if (entering) {
                    fade = ValueAnimator.ofFloat(0f, 1f).apply {
                        duration = 120L
                        addUpdateListener {
                            mix = it.animatedValue as Float
                            invalidate()
                        }
                        start()
                    }
                } else {
                    // Logs once that an existing source was updated while live.
                    if (live && !reportedMotion) {
                        reportedMotion = true
                        HookEntry.log("GLASS_PANEL_LIVE_UPDATED")
                    }
                    invalidate()
                }
            }
            is Update.Unavailable -> {
                session.cadence.reset()
                if (source != null) {
                    clearSource()
                    invalidate()
                }
                // A policy is logged only when it differs from the last one seen for this session.
                if (update.policy != null && update.policy != session.lastPolicy) {
                    HookEntry.log("GLASS_PANEL_SOURCE_SKIPPED policy=${update.policy}")
                }
                session.lastPolicy = update.policy
                // A live shade with no capture yet gets 2 missing-window retries 16 ms apart.
                // Every other case gets 1 retry after 80 ms. After that, a live session falls back
                // to UNAVAILABLE_RETRY and a non-live one stops.
                val fastStartup = live && windowType == NOTIFICATION_SHADE_TYPE && !session.hasCaptured
                val allowedRetries = if (fastStartup) 2 else 1
                if (update.missingWindow && session.startupRetries < allowedRetries) {
                    session.startupRetries++
                    val retryDelay = if (fastStartup) 16L else 80L
                    schedule(retryDelay)
                    return
                }
            }
        }

        // A non-live backdrop captures once per observe(). A session that changed during handling
        // is not rescheduled here.
        if (!live || frame !== session) return
        // When nothing was captured, retries at a fixed interval; otherwise GlassBackdropCadence is
        // given the display's refresh rate and picks the next interval.
        val nextDelay = if (update is Update.Unavailable) {
            UNAVAILABLE_RETRY
        } else {
            session.cadence.delayMillis(
                session.root.get()?.display?.refreshRate,
            )
        }
        schedule(nextDelay)
    }

    private fun hasVisibleRoot(session: DisplayFrame): Boolean {
        val current = session.root.get() ?: return false
        // A weakly held root that was collected counts as not visible.
        return current.isAttachedToWindow && (!useDisplayBounds || current.isShown)
    }

    /**
     * Returns true only when the lens painted. Positions are in the canvas's coordinates, and
     * screenX/screenY place the panel on screen for screen-space sampling.
     */
    fun draw(
        canvas: Canvas,
        screenX: Float,
        screenY: Float,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        radii: FloatArray,
        strength: Int,
        dark: Boolean,
        tint: Float,
        opacity: Float,
        screenToLocal: Matrix? = null,
        outline: Path? = null,
    ): Boolean {
        val panelSource = source ?: return false
        if (lensUnavailable || mix <= 0f || opacity <= 0f || right <= left || bottom <= top) return false
        return try {
            // The lens is created on first draw and kept until a failure.
            val panelLens = lens ?: GlassLens(density).also { lens = it }
            val localSources = screenToLocal?.let { panelSource.shadersInLocalSpace(it, transform) }
            // Without an outline, the shape is a rounded rect from radii, which uses eight values
            // per Path.addRoundRect. The lens's single radius is the smaller of the top-left pair.
            val panelShape = outline ?: path.also {
                rect.set(left, top, right, bottom)
                it.rewind()
                it.addRoundRect(rect, radii, Path.Direction.CW)
            }
            // The lens alpha is mix times opacity. For example, 0.5 during the fade with opacity
            // 0.8 gives 0.4. immutableInputs is true only when the shared screen-space shaders are
            // passed.
            panelLens.draw(
                canvas,
                localSources?.first ?: panelSource.diffuse,
                left,
                top,
                right,
                bottom,
                min(radii[0], radii[1]),
                strength,
                dark,
                mix * opacity,
                tint,
                panel = true,
                outline = panelShape,
                bevelBackdrop = localSources?.second ?: panelSource.bevel,
                radii = radii,
                immutableInputs = localSources == null,
                // A shader in local coordinates gets no on-screen offset.
                sampleX = if (localSources == null) screenX else 0f,
                sampleY = if (localSources == null) screenY else 0f,
            )
            true
        } catch (error: RuntimeException) {
            lensUnavailable = true
            lens = null
            clear()
            HookEntry.log("GLASS_PANEL_LENS_UNAVAILABLE ${error.javaClass.simpleName}")
            false
        }
    }

    /**
     * Marks the frame inactive so a queued worker job returns Unavailable, and removes both kinds
     * of pending capture. inFlight is left for complete() to reset.
     */
    fun clear() {
        if (frame == null && source == null) return
        frame?.active = false
        frame = null
        choreographer?.removeFrameCallback(captureNextFrame)
        main.removeCallbacks(capturePopup)
        clearSource()
    }

    /**
     * Setting mix to 0 makes isDrawReady() false until a new source fades in.
     */
    private fun clearSource() {
        fade?.cancel()
        fade = null
        mix = 0f
        source = null
        lens?.clearBackdrop()
    }

}
