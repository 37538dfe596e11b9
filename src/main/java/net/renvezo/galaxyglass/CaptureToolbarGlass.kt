/*
 * Gives the host app's capture, screen recorder, selection and drawing toolbars a glass look by
 * hooking LayoutInflater.inflate and, where the class and method are found, a toolbar background
 * view's onDraw. Layout and id names from LAYOUTS are resolved once at construction. After a known
 * layout inflates, matching anchor views get a Plate drawable in their overlay, guide popup parts
 * get their background wrapped in a GuidePart, and the screenshot toolbar is painted straight
 * after its own onDraw. Weak maps keyed by view record every binding, so refresh() can redraw them
 * all when options or the reduce transparency setting change, and close() can undo them.
 * exportState and importState hand bindings to another instance as rows holding weak references.
 */
package net.renvezo.galaxyglass

import android.database.ContentObserver
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableWrapper
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.OneShotPreDrawListener
import java.lang.ref.WeakReference
import java.lang.reflect.Modifier
import java.util.WeakHashMap
import net.renvezo.galaxyglass.compat.DexSymbols
import net.renvezo.galaxyglass.hook.HookCallback
import net.renvezo.galaxyglass.hook.Hooks

class CaptureToolbarGlass(private val runtime: GlassCaptureRuntime) {

    /**
     * Anchor in resource-name form. A null name means the container itself. ancestors counts the
     * parent steps taken after the lookup. within names a container that is searched first.
     */
    private data class Anchor(
        val name: String?,
        val cornerDp: Int? = null,
        val ancestors: Int = 0,
        val within: String? = null,
    )

    /**
     * Anchor with its names resolved to ids. A null id or null within means "use the root or
     * container itself", never "not found".
     */
    private data class Target(val id: Int?, val cornerDp: Int?, val ancestors: Int, val within: Int?)
    private data class Targets(val name: String, val anchors: List<Target>)

    /**
     * All view work runs on the main looper. Inflate results from other threads are posted here,
     * and close() drops whatever is still queued.
     */
    private val main = Handler(Looper.getMainLooper())
    private var observer: ContentObserver? = null
    private var closed = false
    /**
     * Each map holds its views as weak keys. plates and bindings are filled together by bind,
     * guideParts by bindGuide and importState, and screenshotPlates by the onDraw hook.
     */
    private val plates = WeakHashMap<View, Plate>()
    private val bindings = WeakHashMap<View, PlateBinding>()
    private val screenshotPlates = WeakHashMap<View, Plate>()
    private val guideParts = WeakHashMap<View, GuideBinding>()
    /**
     * Layout names already logged as drawn, so each one is logged once per instance.
     */
    private val reported = mutableSetOf<String>()
    /**
     * Read once at construction. After that it changes only in the content observer's onChange.
     */
    private var reduceTransparency = readTransparencySetting()

    /**
     * Maps each layout resource id to its name and resolved anchors. getIdentifier returns 0 for
     * an unknown name, so an anchor whose id or within container is missing is dropped. A layout
     * left with no anchors is dropped too.
     */
    private val targets: Map<Int, Targets> = buildMap {
        val resources = runtime.context.resources
        val pkg = runtime.context.packageName
        for ((name, raw) in LAYOUTS) {
            val layout = resources.getIdentifier(name, "layout", pkg)
            if (layout == 0) continue
            val anchors = raw.mapNotNull { anchor ->
                val id = anchor.name?.let { resources.getIdentifier(it, "id", pkg) }
                val withinId = anchor.within?.let { resources.getIdentifier(it, "id", pkg) }
                // null passes because it stands for the container itself, as in Anchor(null, 22).
                // Only a 0 result from a name that was given rejects the anchor.
                if ((id == null || id != 0) && (withinId == null || withinId != 0)) {
                    Target(id, anchor.cornerDp, anchor.ancestors, withinId)
                } else null
            }
            if (anchors.isNotEmpty()) this[layout] = Targets(name, anchors)
        }
        // Guide layouts carry no anchors; their parts are found by bindGuide
        for (name in GUIDES) {
            val layout = resources.getIdentifier(name, "layout", pkg)
            // Guide layouts are stored with an empty anchor list only so the inflate hook
            // recognises their ids.
            if (layout != 0) this[layout] = Targets(name, emptyList())
        }
    }

