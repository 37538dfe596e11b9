/*
 * Gives a dialog's "parentPanel" view a glass look: a window-capture backdrop layered into its
 * background when that is ready, otherwise a reflective Samsung view blur, plus a drawn rim
 * overlay and a lowered stock background alpha. attach reads the corner radius and the FLAG_SECURE
 * bit, then starts a Session that becomes the single active one. The session re-runs update on
 * attach, layout, the reduce-transparency setting and runtime option changes, and undoes every
 * change when any condition fails or the panel detaches. Errors are logged only once per instance.
 */
package net.renvezo.galaxyglass

import android.app.Dialog
import android.content.ContentResolver
import android.database.ContentObserver
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import androidx.core.graphics.ColorUtils
import kotlin.math.roundToInt
import net.renvezo.galaxyglass.hook.Hooks

class RecordingStartGlass(private val runtime: GlassCaptureRuntime) {
    private companion object {
        const val REDUCE_TRANSPARENCY = "accessibility_reduce_transparency"
    }

    private val main = Handler(Looper.getMainLooper())
    private var active: Session? = null
    private var reportedFailure = false

    /**
     * Reflection lookups run once on first use; if they throw, this stays null and the blur path
     * is skipped for this instance.
     */
    private val blur by lazy { runCatching(::SamsungViewBlur).getOrNull() }
    /**
     * If construction throws, this is null and every session skips the captured backdrop.
     */
    private val capture by lazy { runCatching(::WindowBackdropCapture).getOrNull() }

    init {
        // Posting keeps update on the main thread, whatever thread reports the option change.
        runtime.onOptionsChanged { main.post { active?.update() } }
    }

    fun readyForHotReload(): Boolean = active == null

    /**
     * Pending posts are dropped first, so no queued update runs after the session has restored the
     * panel.
     */
    fun close() {
        main.removeCallbacksAndMessages(null)
        active?.close()
    }

