/*
 * Draws a frosted glass plate behind the home dock's icon row by installing a custom Drawable as
 * the background of each watched ViewGroup. The outer class keeps a weak map from view to Dock.
 * Each Dock listens to its view's tree observer while attached, measures the icon row through
 * reflected icon methods, and creates or updates a Plate. The Plate uses GlassDockStream when the
 * host is a RelativeLayout that the stream supports. Otherwise it uses a wallpaper texture drawn
 * through GlassLens, or else the platform background blur drawable, and then paints the material
 * on top. One shared failed flag, set by any dock's exception, turns off every dock of the
 * instance.
 */
package net.renvezo.galaxyglass

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Handler
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.widget.RelativeLayout
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import java.util.concurrent.Executor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import net.renvezo.galaxyglass.compat.DexSymbols

/**
 * The level and dark suppliers are read again on each update and draw, and a level of zero or less
 * hides the plate. Because getMethod throws when a method is absent, a missing icon method makes
 * construction fail rather than failing later inside each dock.
 */
internal class CompactGlassDock(
    context: Context,
    loader: ClassLoader,
    private val main: Handler,
    private val worker: Executor,
    private val level: () -> Int,
    private val dark: () -> Boolean,
    private val material: GlassMaterial,
    private val onDrawn: () -> Unit,
    contract: GlassDockContract? = null
) {
    /**
     * Keys are weak, so a dock goes away with its view, and Dock holds the view only weakly so its
     * value does not keep its key reachable. Entries are not removed on detach, only by close.
     */
    private val holders = WeakHashMap<ViewGroup, Dock>()
    /**
     * The icon class comes from the contract's iconCenter owner when a contract is given, and
     * otherwise is looked up by name through the supplied loader.
     */
    private val iconView = contract?.iconCenter?.declaringClass
        ?: DexSymbols.findClass("com.honeyspace.ui.common.iconview.IconViewImpl", false, loader)
    private val iconCenter = contract?.iconCenter ?: iconView.getMethod("getCenterPosition")
    private val iconStyle = contract?.iconStyle ?: iconView.getMethod("getItemStyle")
    private val itemSize = contract?.itemSize ?: iconStyle.returnType.getMethod("getItemSize")
    /**
     * This flag is set by the first exception in any Dock.update and is never reset, so one
     * failure restores and disables every dock.
     */
    private var failed = false
    /**
     * The value is null when the hidden blur methods cannot be resolved, and plates then draw with
     * no native blur fallback.
     */
    private val nativeBlur = runCatching { NativeBlur() }.getOrNull()
    /**
     * A null reader also disables the lens and wallpaper texture path in every Plate.
     */
    private val wallpaperReader = runCatching {
        GlassDockWallpaper.Reader(context)
    }.onFailure {
        HookEntry.log("GLASS_HOME_DOCK_WALLPAPER_UNAVAILABLE ${it.javaClass.simpleName}")
    }.getOrNull()

    /**
     * Calling this again for the same view does nothing. A view that is not yet attached is only
     * started by the attach listener.
     */
    fun watch(view: ViewGroup) {
        if (holders.containsKey(view)) return
        holders[view] = Dock(view).also { dock ->
            view.addOnAttachStateChangeListener(dock.attachment)
            if (view.isAttachedToWindow) dock.start()
        }
    }

    /**
     * Detaches each listener and restores each background before the map is emptied, so no plate
     * stays installed after close.
     */
    fun close() {
        holders.toList().forEach { (view, dock) ->
            view.removeOnAttachStateChangeListener(dock.attachment)
            dock.stop()
        }
        holders.clear()
    }

    fun refresh() {
        holders.values.toList().forEach { it.refresh() }
    }

    fun wallpaperChanged() {
        holders.values.toList().forEach { it.wallpaperChanged() }
    }

    fun clearBackdrops(afterTransition: Boolean) {
        holders.values.toList().forEach { it.clearBackdrop(afterTransition) }
    }

    /**
     * Per-view state. The scratch rects and location arrays are reused on every measure to avoid
     * allocating during layout.
     */
    private inner class Dock(view: ViewGroup) {
        private val host = WeakReference(view)
        private val density = view.resources.displayMetrics.density
        private val iconRow = Rect()
        private val bounds = Rect()
        private val hostLocation = IntArray(2)
        private val iconLocation = IntArray(2)
        private val rootLocation = IntArray(2)
        /**
         * The largest measured icon side in pixels, which sets the scale for the gap, margin and
         * radius.
         */
        private var largestIcon = 0
        private var radius = 0f
        private var plate: Plate? = null
        /**
         * This holds the observer the listeners were added to. start compares it with the view's
         * current observer, so it neither registers twice nor keeps listening on a replaced
         * observer.
         */
        private var observer: ViewTreeObserver? = null
        private val listener = ViewTreeObserver.OnGlobalLayoutListener { update() }
        private val focusListener =
            ViewTreeObserver.OnWindowFocusChangeListener { plate?.updateBackdrop() }
        private val visibilityListener = ViewTreeObserver.OnWindowVisibilityChangeListener {
            // When the window becomes visible the plate is refreshed, and otherwise the backdrop
            // is dropped with afterTransition set to true.
            if (it == View.VISIBLE) refresh() else clearBackdrop(true)
        }
        /**
         * Re-aligns the stream before every frame. Returning true lets the frame draw.
         */
        private val preDrawListener = ViewTreeObserver.OnPreDrawListener {
            plate?.alignBackdrop()
            true
        }
        /**
         * The retry passes false, so a second failed measure restores the plate instead of
         * scheduling yet another retry.
         */
        private val retryLayout = Runnable { update(false) }
        private val scrollListener = ViewTreeObserver.OnScrollChangedListener {
            // Scrolling only marks the wallpaper dirty, and Plate.wallpaperMoved skips even that
            // while the stream is supported.
            plate?.wallpaperMoved()
        }
        val attachment = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) = start()
            override fun onViewDetachedFromWindow(view: View) = stop()
        }

        fun start() {
            val view = host.get() ?: return
            val current = view.viewTreeObserver
            // Listeners are moved only when the observer changed and the new one is still alive.
            // update runs in either case.
            if (observer !== current && current.isAlive) {
                removeListeners()
                current.addOnGlobalLayoutListener(listener)
                current.addOnWindowFocusChangeListener(focusListener)
                current.addOnWindowVisibilityChangeListener(visibilityListener)
                current.addOnPreDrawListener(preDrawListener)
                current.addOnScrollChangedListener(scrollListener)
                observer = current
            }
            update()
        }

        fun stop() {
            removeListeners()
            restore()
        }

        private fun removeListeners() {
            // A dead observer is skipped, but the reference is still cleared so start can register
            // again.
            observer?.takeIf { it.isAlive }?.let {
                it.removeOnGlobalLayoutListener(listener)
                it.removeOnWindowFocusChangeListener(focusListener)
                it.removeOnWindowVisibilityChangeListener(visibilityListener)
                it.removeOnPreDrawListener(preDrawListener)
                it.removeOnScrollChangedListener(scrollListener)
            }
            observer = null
        }

        fun refresh() {
            update()
            plate?.updateBackdrop()
            plate?.invalidateSelf()
        }

        fun wallpaperChanged() {
            plate?.wallpaperMoved(true)
        }

        fun clearBackdrop(afterTransition: Boolean) {
            plate?.clearBackdrop(afterTransition)
        }

        fun update(keepDuringLayout: Boolean = true) {
            val view = host.get() ?: return
            // Hides the plate when the level is zero or less, after any failure, when detached, or
            // on any display but the default one.
            if (level() <= 0 || failed || !view.isAttachedToWindow || view.display?.displayId != Display.DEFAULT_DISPLAY) {
                restore()
                return
            }
            // Another background owns the view; leave it alone.
            if (view.background != plate) {
                // If our plate is no longer the background, it is dropped. When another drawable
                // took its place, the view is left alone. With no plate and no background, both
                // sides are null and this block is skipped.
                restore()
                if (view.background != null) return
            }
            try {
                if (!measure(view)) {
                    // Keep the current plate while a layout pass is in flight and retry later.
                    if (keepDuringLayout && plate != null && view.isShown) {
                        // The hasCallbacks check keeps repeated layout passes from stacking
                        // retries. Only one delayed retry is pending at a time.
                        if (!main.hasCallbacks(retryLayout)) {
                            main.postDelayed(retryLayout, 280L)
                        }
                    } else {
                        restore()
                    }
                    return
                }
                // A successful measure cancels any retry that is still pending.
                main.removeCallbacks(retryLayout)
                // The plate is created lazily and installed through setBackground, which keeps the
                // view's padding.
                val current = plate ?: Plate(view).also {
                    plate = it
                    setBackground(view, it)
                }
                // Plate.update returns early when bounds, radius and level are all unchanged, so
                // calling it on every layout pass costs little.
                current.update(bounds, radius, level())
            } catch (exception: Exception) {
                // Any exception disables all docks through the shared flag, logging only the
                // exception class.
                failed = true
                restore()
                HookEntry.log("GLASS_DOCK_UNAVAILABLE ${exception.javaClass.simpleName}")
            }
        }

        // Fits the plate around the icon row, inside the navigation bar insets of the root view.
        private fun measure(view: ViewGroup): Boolean {
            if (view.width <= 0 || view.height <= 0) return false
            iconRow.setEmpty()
            largestIcon = 0
            // The host position is captured first because measureIcon uses it as the origin for
            // every icon rectangle.
            view.getLocationInWindow(hostLocation)
            for (index in 0 until view.childCount) measureIcon(view.getChildAt(index))
            // Returns false when no visible icon was found.
            if (iconRow.isEmpty) return false

            val windowInsets = view.rootWindowInsets
            val insets = windowInsets?.getInsetsIgnoringVisibility(
                WindowInsets.Type.navigationBars()
            )
            val root = view.rootView
            root.getLocationInWindow(rootLocation)
            // These are the host's offsets inside the root view. They convert the root-relative
            // safe edges into host coordinates.
            val leadingHost = hostLocation[0] - rootLocation[0]
            val topHost = hostLocation[1] - rootLocation[1]
            // Example: with a root 1080 wide, no side insets and the host at x 0 and 1080 wide,
            // safeLeft is 0 and safeRight is 1080.
            val safeLeft = (insets?.left ?: 0).minus(leadingHost).coerceAtLeast(0)
            val safeRight = root.width
                .minus(insets?.right ?: 0)
                .minus(leadingHost)
                .coerceAtMost(view.width)
            val safeBottom = root.height
                .minus(insets?.bottom ?: 0)
                .minus(topHost)
                .coerceAtMost(view.height)
            // The whole icon row must lie inside the safe region. Otherwise no plate is sized, and
            // update either retries or restores.
            if (safeLeft >= safeRight || safeBottom <= 0 ||
                iconRow.left < safeLeft || iconRow.right > safeRight ||
                iconRow.top < 0 || iconRow.bottom > safeBottom
            ) return false
            // Example: a largest icon of 160 px gives a scale of 2. innerGap is then 34, capped by
            // the smaller free space beside the row, margin is 52, and height is 160 + 104 = 264,
            // capped by safeBottom.
            val scale = largestIcon / 80f
            val innerGap = (17f * scale)
                .roundToInt()
                .coerceAtMost(min(iconRow.left - safeLeft, safeRight - iconRow.right))
            val margin = 26f * scale
            val height = (iconRow.height() + margin * 2f)
                .roundToInt()
                .coerceAtMost(safeBottom)
            // Centres the plate on the row. Because height never exceeds safeBottom and safeBottom
            // is positive, the range passed to coerceIn is never inverted.
            val containerTop = (iconRow.exactCenterY() - height / 2f)
                .roundToInt()
                .coerceIn(0, safeBottom - height)
            bounds.set(
                safeLeft + innerGap,
                containerTop,
                safeRight - innerGap,
                containerTop + height
            )
            // Uses the larger of the two bottom screen corner radii, or 0 when the insets report
            // none.
            val systemRadius = maxOf(
                windowInsets?.getRoundedCorner(
                    android.view.RoundedCorner.POSITION_BOTTOM_LEFT
                )?.radius ?: 0,
                windowInsets?.getRoundedCorner(
                    android.view.RoundedCorner.POSITION_BOTTOM_RIGHT
                )?.radius ?: 0
            )
            val iconCurve = largestIcon * 0.26f
            // Example: a system radius of 100 and an innerGap of 34 give 66, while 160 × 0.26 + 52
            // gives 93.6. The larger value minus 12 gives 81.6, which rounds to 82 and is then
            // capped at half the plate's shorter side.
            radius = maxOf((systemRadius - innerGap).toFloat(), iconCurve + margin)
                .minus(6f * scale)
                .roundToInt()
                .coerceIn(0, minOf(bounds.width(), height) / 2)
                .toFloat()
            return !bounds.isEmpty
        }

        private fun measureIcon(child: View) {
            // Hidden and zero-sized children are skipped together with their whole subtree.
            if (child.visibility != View.VISIBLE || child.width <= 0 || child.height <= 0) return
            if (iconView.isInstance(child)) {
                val style = iconStyle.invoke(child) ?: return
                val size = itemSize.invoke(style) as Int
                val center = iconCenter.invoke(child) as? Point ?: return
                // Sizes at or below zero, or above 128 dp, are ignored. For example, at density
                // 2.75 the limit is 352 px.
                if (size <= 0 || size > 128f * density) return
                child.getLocationInWindow(iconLocation)
                // Builds a square of the item size centred on the reported icon centre and shifts
                // it from window coordinates into host coordinates.
                val left = iconLocation[0] - hostLocation[0] + center.x - size / 2
                val top = iconLocation[1] - hostLocation[1] + center.y - size / 2
                iconRow.union(left, top, left + size, top + size)
                largestIcon = max(largestIcon, size)
            } else if (child is ViewGroup) {
                // Views that are not icons are searched recursively, so icons nested in containers
                // still count toward the row.
                for (index in 0 until child.childCount) measureIcon(child.getChildAt(index))
            }
        }

        private fun restore() {
            // plate is cleared before close, so anything that runs during close sees no plate. The
            // background is reset only if it is still this plate.
            main.removeCallbacks(retryLayout)
            val current = plate ?: return
            plate = null
            current.close()
            val view = host.get() ?: return
            if (view.background == current) setBackground(view, null)
        }

        // Setting a background may reset the padding; put the old padding back.
        private fun setBackground(view: ViewGroup, value: Drawable?) {
            val start = view.paddingStart
            val top = view.paddingTop
            val end = view.paddingEnd
            val bottom = view.paddingBottom
            view.background = value
            // Padding is reapplied only when changing the background actually changed it.
            if (start != view.paddingStart || top != view.paddingTop ||
                end != view.paddingEnd || bottom != view.paddingBottom
            ) {
                view.setPaddingRelative(start, top, end, bottom)
            }
        }
    }

    /**
     * Reaches the hidden view-root background blur through reflection. If any method cannot be
     * resolved, the constructor throws and nativeBlur stays null.
     */
    private class NativeBlur {
        private val root = View::class.java.getMethod("getViewRootImpl")
        private val create = root.returnType.getMethod("createBackgroundBlurDrawable")
        private val radius = create.returnType.getMethod("setBlurRadius", Int::class.javaPrimitiveType)
        private val corners = create.returnType.getMethod("setCornerRadius", Float::class.javaPrimitiveType)

        fun create(view: View): Drawable? {
            // Returns null when the view has no root implementation.
            val impl = root.invoke(view) ?: return null
            return create.invoke(impl) as? Drawable
        }

        fun configure(drawable: Drawable, blur: Int, corner: Float) {
            radius.invoke(drawable, blur)
            corners.invoke(drawable, corner)
        }
    }

    /**
     * The plate is the callback of the blur drawable, so the blur's invalidations and scheduling
     * are routed through the plate's own background callbacks.
     */
    private inner class Plate(view: View) : Drawable(), Drawable.Callback {
        private val view = WeakReference(view)
        private val rect = Rect()
        private val density = view.resources.displayMetrics.density
        /**
         * The blur drawable is created once per plate. A missing root or a reflection error leaves
         * it null.
         */
        private val blur = runCatching { nativeBlur?.create(view) }.getOrNull()?.apply {
            setCallback(this@Plate)
        }
        private var lens = if (wallpaperReader != null) {
            runCatching { GlassLens(density) }.getOrNull()
        } else null
        /**
         * A wallpaper source exists only when a lens could be built, because only drawLens reads
         * its shader.
         */
        private val wallpaper = if (lens != null) wallpaperReader?.let {
            GlassDockWallpaper(view, main, worker, it, ::backdropChanged)
        } else null
        /**
         * A stream is created only for RelativeLayout hosts.
         */
        private val stream = (view as? RelativeLayout)?.let {
            GlassDockStream(it, main, worker, material, ::streamChanged)
        }
        private var corner = 0f
        /**
         * update is only reached with a level above zero, so the starting value of -1 never
         * matches and the first update always applies.
         */
        private var strength = -1
        private var reported = false
        private var lensReported = false

        fun update(bounds: Rect, radius: Float, glassStrength: Int) {
            if (rect == bounds && corner == radius && strength == glassStrength) return
            val resized = rect != bounds
            rect.set(bounds)
            corner = radius
            strength = glassStrength
            blur?.let { drawable ->
                drawable.bounds = rect
                // Example: a strength of 50 at density 3 gives (3 + 6) × 3 = 27 px of blur radius.
                nativeBlur?.configure(
                    drawable,
                    (
                        (
                            3f +
                                glassStrength * 0.12f
                        ) * density
                        ).roundToInt(),
                    radius
                )
            }
            // The backdrop is rebuilt on a resize, or on every change when a stream exists,
            // because the stream also receives corner, strength and dark mode.
            if (resized || stream != null) updateBackdrop()
            invalidateSelf()
        }

        fun updateBackdrop() {
            stream?.update(rect, corner, strength, dark())
            // The wallpaper is updated only while the stream cannot provide the backdrop.
            if (stream?.supported != true) wallpaper?.update(rect)
            backdropChanged()
        }

        fun alignBackdrop() {
            stream?.align()
        }

        fun wallpaperMoved(wallpaperChanged: Boolean = false) {
            // A real wallpaper change closes the stream so that it is rebuilt by updateBackdrop,
            // while plain movement only marks the wallpaper dirty.
            if (wallpaperChanged) {
                stream?.close()
                updateBackdrop()
            }
            if (stream?.supported == true) return
            wallpaper?.dirty(wallpaperChanged)
        }

        fun clearBackdrop(afterTransition: Boolean = false) {
            stream?.close(afterTransition)
            wallpaper?.clear()
        }

        internal fun streamChanged() {
            // Called back by the stream. The wallpaper texture is kept only while the stream is
            // unsupported.
            if (stream?.supported == true) wallpaper?.clear() else wallpaper?.update(rect)
            backdropChanged()
        }

        internal fun backdropChanged() {
            // A texture counts only when a lens also exists to draw it. Otherwise the lens drops
            // any backdrop it holds.
            val texture = wallpaper?.hasTexture == true && lens != null
            if (!texture) lens?.clearBackdrop()
            // The native blur is only shown when neither the stream nor the lens provides a backdrop.
            blur?.let {
                it.setVisible(
                    !(stream?.supported == true || texture),
                    false
                )
            }
            invalidateSelf()
        }

        override fun draw(canvas: Canvas) {
            val container = view.get() ?: return
            if (rect.isEmpty || level() <= 0) return
            val night = dark()
            // When the stream owns the plate, nothing is painted here, but the first-draw report
            // below still runs.
            if (stream?.ownsPlate != true) {
                // The lens is tried only on hardware canvases when the stream is not supported.
                // The blur is drawn only when the lens did not draw.
                if (stream?.supported != true && canvas.isHardwareAccelerated &&
                    !drawLens(canvas, container, night)
                ) blur?.draw(canvas)
                material.draw(
                    canvas,
                    rect.left.toFloat(),
                    rect.top.toFloat(),
                    rect.right.toFloat(),
                    rect.bottom.toFloat(),
                    corner,
                    corner,
                    strength,
                    night
                )
            }
            // The bounds are logged and onDrawn is called once for each plate, on its first draw.
            if (!reported) {
                reported = true
                HookEntry.log("GLASS_HOME_DOCK_BOUNDS ${rect.width()}x${rect.height()} radius=$corner")
                onDrawn()
            }
        }

        private fun drawLens(canvas: Canvas, container: View, night: Boolean): Boolean {
            val active = lens ?: return false
            // wallpaper is a val, so once the shader check passes it is known to be non-null in
            // the catch below.
            val shader = wallpaper?.shaderFor(container) ?: return false
            try {
                active.draw(
                    canvas,
                    shader,
                    rect.left.toFloat(),
                    rect.top.toFloat(),
                    rect.right.toFloat(),
                    rect.bottom.toFloat(),
                    corner,
                    strength,
                    night,
                    (strength / 45f).coerceAtMost(1f),
                    material.tintFactor,
                    dock = true
                )
            } catch (exception: RuntimeException) {
                // A lens error turns the lens off for the rest of this plate's life. From then on
                // backdropChanged shows the native blur instead.
                lens = null
                wallpaper.clear()
                HookEntry.log("GLASS_HOME_DOCK_LENS_UNAVAILABLE ${exception.javaClass.simpleName}")
                return false
            }
            if (!lensReported) {
                lensReported = true
                HookEntry.log("GLASS_HOME_DOCK_LENS_DRAWN")
            }
            return true
        }

        fun close() {
            // Clears both backdrops and detaches the blur, so a closed plate no longer drives
            // invalidation.
            clearBackdrop()
            blur?.setVisible(false, false)
            blur?.setCallback(null)
        }

        override fun invalidateDrawable(who: Drawable) = invalidateSelf()
        override fun scheduleDrawable(who: Drawable, what: Runnable, time: Long) {
            scheduleSelf(what, time)
        }

        override fun unscheduleDrawable(who: Drawable, what: Runnable) = unscheduleSelf(what)
        /**
         * Alpha and color filters are ignored, and the plate always reports itself as translucent.
         */
        override fun setAlpha(alpha: Int) = Unit
        override fun setColorFilter(colorFilter: ColorFilter?) = Unit
        @Deprecated("Required by Drawable")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