    /**
     * Does nothing when no layout resolved. The screenshot onDraw hook is installed first because
     * whether it succeeds decides if the inflate hook skips SCREENSHOT_LAYOUT.
     */
    fun install(loader: ClassLoader) {
        if (targets.isEmpty()) return
        // Any failure falls back to the overlay path for that layout. This covers a missing class,
        // a missing onDraw, or the check in installScreenshotDraw throwing.
        val screenshotDraw = runCatching { installScreenshotDraw(loader) }.onFailure {
            Hooks.log("Capture screenshot plate will use its layout: ${it.javaClass.simpleName}")
        }.isSuccess
        // Resolves every anchor of one inflated layout against each new root. Guide layouts go to
        // bindGuide instead. Otherwise the order is within container, then id, then the ancestor
        // walk.
        fun bindRoots(roots: List<View>, targets: Targets) {
            if (closed) return
            for (root in roots) {
                if (GUIDES.contains(targets.name)) { bindGuide(root, targets.name); continue }
                for (target in targets.anchors) {
                    val within = target.within
                    // A missing within container skips only this anchor. The others are still
                    // tried.
                    val container = if (within != null) root.findViewById<View>(within) ?: continue else root
                    val id = target.id
                    var view = if (id != null) container.findViewById<View>(id) else container
                    // A parent that is not a View makes view null, and the later let then ignores
                    // it.
                    repeat(target.ancestors) { view = view?.parent as? View }
                    // When an ancestor walk was asked for, the view it ends on must carry a
                    // background, or the anchor is skipped.
                    if (target.ancestors > 0 && view?.background == null) continue
                    view?.let { bind(it, targets.name, target.cornerDp) }
                }
            }
        }
        // Hooks only the inflate(int, ViewGroup, boolean) overload, the one whose first argument
        // is the layout id looked up in targets.
        Hooks.hook(LayoutInflater::class.java.getMethod(
            "inflate",
            Integer.TYPE,
            ViewGroup::class.java,
            java.lang.Boolean.TYPE,
        ), object : HookCallback() {
            // Records the parent's child count before inflation. With attachToRoot the method
            // returns the parent, and this count is the only way to tell which children are new.
            override fun beforeHookedMethod(param: HookCallback.MethodHookParam) {
                targets[param.args?.getOrNull(0) as? Int] ?: return
                val parent = param.args?.getOrNull(1) as? ViewGroup ?: return
                param.setObjectExtra("glassChildCount", parent.childCount)
            }

            override fun afterHookedMethod(param: HookCallback.MethodHookParam) {
                val targets = targets[param.args?.getOrNull(0) as? Int] ?: return
                // When the onDraw hook is active it paints the screenshot toolbar itself, so the
                // overlay plate is skipped.
                if (screenshotDraw && targets.name == SCREENSHOT_LAYOUT) return
                val result = param.result as? View ?: return
                // Views inflated with a context from another package are left alone.
                if (result.context.packageName != runtime.context.packageName) return
                val parent = param.args?.getOrNull(1) as? ViewGroup
                val start = param.getObjectExtra("glassChildCount") as? Int
                // If inflate returned the parent, the new roots are the children added since the
                // saved count. Example: start 3 and childCount 4 give the single root
                // getChildAt(3). In every other case the returned view is the only root.
                val roots = if (parent != null && result === parent && start != null) {
                    (start until parent.childCount).map { parent.getChildAt(it) }
                } else listOf(result)
                // Binding reads and changes views, so it always runs on the main thread. It runs
                // inline when already there and is posted otherwise.
                if (main.looper.isCurrentThread) bindRoots(roots, targets)
                else main.post { bindRoots(roots, targets) }
            }
        })
        // Option changes can arrive on any thread, so the refresh is posted to the main handler.
        runtime.onOptionsChanged { main.post { refresh() } }
        // Built with the main handler, so onChange is delivered on the main thread, where
        // refresh() touches views.
        val contentObserver = object : ContentObserver(main) {
            override fun onChange(selfChange: Boolean) {
                if (closed) return
                reduceTransparency = readTransparencySetting()
                refresh()
            }
        }
        // Watches only the reduce transparency key itself (notifyForDescendants is false). close()
        // unregisters it.
        runtime.context.contentResolver.registerContentObserver(
            Settings.System.getUriFor(REDUCE_TRANSPARENCY), false, contentObserver
        )
        observer = contentObserver
        Hooks.log("CAPTURE_TOOLBAR_GLASS_READY layouts=${targets.size}")
    }

    /**
     * Throws on any mismatch so install can fall back. check() raises IllegalStateException unless
     * the class is a View whose declared onDraw(Canvas) returns void and is an instance method.
     */
    private fun installScreenshotDraw(loader: ClassLoader) {
        val type = DexSymbols.findClass(
            "com.samsung.android.app.smartcapture.screenshot.toolbar.ToolbarBackgroundView", loader
        )
        val onDraw = type.getDeclaredMethod("onDraw", Canvas::class.java)
        check(
            View::class.java.isAssignableFrom(type) &&
                onDraw.returnType == Void.TYPE &&
                !Modifier.isStatic(onDraw.modifiers)
        )
        Hooks.hook(onDraw, object : HookCallback() {
            override fun afterHookedMethod(param: HookCallback.MethodHookParam) {
                // Draws nothing when disabled, and nothing off the main thread, where the weak map
                // and the plate are not meant to be touched.
                if (!enabled() || !main.looper.isCurrentThread) return
                val view = param.thisObject as? View ?: return
                val canvas = param.args?.getOrNull(0) as? Canvas ?: return
                if (!view.isShown || view.width <= 0 || view.height <= 0) return
                // One plate per toolbar view, created lazily. invalidate is false because the
                // plate is only drawn here inside the view's own onDraw, so its bounds are
                // refreshed without asking for another invalidation.
                val plate = screenshotPlates.getOrPut(view) { createPlate(SCREENSHOT_LAYOUT, null) }
                plate.update(view, invalidate = false)
                // Runs after the stock onDraw, so the glass lands on top of what the view drew.
                plate.draw(canvas)
            }
        })
    }