    fun attach(dialog: Dialog, captureBackdrop: Boolean = true) {
        val window = dialog.window ?: return
        val resources = window.context.resources
        val panel = dialog.findViewById<View>(
            resources.getIdentifier("parentPanel", "id", runtime.context.packageName)
        ) ?: return
        // Attaching the same panel again is a no-op, so listeners and the observer are not
        // registered twice.
        if (active?.panel === panel) return

        // The previous panel is restored before a new session takes over, as only one session is
        // active.
        active?.close()
        val cornerId = resources.getIdentifier(
            "sesl_dialog_background_corner_radius",
            "dimen",
            runtime.context.packageName
        )
        val density = resources.displayMetrics.density
        // Falls back to 26dp when the dimen is absent, e.g. density 3 gives 78px.
        val corner = (if (cornerId != 0) resources.getDimension(cornerId) else 26f * density)
        // Secure windows get no capture and no blur, and their stock alpha stays untouched (floor
        // 1).
        val secure = (window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0
        val session = Session(panel, density, corner, secure, window.decorView.background.findPlate(), captureBackdrop)
        // Must be set before start, because update returns at once unless this session is active.
        active = session
        try {
            session.start()
        } catch (error: Exception) {
            runCatching { session.close() }
            reportFailure(error)
        }
    }

    /**
     * Unwraps any depth of InsetDrawable to reach the GradientDrawable plate; any other type
     * yields null.
     */
    private fun android.graphics.drawable.Drawable?.findPlate(): GradientDrawable? = when (this) {
        is GradientDrawable -> this
        is InsetDrawable -> drawable.findPlate()
        else -> null
    }

    private fun reportFailure(error: Throwable) {
        if (reportedFailure) return
        reportedFailure = true
        Hooks.log("Recording start glass unavailable: ${error.javaClass.simpleName}")
    }

    private inner class Session(
        val panel: View,
        val density: Float,
        val corner: Float,
        val secure: Boolean,
        val stock: GradientDrawable?,
        captureBackdrop: Boolean,
    ) : View.OnAttachStateChangeListener, View.OnLayoutChangeListener {
        private val resolver: ContentResolver = panel.context.contentResolver
        private val chrome = Rim(density, corner)
        /**
         * The stock state is read before any change, so restore can return the plate to its first
         * alpha.
         */
        private val stockColor = stock?.color
        private val stockAlpha = stock?.alpha ?: 255
        /**
         * Built on first use; null for secure windows, when capture is off or unavailable, or when
         * construction fails. The backdrop is given update as its callback.
         */
        private val backdrop by lazy {
            val windowCapture = if (secure || !captureBackdrop) null else capture
            if (windowCapture == null) null
            else runCatching {
                RecordingDialogBackdrop(panel, main, corner, density, windowCapture, ::update)
            }.onFailure(::reportFailure).getOrNull()
        }
        /**
         * Blur object we set, compared by identity with the view's current blur to tell ours from
         * someone else's.
         */
        private var blurInfo: Any? = null
        private var blurTone: Int? = null
        /**
         * Once the view refuses a blur, this session never tries again.
         */
        private var blurRejected = false
        private var glassBackground: Drawable? = null
        private var originalBackground: Drawable? = null
        /**
         * Last alpha we wrote; restore resets the plate only if it still holds this value.
         */
        private var appliedAlpha: Int? = null
        private var styled = false
        private val settings = object : ContentObserver(main) {
            override fun onChange(selfChange: Boolean) = update()
        }

        fun start() {
            panel.addOnAttachStateChangeListener(this)
            panel.addOnLayoutChangeListener(this)
            resolver.registerContentObserver(Settings.System.getUriFor(REDUCE_TRANSPARENCY), false, settings)
            update()
        }

        fun update() {
            // A closed or replaced session ignores late callbacks.
            if (active !== this) return
            try {
                val reduceTransparency = Settings.System.getInt(resolver, REDUCE_TRANSPARENCY, 0) != 0
                // Any failing condition, including a zero-sized panel, undoes the styling instead
                // of drawing.
                if (!runtime.enabled || reduceTransparency || !panel.isAttachedToWindow ||
                    panel.width <= 0 || panel.height <= 0
                ) {
                    restore()
                    return
                }

                val dark = panel.resources.configuration.isNightModeActive
                val panelBackdrop = backdrop?.apply {
                    this.dark = dark
                    start()
                }
                // Until the backdrop reports ready, the blur is used as a fallback; the two are
                // never installed together.
                val backdropLive = panelBackdrop?.ready == true
                val samsungBlur = if (backdropLive) {
                    clearBlur()
                    installBackdrop(requireNotNull(panelBackdrop))
                    false
                } else {
                    removeBackdrop()
                    updateBlur(dark)
                }
                // Lowers the stock background's opacity with the effect strength
                val floor = if (secure) 1f else if (backdropLive) 0.72f else if (samsungBlur) 0.78f else if (dark) 0.89f else 0.92f
                val replacement = (1f - floor) * runtime.strength / 100f *
                    runtime.stockTransparency
                // Clamping keeps the alpha at or below the plate's original value.
                val alpha = (stockAlpha * (1f - replacement)).roundToInt().coerceIn(0, stockAlpha)
                // mutate stops the alpha change from reaching other drawables that share the
                // plate's state; the write happens only when the value changed.
                if (stock != null && appliedAlpha != alpha) {
                    stock.mutate().alpha = alpha
                    appliedAlpha = alpha
                }
                chrome.resize(panel.width, panel.height, dark)
                panel.overlay.add(chrome)
                // Logged only on the first styled pass after a restore.
                if (!styled) Hooks.log("CAPTURE_RECORDING_START_GLASS_APPLIED blur=$samsungBlur stock=${stock != null}")
                styled = true
            } catch (error: Exception) {
                // Any error leaves the panel in its stock state.
                runCatching { restore() }
                reportFailure(error)
            }
        }

        /**
         * Returns true only when our Samsung blur is on the panel.
         */
        private fun updateBlur(dark: Boolean): Boolean {
            if (secure || blurRejected) return false
            val blur = blur ?: return false
            val current = blur.current(panel)
            // A blur set by someone else is left alone.
            if (current != null && current !== blurInfo) return false
            if (panel.background != null) return false

            // Makes the stock background colour slightly translucent to tint the blur
            val tintBase = stockColor?.getColorForState(panel.drawableState, stockColor.defaultColor)
                ?: if (dark) 0xff222731.toInt() else 0xffedf2f7.toInt()
            // E.g. dark mode with stockTransparency 1 gives 50, so the tint alpha is 205.
            val tintAlpha = ((if (dark) 50 else 38) * runtime.stockTransparency).roundToInt()
            val tint = ColorUtils.setAlphaComponent(
                tintBase,
                (255 - tintAlpha).coerceIn(0, 255),
            )
            // Same blur and same tint: nothing to redo.
            if (blurInfo != null && current === blurInfo && blurTone == tint) return true
            if (blurInfo != null) clearBlur()
            // Blur radius 23dp, e.g. 69px at density 3.
            blurInfo = blur.apply(panel, (23f * density).roundToInt(), corner, tint)
            blurTone = tint.takeIf { blurInfo != null }
            // A null result means the view did not keep the blur.
            blurRejected = blurInfo == null
            return blurInfo != null
        }

        private fun clearBlur() {
            val current = blurInfo ?: return
            blurInfo = null
            blurTone = null
            // Clears only if the view still holds our blur, so a blur set by another party
            // survives.
            if (blur?.current(panel) === current) blur?.clear(panel)
        }

        private fun installBackdrop(effect: RecordingDialogBackdrop) {
            if (glassBackground != null && panel.background === glassBackground) return
            originalBackground = panel.background
            // The original background stays underneath the effect; stacked padding keeps the
            // layers' padding apart.
            glassBackground = if (originalBackground == null) effect else LayerDrawable(arrayOf(originalBackground, effect)).apply {
                setPaddingMode(LayerDrawable.PADDING_MODE_STACK)
            }
            setBackground(glassBackground)
        }

        private fun removeBackdrop() {
            if (glassBackground != null && panel.background === glassBackground) setBackground(originalBackground)
            glassBackground = null
            originalBackground = null
        }

        /**
         * Setting a background can replace the padding with the drawable's own, so the saved
         * padding is put back.
         */
        private fun setBackground(drawable: Drawable?) {
            val start = panel.paddingStart
            val top = panel.paddingTop
            val end = panel.paddingEnd
            val bottom = panel.paddingBottom
            panel.background = drawable
            panel.setPaddingRelative(start, top, end, bottom)
        }

        private fun restore() {
            removeBackdrop()
            backdrop?.stop()
            panel.overlay.remove(chrome)
            if (stock?.alpha == appliedAlpha) stock?.alpha = stockAlpha
            appliedAlpha = null
            clearBlur()
            styled = false
        }

        fun close() {
            runCatching { restore() }
            panel.removeOnAttachStateChangeListener(this)
            panel.removeOnLayoutChangeListener(this)
            resolver.unregisterContentObserver(settings)
            // Only clears active if no newer session has replaced this one.
            if (active === this) active = null
        }

        override fun onViewAttachedToWindow(view: View) = update()

        /**
         * Detaching ends the session; the panel is styled again only through a new attach.
         */
        override fun onViewDetachedFromWindow(view: View) = close()

        override fun onLayoutChange(
            view: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int,
        ) = update()
    }

    /**
     * Overlay drawable that fills an inset rounded rectangle with a diagonal gradient and strokes
     * its edge with another.
     */
    private inner class Rim(
        private val density: Float,
        private val corner: Float,
    ) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val area = RectF()
        private var light: LinearGradient? = null
        private var edge: LinearGradient? = null
        private var dark = false
        private var tint = -1
        private var drawn = false

        fun resize(width: Int, height: Int, night: Boolean) {
            // Shaders are rebuilt only when the size, night mode or runtime tint changed.
            if (bounds.width() == width && bounds.height() == height &&
                dark == night && tint == runtime.tint
            ) return
            setBounds(0, 0, width, height)
            dark = night
            tint = runtime.tint
            // E.g. density 3 gives a 4.65px inset on every side.
            val inset = 1.55f * density
            area.set(inset, inset, width - inset, height - inset)
            val face = if (dark) 0x24b3d8ff else 0x3effffff
            // Runs from the top-left towards 32% of the width and 90% of the height; clamped
            // beyond those points.
            light = LinearGradient(
                0f,
                inset,
                width * 0.32f,
                height * 0.90f,
                intArrayOf(tinted(face), Color.TRANSPARENT, tinted(0x140c1830)),
                floatArrayOf(0f, 0.46f, 1f),
                Shader.TileMode.CLAMP,
            )
            edge = LinearGradient(
                0f,
                inset,
                width * 0.80f,
                height.toFloat(),
                intArrayOf(0x91e6f3ff.toInt(), 0x25dceafa, 0x4b6ea0cd),
                floatArrayOf(0f, 0.48f, 1f),
                Shader.TileMode.CLAMP,
            )
            invalidateSelf()
        }

        /**
         * Scales the colour's alpha by faceTint, e.g. alpha 0x3e (62) at faceTint 0.5 gives 31.
         */
        private fun tinted(color: Int) = ColorUtils.setAlphaComponent(
            color,
            (Color.alpha(color) * runtime.faceTint).roundToInt().coerceIn(0, 255),
        )

        override fun draw(canvas: Canvas) {
            if (area.isEmpty) return
            // The corner is shrunk by the inset so the rim follows the panel's curve; never below
            // zero.
            val filletRadius = (corner - 1.55f * density).coerceAtLeast(0f)
            paint.style = Paint.Style.FILL
            paint.shader = light
            canvas.drawRoundRect(area, filletRadius, filletRadius, paint)

            paint.style = Paint.Style.STROKE
            // The alpha is reset because the fill pass leaves paint state behind.
            paint.alpha = 255
            paint.strokeWidth = 0.85f * density
            paint.shader = edge
            canvas.drawRoundRect(area, filletRadius, filletRadius, paint)
            // Reports the first draw to the runtime once per rim.
            if (!drawn) {
                drawn = true
                runtime.didDraw()
                Hooks.log("CAPTURE_RECORDING_START_GLASS_DRAWN")
            }
        }

        /**
         * Alpha and colour filters from the overlay are ignored.
         */
        override fun setAlpha(alpha: Int) = Unit
        override fun setColorFilter(colorFilter: ColorFilter?) = Unit

        @Deprecated("Required by Drawable")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