    /**
     * Re-evaluates every bound view after a setting change. update() may add or remove the
     * overlay. Screenshot views are invalidated so the hooked onDraw runs again, and guides swap
     * or restore their backgrounds. Iteration is over copies, so the maps can change during the
     * pass.
     */
    private fun refresh() {
        if (closed) return
        for ((view, plate) in plates.entries.toList()) {
            update(view, plate)
            plate.invalidateSelf()
        }
        for (view in screenshotPlates.keys.toList()) view.invalidate()
        for ((view, binding) in guideParts.entries.toList()) binding.refresh(view)
    }

    // A guide popup is a container with exactly two parts that both carry a background.
    private fun bindGuide(root: View, layout: String) {
        // The panel is taken to be the root's first child, and it must itself be a ViewGroup.
        val group = (root as? ViewGroup)?.getChildAt(0) as? ViewGroup ?: return
        // The whole popup is left untouched unless the two-part, both-backgrounds shape holds.
        // Both children are checked before either one is bound.
        if (group.childCount != 2) return
        for (i in 0 until group.childCount) {
            if (group.getChildAt(i).background == null) return
        }
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            // Children already bound are skipped, so a repeated inflation or import adds no second
            // listener.
            if (guideParts.containsKey(child)) continue
            // Each part gets its own binding but shares the same group as its panel. The panel's
            // height and screen position drive the highlight.
            val binding = GuideBinding(group, layout)
            guideParts[child] = binding
            child.addOnAttachStateChangeListener(binding)
            // A child that is already attached gets no attach callback, so the attach step is run
            // by hand.
            if (child.isAttachedToWindow) binding.onViewAttachedToWindow(child)
        }
    }

    /**
     * Keeps one guide part's background wrapped in a GuidePart while it is attached and the effect
     * is enabled, and puts the stock background back otherwise. The panel is held weakly so the
     * binding does not keep it alive.
     */
    private inner class GuideBinding(
        panel: View,
        private val layout: String
    ) : View.OnAttachStateChangeListener {
        private val panel = WeakReference(panel)
        private var part: GuidePart? = null
        private var preDraw: OneShotPreDrawListener? = null

        override fun onViewAttachedToWindow(root: View) {
            preDraw?.removeListener()
            // Waits for the next pre-draw so layout has settled before wrapping. Any earlier
            // pending listener is removed first, so repeated attaches never queue two.
            preDraw = OneShotPreDrawListener.add(root) { preDraw = null; refresh(root) }
        }

        override fun onViewDetachedFromWindow(root: View) {
            preDraw?.removeListener()
            preDraw = null
            restore(root)
        }

        fun refresh(root: View) {
            val panel = panel.get()
            // Any failed condition, including a panel that has been collected, restores the stock
            // background instead of wrapping.
            if (!enabled() || !root.isAttachedToWindow || panel == null) {
                restore(root)
                return
            }
            val stock = root.background ?: return
            // While our wrapper is still the background, stock is that wrapper, so only an
            // invalidate is needed. Any other background, including one the host swapped in, gets
            // wrapped anew.
            if (part !== stock) {
                GuidePart(stock, root, panel) { didDraw(layout) }.also {
                    part = it
                    root.background = it
                    // Setting root.background clears the callback of the drawable it replaces,
                    // which is the stock one. The callback is therefore pointed back at the
                    // wrapper afterwards, so the stock drawable's invalidations still reach it.
                    stock.callback = it
                }
            } else root.invalidate()
        }

        /**
         * The stock background goes back only if our wrapper is still installed. A background the
         * host set in the meantime is left as it is.
         */
        private fun restore(root: View) {
            val current = part ?: return
            if (root.background === current) root.background = current.stock
            part = null
        }

        /**
         * Same row layout as exportState: weak view, layout name, no corner, and the panel's
         * WeakReference in slot 3, which importState reads back.
         */
        fun export(root: View): Array<Any?> = arrayOf(WeakReference(root), layout, null, panel)

        /**
         * Removing the listener before running the detach path stops later attaches from wrapping
         * again.
         */
        fun close(root: View) {
            root.removeOnAttachStateChangeListener(this)
            onViewDetachedFromWindow(root)
        }
    }

    /**
     * Wraps a guide part's stock background. When all conditions hold it paints a
     * GlassTipHighlight in place of the stock drawing. Otherwise, or on a software canvas, it
     * falls back to drawing the stock drawable.
     */
    private inner class GuidePart(
        val stock: Drawable,
        view: View,
        panel: View,
        private val onDrawn: () -> Unit
    ) : DrawableWrapper(stock) {
        private val view = WeakReference(view)
        private val panel = WeakReference(panel)
        private val highlight = GlassTipHighlight()
        private val position = IntArray(2)
        private val matrix = Matrix()

        override fun draw(canvas: Canvas) {
            val view = view.get()
            val panel = panel.get()
            if (!enabled() || view == null || panel == null || panel.height <= 0 ||
                bounds.isEmpty || !canvas.isHardwareAccelerated
            ) {
                super.draw(canvas)
                return
            }
            // Builds a matrix from panel coordinates to this view's local coordinates. It first
            // translates by the panel's screen position, then maps screen to local. Example: panel
            // at (100, 400) and untransformed view at (100, 460) sends panel point (0, 0) to (0,
            // -60).
            panel.getLocationOnScreen(position)
            matrix.setTranslate(position[0].toFloat(), position[1].toFloat())
            view.transformMatrixToLocal(matrix)
            highlight.draw(canvas, stock, bounds, panel.height,
                view.resources.configuration.isNightModeActive, runtime.strength, matrix)
            // Reported only on the glass path, never on the fallback.
            onDrawn()
        }
    }

    /**
     * One gate for every effect: not closed, enabled in the runtime, and the system's reduce
     * transparency setting off.
     */
    private fun enabled() = !closed && runtime.enabled && !reduceTransparency

    /**
     * Overlay drawable that paints a gradient face and a gradient rim over a view's background
     * shape, and may fade that background. A rim-only plate skips both the face and the fade.
     */
    private class Plate(
        private val cornerDp: Int?,
        private val runtime: GlassCaptureRuntime,
        val rimOnly: Boolean,
        private val onDrawn: () -> Unit
    ) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val outline = Outline()
        private val stockBounds = Rect()
        private val pathBounds = RectF()
        private var dark = false
        private var radius = 0f
        private var density = 1f
        private var face: LinearGradient? = null
        private var rim: LinearGradient? = null
        /**
         * stock is the background currently being faded and stockAlpha its alpha before fading.
         * appliedAlpha is the alpha last set here, so a later change made elsewhere can be told
         * apart from our own.
         */
        private var stock: Drawable? = null
        private var stockAlpha = 255
        private var appliedAlpha: Int? = null

        /**
         * Switching to a different background first restores the old one. Only ColorDrawable and
         * GradientDrawable are faded. Any other type is only remembered, so it can be released
         * later.
         */
        fun makeTranslucent(background: Drawable?) {
            if (background !== stock) {
                restoreBackground()
                stock = background
            }
            if (background == null || (background !is ColorDrawable && background !is GradientDrawable)) return
            // An alpha that differs from the one last applied was set by someone else, so it
            // becomes the new baseline.
            if (appliedAlpha == null || background.alpha != appliedAlpha) {
                stockAlpha = background.alpha
            }
            // Example with strength 50, stockTransparency 2 and stockAlpha 255: the factor is 1 -
            // 100/400 = 0.75, giving 191. coerceIn keeps the result between 0 and stockAlpha, so
            // the fade never brightens and a negative factor gives 0.
            val alpha = (
                stockAlpha *
                    (1f - runtime.strength * runtime.stockTransparency / 400f)
                ).toInt().coerceIn(0, stockAlpha)
            if (alpha != background.alpha) {
                // mutate() first, so drawables sharing this constant state are not faded along
                // with it.
                background.mutate().fade(alpha)
            }
            appliedAlpha = alpha
        }

        /**
         * The saved alpha is put back only if the background still shows the alpha applied here.
         * If the host changed it since, its value is kept.
         */
        fun restoreBackground() {
            val background = stock
            stock = null
            if (background != null && appliedAlpha != null && background.alpha == appliedAlpha) {
                background.fade(stockAlpha)
            }
            appliedAlpha = null
        }

        /**
         * Takes bounds and radius from the background's outline when that is a rounded rect.
         * Otherwise it uses the whole view with cornerDp in pixels, capped at half the shorter
         * side, or a full pill when there is no cornerDp. Example: 20 dp at density 3 on a 300x120
         * view gives min(60, 60) = 60 px.
         */
        fun update(view: View, invalidate: Boolean = true) {
            val night = view.resources.configuration.isNightModeActive
            outline.setEmpty()
            view.background?.getOutline(outline)
            // getRect returns false for outlines that are not rounded rects, such as paths, and
            // those fall back to the view size.
            val rounded = outline.radius > 0f && outline.getRect(stockBounds) && !stockBounds.isEmpty
            if (!rounded) stockBounds.set(0, 0, view.width, view.height)
            val scale = view.resources.displayMetrics.density
            val half = minOf(stockBounds.width(), stockBounds.height()) / 2f
            val target = if (rounded) outline.radius else {
                cornerDp?.let { minOf(half, it * scale) } ?: half
            }
            // Nothing that shapes the gradients changed, so they are not rebuilt. A null rim means
            // they were never built.
            if (bounds == stockBounds && dark == night && radius == target &&
                density == scale && rim != null
            ) return
            // Bounds must be set before gradient() runs, because it reads them.
            setBounds(stockBounds)
            dark = night
            radius = target
            density = scale
            face = gradient(if (dark) intArrayOf(0x46E8F3FF, 0x0627323C, 0x39101A27)
                else intArrayOf(0x59FFFFFF, 0x06F2F7FF, 0x24476982))
            rim = gradient(if (dark) intArrayOf(0xCFF4F9FF.toInt(), 0x42E2F0FF,
                0x72364658) else intArrayOf(0xEAFFFFFF.toInt(), 0x509EABB7,
                0x795C7A91))
            if (invalidate) invalidateSelf()
        }

        /**
         * Diagonal from the top-left corner to the bottom edge at 64 percent of the width, with
         * colour stops at 0, 46 and 100 percent. Example: left 0 and right 200 give an end x of
         * 128. CLAMP holds the end colours beyond the line.
         */
        private fun gradient(colors: IntArray) = LinearGradient(
            bounds.left.toFloat(), bounds.top.toFloat(), bounds.left * .36f + bounds.right * .64f,
            bounds.bottom.toFloat(), colors, floatArrayOf(0f, .46f, 1f), Shader.TileMode.CLAMP
        )

        /**
         * Insets the shape by 0.76 dp and uses the same value as the stroke width. Example: at
         * density 3 the inset is 2.28 px, and a 60 px radius becomes 57.72. Strength is clamped to
         * 0..100 and scaled to 0..255, so 50 gives 127.
         */
        override fun draw(canvas: Canvas) {
            val stroke = rim ?: return
            if (bounds.isEmpty) return
            val inset = density * .76f
            pathBounds.set(bounds)
            pathBounds.inset(inset, inset)
            val corner = (radius - inset).coerceAtLeast(0f)
            val opacity = runtime.strength.coerceIn(0, 100) * 255 / 100
            if (!rimOnly) {
                // The face alpha is the rim opacity scaled by the runtime's face tint, then
                // clamped to 0..255.
                paint.alpha = (opacity * runtime.faceTint).toInt().coerceIn(0, 255)
                paint.style = Paint.Style.FILL
                paint.shader = face
                canvas.drawRoundRect(pathBounds, corner, corner, paint)
            }
            paint.style = Paint.Style.STROKE
            paint.alpha = opacity
            paint.strokeWidth = inset
            paint.shader = stroke
            canvas.drawRoundRect(pathBounds, corner, corner, paint)
            onDrawn()
        }

        /**
         * Alpha and colour filters from outside are ignored. Opacity comes only from the runtime's
         * strength.
         */
        override fun setAlpha(alpha: Int) = Unit
        override fun setColorFilter(colorFilter: ColorFilter?) = Unit

        @Suppress("DEPRECATION")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }

    /**
     * Ties one Plate to its view's lifecycle. The plate is reapplied after every layout change and
     * on the first pre-draw after attach. It is removed, and the background restored, on detach or
     * close.
     */
    private inner class PlateBinding(
        val layout: String,
        val corner: Int?,
        private val effect: Plate,
    ) : View.OnLayoutChangeListener, View.OnAttachStateChangeListener {
        private var preDraw: OneShotPreDrawListener? = null

        override fun onLayoutChange(
            view: View,
            l: Int,
            t: Int,
            r: Int,
            b: Int,
            ol: Int,
            ot: Int,
            or_: Int,
            ob: Int
        ) = update(view, effect)

        override fun onViewAttachedToWindow(view: View) {
            preDraw?.removeListener()
            // Only one pending pre-draw listener exists at a time. The earlier one is removed
            // before a new one is added.
            preDraw = OneShotPreDrawListener.add(view) {
                preDraw = null
                update(view, effect)
            }
        }

        override fun onViewDetachedFromWindow(view: View) {
            preDraw?.removeListener()
            preDraw = null
            view.overlay.remove(effect)
            effect.restoreBackground()
        }

        /**
         * Removing both listeners before the detach path means no later callback can put the plate
         * back.
         */
        fun close(view: View) {
            view.removeOnLayoutChangeListener(this)
            view.removeOnAttachStateChangeListener(this)
            onViewDetachedFromWindow(view)
        }
    }

    /**
     * Binds a view at most once. The plate and its binding are stored together, and exportState
     * reads the binding's layout and corner.
     */
    private fun bind(view: View, layout: String, corner: Int?) {
        if (plates.containsKey(view)) return
        val effect = createPlate(layout, corner)
        plates[view] = effect
        val binding = PlateBinding(layout, corner, effect)
        bindings[view] = binding
        view.addOnLayoutChangeListener(binding)
        view.addOnAttachStateChangeListener(binding)
        // An already attached view gets no attach callback, so it is started by hand.
        if (view.isAttachedToWindow) binding.onViewAttachedToWindow(view)
    }

    /**
     * A detached, zero-sized or disabled view loses its overlay and gets its original background
     * alpha back. Otherwise the background is faded, then bounds and gradients are updated, then
     * the plate is added.
     */
    private fun update(view: View, effect: Plate) {
        if (!enabled() || !view.isAttachedToWindow ||
            view.width <= 0 ||
            view.height <= 0
        ) {
            view.overlay.remove(effect)
            effect.restoreBackground()
            return
        }
        // Rim-only plates leave the stock background's alpha alone.
        if (!effect.rimOnly) effect.makeTranslucent(view.background)
        effect.update(view)
        view.overlay.add(effect)
    }

    /**
     * The setting counts as on for any nonzero value. A missing key reads as 0, which means off.
     */
    private fun readTransparencySetting() = Settings.System.getInt(
        runtime.context.contentResolver, REDUCE_TRANSPARENCY, 0
    ) != 0

    /**
     * Only CAMERA_FRAME gets a rim-only plate. Each plate reports its draws under its layout name.
     */
    private fun createPlate(layout: String, corner: Int?) = Plate(
        corner, runtime, layout == CAMERA_FRAME
    ) { didDraw(layout) }

    /**
     * Every draw is reported to the runtime. The log line appears only the first time a layout
     * draws.
     */
    private fun didDraw(layout: String) {
        runtime.didDraw()
        if (reported.add(layout)) {
            Hooks.log("CAPTURE_TOOLBAR_GLASS_DRAWN $layout")
        }
    }

    /**
     * One row per plate binding and per guide part: weak view, layout, corner, and weak panel or
     * null. Screenshot plates are not exported.
     */
    fun exportState(): Array<Any?> {
        val state = mutableListOf<Any?>()
        bindings.forEach { (view, binding) ->
            state.add(arrayOf(WeakReference(view), binding.layout, binding.corner, null))
        }
        guideParts.forEach { (root, binding) -> state.add(binding.export(root)) }
        return state.toTypedArray()
    }

    /**
     * Rows whose view has been collected, or whose layout is not a String, are skipped. Guide rows
     * need a living panel and an unbound view. All other rows go through bind, which ignores views
     * that are already bound.
     */
    @Suppress("UNCHECKED_CAST")
    fun importState(state: Any?) {
        for (entry in (state as? Array<Any>) ?: return) {
            val row = entry as? Array<Any> ?: continue
            val view = (row.getOrNull(0) as? WeakReference<*>)?.get() as? View ?: continue
            val layout = row.getOrNull(1) as? String ?: continue
            val panel = (row.getOrNull(3) as? WeakReference<*>)?.get() as? View
            if (GUIDES.contains(layout)) {
                if (panel != null && !guideParts.containsKey(view)) {
                    GuideBinding(panel, layout).also {
                        guideParts[view] = it
                        view.addOnAttachStateChangeListener(it)
                        if (view.isAttachedToWindow) it.onViewAttachedToWindow(view)
                    }
                }
                continue
            }
            bind(view, layout, row.getOrNull(2) as? Int)
        }
    }

    /**
     * Sets closed first, so hook callbacks and posted work that still run after this see it and
     * return. Every binding is closed, which restores backgrounds. Screenshot views are
     * invalidated so their next onDraw, now disabled, draws only the stock toolbar.
     */
    fun close() {
        closed = true
        main.removeCallbacksAndMessages(null)
        // Unregistering runs inside runCatching, so a failure there does not stop the rest of the
        // teardown.
        observer?.let { runCatching { runtime.context.contentResolver.unregisterContentObserver(it) } }
        observer = null
        for ((view, binding) in bindings.entries.toList()) binding.close(view)
        for ((view, binding) in guideParts.entries.toList()) binding.close(view)
        for (view in screenshotPlates.keys.toList()) view.invalidate()
        bindings.clear()
        plates.clear()
        guideParts.clear()
        screenshotPlates.clear()
    }

    companion object {
        /**
         * Settings.System key read by readTransparencySetting and watched by the content observer.
         */
        private const val REDUCE_TRANSPARENCY = "accessibility_reduce_transparency"
        /**
         * The one layout whose plate draws only the rim.
         */
        private const val CAMERA_FRAME = "screen_recorder_view_rec_start_item_floating"
        /**
         * Drawn by the onDraw hook when that hook installs. Otherwise it gets an overlay plate
         * like the other layouts.
         */
        private const val SCREENSHOT_LAYOUT = "scroll_capture_action_button_stand_alone"
        /**
         * Corner radii in dp. update() converts them to pixels and caps them at half the shorter
         * side.
         */
        private const val CORNER_DP_18 = 18
        private const val CORNER_DP_20 = 20
        private const val CORNER_DP_22 = 22
        private const val CORNER_DP_24 = 24

        /**
         * Popups handled by bindGuide's two-part rule instead of by anchors.
         */
        private val GUIDES = setOf(
            "scroll_capture_guide_pop_up_layout",
            "pin_guide_pop_up_layout",
            "smart_select_guide_pop_up_layout",
        )

        /**
         * Turns plain id names into anchors that all share one corner, with no ancestor walk and
         * no container.
         */
        private fun anchors(ids: Array<String>, corner: Int? = null) =
            ids.map { Anchor(it, corner) }

        /**
         * Anchor lists shared by several toolbar and capsule layouts in LAYOUTS.
         */
        private val imageActions = anchors(arrayOf("capture_ai_edit_button",
            "capture_ai_pin_button", "capture_ai_copy_button",
            "capture_ai_share_button", "capture_ai_save_button"))
        private val textActions = anchors(arrayOf("capture_ai_pin_button",
            "capture_ai_copy_button", "capture_ai_share_button"))
        private val selectionCapsule = anchors(arrayOf("capture_ai_bottom_action"))
        private val capsuleMenu = anchors(arrayOf("entity_scroll_view"), CORNER_DP_18)

        // ── Target layout inventory ─────────────────────────────────────────────
        private val LAYOUTS = mapOf(

            "scroll_capture_action_button_stand_alone" to anchors(
                arrayOf("screenshot_toolbar_background")
            ),

            // ── Screen recorder ───────────────────────────────────────────────────
            "screen_recorder_floating_button" to anchors(
                arrayOf("button_layout", "pause_stop_layout", "handler_layout")
            ) + anchors(arrayOf("pen_setting_layout"), CORNER_DP_20),
            "screen_recorder_countdown_view" to anchors(
                arrayOf("skip_countdown_button")
            ),
            "screen_recorder_pointer_guide_pop_up_layout" to anchors(
                arrayOf("screen_recorder_pointer_guided_tour_popup_pointer_bubble",
                    "screen_recorder_pointer_guided_tour_popup_side_bubble"),
                CORNER_DP_18
            ),

            // ── Screenshot / Smart Capture ────────────────────────────────────────
            "partial_recording_toolbar" to anchors(arrayOf(
                "partial_toolbar_record_container_view",
                "partial_toolbar_operation_container_view",
                "record_area_close_button",
            )),
            "scroll_capture_main_screen_write" to anchors(arrayOf(
                "capture_more_two_btn_layout"
            )),

            // ── Flash annotate ────────────────────────────────────────────────────
            "flash_annotate_edit_toolbar" to anchors(arrayOf(
                "flash_annotate_edit_toolbar"
            )),
            "flash_annotate_toolbars_container" to anchors(arrayOf(
                "toolbar_action_preview"
            )),
            "flashannotate_erase_all_view" to anchors(arrayOf("erase_all")),

            // ── Smart Select ──────────────────────────────────────────────────────
            "smart_select_toolbar_layout" to anchors(arrayOf(
                "toolbar_background_for_anim"
            )),
            "smart_select_preview_autoshape_toolbar_layout" to anchors(arrayOf(
                "smart_select_auto_shape_toolbar"
            )),
            "smart_select_preview_bottom_toolbar_layout" to anchors(arrayOf(
                "smart_select_bottom_menu"
            )),
            "smart_select_preview_bottom_toolbar_layout_new" to anchors(arrayOf(
                "capture_gif_toolbar_container"
            )),
            "smart_select_preview_layout" to anchors(arrayOf(
                "smart_select_preview_pin_confirm_button",
                "copy_screen_container",
            )),
            "smart_select_preview_extract_text_layout" to anchors(arrayOf(
                "smart_select_meta_text_card_view"
            ), CORNER_DP_24),

            // ── Popup containers ──────────────────────────────────────────────────
            "popup_container" to listOf(Anchor(null, CORNER_DP_22)),
            "popup_menu_button" to listOf(Anchor(null, CORNER_DP_18)),
            "popup_overflow_button" to listOf(Anchor(null, CORNER_DP_18)),
            "partial_resizable_crop_view" to anchors(arrayOf(
                "record_area_moving_button"
            ), CORNER_DP_24),
            "screen_recorder_view_rec_start_item_floating" to anchors(arrayOf(
                "fl_profile_white_frame"
            ), 48),

            // ── Toast ─────────────────────────────────────────────────────────────
            "custom_toast" to anchors(arrayOf(
                "custom_toast_textview"
            ), CORNER_DP_20),

            "ai_select_ftu_dialog" to listOf(Anchor(null, CORNER_DP_24)),
            "ai_select_capsule_external_search" to anchors(arrayOf(
                "search_button"
            ), CORNER_DP_18),
            "edge_panel_galaxy_ai" to anchors(arrayOf("content_view"), CORNER_DP_24),
            "rectangle_resizable_crop_view" to anchors(arrayOf(
                "crop_confirm_button"
            )),
            "pin_resizable_crop_view" to anchors(arrayOf("pin_confirm_button")),
            "pinui_vision_text_icon" to anchors(arrayOf("vision_text_button")),
            "pin_hover_layout" to listOf(
                Anchor("pin_hover_menu_save_button", ancestors = 2),
            ),

            "ai_select_toolbar_image_toolbar_layout" to imageActions,
            "ai_select_toolbar_image_toolbar_layout_with_text_button" to (
                imageActions + anchors(arrayOf("capture_ai_text_button"))
            ),
            "ai_select_toolbar_text_toolbar_layout" to textActions,
            "ai_select_toolbar_text_toolbar_layout_with_text_button" to (
                textActions + anchors(arrayOf("capture_ai_text_button"))
            ),
            "ai_select_capsule_basic_capsule_view" to selectionCapsule + capsuleMenu,
            "ai_select_capsule_entity_capsule_view" to selectionCapsule + capsuleMenu,
            "ai_select_capsule_qr_capsule_view" to selectionCapsule,
            "ai_select_capsule_toggle_capsule_view" to selectionCapsule,
            "ai_select_capsule_contextual_capsule_view" to anchors(arrayOf(
                "nudge_container"
            )),
            "ai_select_capsule_overlapped_popup_capsule_layout" to capsuleMenu,
            "ai_select_capsule_more_menu_layout" to capsuleMenu,
            "ai_select_capsule_popup_capsule_layout" to capsuleMenu,
            "ai_select_capsule_popup_window_list_item_view" to anchors(
                arrayOf("entity_item_layout"), CORNER_DP_18
            ),
            "ai_select_translate_lang_dialog_popup" to anchors(
                arrayOf("language_select_dialog_layout"), CORNER_DP_22
            ),
            "ai_select_translate_language_select_dialog" to listOf(
                Anchor("language_select_dialog_layout", CORNER_DP_22,
                    within = "source_language_dialog"),
                Anchor("language_select_dialog_layout", CORNER_DP_22,
                    within = "target_language_dialog"),
            ),
            "screen_recorder_pip_size_settings" to listOf(Anchor(null, CORNER_DP_24)),
            "settings_screenshot_toolbar_layout" to anchors(arrayOf(
                "screenshot_toolbar_layout_container"
            ), CORNER_DP_24),
            "ai_select_translate_lang_change_layout" to listOf(
                Anchor("ai_select_translate_lang_change_close_button",
                    CORNER_DP_20, ancestors = 2),
            ),
            "language_select_dialog_popup" to anchors(arrayOf(
                "language_select_dialog_inner_layout"
            ), CORNER_DP_22),
            "ai_drawing_toolbar_layout" to anchors(arrayOf(
                "pen_btn", "eraser_btn", "undoBtn", "redoBtn", "clear_button",
                "add_photo_button", "reset_button", "save_button", "share_button",
                "transparency_button", "more_menu", "close_button",
            )),
            "ai_drawing_option_popup_layout" to anchors(arrayOf(
                "popup_layout"
            ), CORNER_DP_22),
            "ai_drawing_erase_all_popup_layout" to listOf(Anchor(null, CORNER_DP_20)),
            "ai_drawing_transparency_popup_layout" to anchors(arrayOf(
                "blur_seek_bar_wrapper"
            ), CORNER_DP_20),
            "style_popup_layout" to anchors(arrayOf(
                "style_popup_main_layout"
            ), CORNER_DP_22),
            "setting_popup_layout" to anchors(arrayOf("total_layout"), CORNER_DP_20),
            "setting_color_setting_popup" to anchors(arrayOf("top_layout"), CORNER_DP_20),
            "setting_brush_setting_popup_layout" to anchors(arrayOf(
                "drawing_brush_setting_popup_horizontal_view"
            ), CORNER_DP_20),
            "setting_erase_all_menu_layout" to listOf(Anchor(null, CORNER_DP_20)),
            "setting_favorite_option_menu_layout" to listOf(Anchor(null, CORNER_DP_20)),
            "vision_text_help_popup" to anchors(arrayOf(
                "vision_text_help_text_container"
            ), CORNER_DP_20),
            "gif_resizable_crop_view" to anchors(arrayOf(
                "gif_toolbar_record_container_view",
                "record_area_close_button",
                "stop_button_background", "stop_area_toolbar_close_btn",
            )),
            "qr_dialog" to anchors(arrayOf(
                "txtQRContentLayout"
            ), CORNER_DP_20),
            "zoom_toolbar_layout" to anchors(arrayOf("zoom_in", "zoom_out")),
        )
    }
}
