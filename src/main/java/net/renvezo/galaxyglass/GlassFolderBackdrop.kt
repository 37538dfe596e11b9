/*
 * Replaces the launcher's folder backgrounds with glass surfaces. It covers the popup folder's
 * stroke layer, the full-screen folder tray and the icon image that moves while a folder opens or
 * closes. Hooks installed in the constructor find these views and wrap each drawable in a Plate,
 * which draws the glass over a dimmed copy of the stock drawable. The surfaces map ties each view
 * to its Plate. During a transition a Motion is stored in active (keyed by the animator) and in
 * motionByView, and progress updates cross-fade the moving plate against the settled one. A level
 * of zero or less makes every plate draw its stock drawable only.
 */
package net.renvezo.galaxyglass

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableWrapper
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import java.lang.ref.WeakReference
import java.util.WeakHashMap

import kotlin.math.abs
import kotlin.math.roundToInt

import net.renvezo.galaxyglass.compat.DexSymbols

/**
 * level is the glass strength, and a value of 0 or below disables styling; onDrawn runs after
 * every successful glass draw.
 */
class GlassFolderBackdrop(
    private val loader: ClassLoader,
    private val level: () -> Int,
    private val dark: () -> Boolean,
    private val material: GlassMaterial,
    private val onDrawn: () -> Unit,
) {
    /**
     * Each class lookup happens at construction, so a missing class throws out of the constructor
     * before any hook is installed.
     */
    private val popup = folderType("OpenPopupFolderContainer")
    private val full = folderType("OpenFullFolderContainer")
    private val folderTray = folderType("OpenFolderFRView")
    private val stroke = folderType("StrokeBackground")
    private val blur = folderType("BlurBackground")
    private val popupRadius = stroke.getDeclaredMethod("getRadius")
    private val fullTray = full.getMethod("getOpenFolderFRView")
    /**
     * The hidden View field is opened once, and the blur-mode and captured-bitmap getters are
     * resolved from the declared type of that field.
     */
    private val blurInfo = View::class.java.getDeclaredField("mBlurInfo").apply { isAccessible = true }
    private val getMode = blurInfo.type.getMethod("getBlurMode")
    private val getBitmap = blurInfo.type.getMethod("getCapturedBitmap")
    /**
     * Weak keys let detached views be collected; a Plate holds its host only through a
     * WeakReference, so the value never pins its own key.
     */
    private val surfaces = WeakHashMap<View, Plate>()
    private val attachments = WeakHashMap<View, View.OnAttachStateChangeListener>()
    /**
     * Keyed by the animator object, so each animator has at most one live Motion.
     */
    private val active = WeakHashMap<Any, Motion>()
    private val motionByView = WeakHashMap<View, Motion>()
    /**
     * Roles whose first successful draw has already been logged; this set is shared by every
     * plate.
     */
    private val reported = linkedSetOf<Role>()
    private var reportedHandoff = false

    init {
        // The handles are collected so that a failure part-way through can undo the hooks already
        // installed.
        val installed = ArrayList<ModernHook.Handle>()
        try {
            installed += ModernHook.hookAllConstructors(stroke, object : ModernHook.Callback() {
                override fun afterHookedMethod(param: ModernHook.Param) {
                    // Only constructors that finished without throwing get a plate watcher.
                    if (!param.hasThrowable()) safely("popup") { watchStroke(param.thisObject as View) }
                }
            })
            // single() throws when there is not exactly one matching method, and the catch below
            // then unhooks everything installed so far.
            val blurUpdate = blur.declaredMethods.single {
                it.returnType == Void.TYPE && it.parameterTypes.toList() == listOf(Rect::class.java, Bitmap::class.java)
            }
            // A blur background update invalidates the sibling stroke plate.
            installed += ModernHook.aroundMethod(blurUpdate) { chain ->
                val result = chain.proceed()
                (chain.thisObject as View).parent?.let { it as? ViewGroup }?.let { child(it, stroke) }?.let { surfaces[it]?.invalidateSelf() }
                result
            }
            // Both Boolean overloads are wrapped, and the full folder is restyled after the
            // original method returns.
            for (name in listOf("b", "f")) {
                val style = full.getDeclaredMethod(name, Boolean::class.javaPrimitiveType)
                installed += ModernHook.aroundMethod(style) { chain ->
                    val result = chain.proceed()
                    safely("full") { styleFullFolder(chain.thisObject) }
                    result
                }
            }
            val binding = DexSymbols.findClass("gb.t", false, loader)
            val bind = binding.getDeclaredMethod("executeBindings")
            val root = binding.getMethod("getRoot")
            ModernHook.deoptimize(bind)
            installed += ModernHook.aroundMethod(bind) { chain ->
                val result = chain.proceed()
                // The data-binding root is styled only when it is a full folder and glass is
                // enabled.
                if (level() > 0) safely("full") { root.invoke(chain.thisObject)?.takeIf(full::isInstance)?.let(::styleFullFolder) }
                result
            }
        } catch (error: Throwable) {
            for (handle in installed.asReversed()) handle.unhook()
            throw error
        }
        // Transition hooks sit outside the try, so their failure is only logged and folder styling
        // still works.
        safely("transition") { hookTransition(loader) }
    }

    /**
     * Entry point for an already existing view: a popup folder gets its stroke child watched, and
     * a full folder gets its tray wrapped.
     */
    fun find(view: View) = safely("attach") {
        when {
            popup.isInstance(view) && view is ViewGroup -> child(view, stroke)?.let(::watchStroke)
            full.isInstance(view) -> styleFullFolder(view)
        }
    }

    /**
     * active loses each entry when a transition stops, so an empty map means no animation is in
     * flight.
     */
    fun idleForHotReload(): Boolean = active.isEmpty()

    /**
     * Only views whose background is still this plate get their stock drawable back; anything else
     * has already been replaced.
     */
    fun close() {
        for ((view, listener) in attachments.toList()) view.removeOnAttachStateChangeListener(listener)
        attachments.clear()
        for ((view, plate) in surfaces.toList()) {
            plate.clearCrop()
            if (view.background == plate) view.background = plate.drawable
        }
        surfaces.clear()
        motionByView.clear()
    }

    /**
     * When glass is turned off, cached blur crops are dropped first. Every plate redraws either
     * way. Once glass is enabled again, attached stroke views are restyled, which covers strokes
     * that were watched while the level was 0.
     */
    fun refresh() {
        for (plate in surfaces.values.toList()) {
            if (level() <= 0) plate.clearCrop()
            plate.invalidateSelf()
        }
        if (level() <= 0) return
        // The keys are snapshotted because the weak map can change while it is being iterated.
        surfaces.keys.toList().filterTo(ArrayList()) { it.isAttachedToWindow && stroke.isInstance(it) }
            .forEach { popup -> safely("popup") { styleStroke(popup) } }
    }

    private fun hookTransition(loader: ClassLoader) {
        val coordinator = DexSymbols.findClass("lb.e0", false, loader)
        val start = coordinator.getDeclaredMethod("A", Long::class.javaPrimitiveType, Boolean::class.javaPrimitiveType)
        val progress = coordinator.getDeclaredMethod(
            "c0",
            View::class.java,
            Boolean::class.javaPrimitiveType,
            Float::class.javaPrimitiveType,
            Point::class.java,
            PointF::class.java,
        )
        val stop = coordinator.getDeclaredMethod("t")
        // Animator state: the moving icon image, the target folder view and the source cell holder.
        val target = coordinator.getDeclaredField("i").apply { isAccessible = true }
        val folder = coordinator.getDeclaredField("e").apply { isAccessible = true }
        val cells = coordinator.getDeclaredField("d").apply { isAccessible = true }
        val radius = cells.type.getDeclaredField("e").apply { isAccessible = true }
        val cellView = cells.type.getDeclaredField("a").apply { isAccessible = true }
        // check() throws IllegalStateException when the field types differ from what the casts
        // below expect; the safely wrapper at construction then logs it.
        check(ImageView::class.java.isAssignableFrom(target.type) && radius.type == Int::class.javaPrimitiveType)
        ModernHook.deoptimize(start)
        val installed = ArrayList<ModernHook.Handle>()
        try {
            installed += ModernHook.aroundMethod(start) { chain ->
                val result = chain.proceed()
                if (level() > 0) safely("transition") {
                    val owner = chain.thisObject
                    val moving = target.get(owner) as? ImageView ?: return@safely
                    val original = moving.drawable
                    // The icon already carries a plate, which would otherwise be wrapped a second
                    // time.
                    if (original is Plate) return@safely
                    val holder = cells.get(owner)
                    val cell = cellView.get(holder) as? View
                    val closedRadius = radius.getInt(holder).toFloat()
                    // The second argument tells whether the folder is opening, and it sets the
                    // starting openFraction.
                    val opening = chain.args[1] as Boolean
                    val tray = folder.get(owner) as? View
                    val settled = tray?.let(::backgroundHost)
                    val shortSide = cell?.let { minOf(it.width, it.height) } ?: 0
                    // Example: a 200x180 cell gives 180 * 0.26 = 46.8 px, which becomes the
                    // Motion's closedCorner, while the plate itself uses the holder's radius.
                    val cornerRadius = if (shortSide > 0) shortSide * 0.26f else 0f
                    // Any earlier motion on the same animator is cleared first, so neither map
                    // keeps stale entries.
                    endMotion(owner)
                    Motion(moving, settled, cornerRadius, opening).also { motion ->
                        active[owner] = motion
                        motionByView[moving] = motion
                        settled?.let { motionByView[it] = motion }
                    }
                    val plate = Plate(moving, original, closedRadius, if (opening) Role.OPENING else Role.CLOSING)
                    surfaces[moving] = plate
                    moving.setImageDrawable(plate)
                    // Set after setImageDrawable, because ImageView clears the callback of the
                    // drawable it replaces; without this step the original's invalidations would
                    // not reach the plate.
                    original?.callback = plate
                    // The settled surface redraws at once, so its alpha starts at the handoff
                    // value.
                    settled?.let { surfaces[it]?.invalidateSelf() }
                }
                result
            }
            ModernHook.deoptimize(progress)
            installed += ModernHook.aroundMethod(progress) { chain ->
                val result = chain.proceed()
                val motion = active[chain.thisObject] ?: return@aroundMethod result
                if (chain.args[0] == motion.moving.get()) {
                    val raw = (chain.args[2] as Float).coerceIn(0f, 1f)
                    // The progress is flipped when the animation runs in the closing direction, so
                    // openFraction always means "how open". Example: raw 0.3 while closing gives
                    // 0.7.
                    val incoming = if (chain.args[1] == true) raw else 1f - raw
                    // Changes under 0.001 are ignored, which avoids redrawing both plates on every
                    // tiny step.
                    if (abs(motion.openFraction - incoming) >= 0.001f) {
                        motion.openFraction = incoming
                        invalidateMotion(motion)
                    }
                }
                result
            }
            installed += ModernHook.aroundMethod(stop) { chain ->
                val result = chain.proceed()
                // Ending the motion invalidates both plates, so they redraw with no handoff
                // fading.
                endMotion(chain.thisObject)
                result
            }
        } catch (error: Throwable) {
            for (handle in installed.asReversed()) handle.unhook()
            throw error
        }
    }

    /**
     * Returns the view whose plate fades against the moving icon: a popup's stroke child, or a
     * tray that sits inside a full folder.
     */
    private fun backgroundHost(target: View): View? = when {
        popup.isInstance(target) && target is ViewGroup -> child(target, stroke)
        folderTray.isInstance(target) && full.isInstance(target.parent) -> target
        else -> null
    }

    private fun invalidateMotion(motion: Motion) {
        motion.moving.get()?.let { surfaces[it]?.invalidateSelf() }
        motion.settled.get()?.let { surfaces[it]?.invalidateSelf() }
    }

    private fun endMotion(owner: Any?) {
        val motion = active.remove(owner) ?: return
        // The two-argument remove only drops a mapping that still points to this motion, so a
        // newer motion on the same view keeps its mapping.
        motion.moving.get()?.let { motionByView.remove(it, motion) }
        motion.settled.get()?.let { motionByView.remove(it, motion) }
        invalidateMotion(motion)
    }

    /**
     * Idempotent per view. The plate starts around a transparent ColorDrawable and takes over the
     * real background in styleStroke.
     */
    private fun watchStroke(view: View) {
        if (surfaces.containsKey(view)) return
        val plate = Plate(view, null, 0f, Role.POPUP)
        surfaces[view] = plate
        val listener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(owner: View) = safely("popup") { styleStroke(owner) }
            // The blur bitmap reference is released while the view is detached.
            override fun onViewDetachedFromWindow(owner: View) = plate.clearCrop()
        }
        attachments[view] = listener
        view.addOnAttachStateChangeListener(listener)
        // The listener only fires on future attachments, so a view that is already attached is
        // styled now.
        if (view.isAttachedToWindow) styleStroke(view)
    }

    private fun styleStroke(view: View) {
        (view.parent as? ViewGroup)?.let { folder -> if (popup.isInstance(folder) && level() > 0) {
            val plate = surfaces[view] ?: return@let
            plate.corner = popupRadius.invoke(view) as Float
            plate.blurView = WeakReference(child(folder, blur))
            // The stock background is swapped into the plate only the first time; later calls just
            // refresh the corner and the blur sibling.
            if (view.background != plate) {
                val stock = view.background ?: ColorDrawable(0)
                plate.setDrawable(stock)
                view.background = plate
                // Assigned after the background change, because View clears the callback of the
                // background it replaces.
                stock.callback = plate
            }
        } }
    }

    private fun styleFullFolder(folder: Any?) {
        if (level() <= 0) return
        val tray = fullTray.invoke(folder) as? View ?: return
        val stock = tray.background
        // A tray that is already wrapped is left alone, so repeated binding calls do not nest
        // plates.
        if (stock is Plate) return
        val id = tray.resources.getIdentifier("folder_bg_radius", "dimen", tray.context.packageName)
        // Without the dimen resource the corner falls back to 24 dp, for example 66 px at density
        // 2.75.
        val corner = if (id != 0) tray.resources.getDimension(id) else 24f * tray.resources.displayMetrics.density
        val plate = Plate(tray, stock, corner, Role.FULL)
        surfaces[tray] = plate
        tray.background = plate
        stock?.callback = plate
    }

    /**
     * Only direct children are checked, and the first match in child order wins; null means there
     * is none.
     */
    private fun child(parent: ViewGroup, type: Class<*>): View? {
        for (index in 0 until parent.childCount) {
            val view = parent.getChildAt(index)
            if (type.isInstance(view)) return view
        }
        return null
    }

    /**
     * Wraps the stock drawable, using a transparent ColorDrawable when there is none, so falling
     * back to the wrapper always has something to draw.
     */
    private inner class Plate(
        view: View,
        stock: Drawable?,
        var corner: Float,
        private val role: Role,
    ) : DrawableWrapper(stock ?: ColorDrawable(0)) {
        private val host = WeakReference(view)
        private val density = view.resources.displayMetrics.density
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val matrix = Matrix()
        private var lens: GlassLens? = null
        /**
         * crop, source and cropBounds cache the last blur bitmap, its shader and the bounds its
         * matrix was built for.
         */
        private var crop = WeakReference<Bitmap?>(null)
        private var source: BitmapShader? = null
        private val cropBounds = Rect()
        private val radii = FloatArray(8)
        /**
         * This flag is set once a draw throws and is never reset, so that plate keeps drawing only
         * the stock drawable.
         */
        private var drawFailed = false
        var blurView: WeakReference<View?> = WeakReference(null)

        fun clearCrop() {
            crop.clear()
            source = null
            cropBounds.setEmpty()
        }

        @Deprecated("Required by Drawable")
        override fun getOpacity(): Int = if (level() > 0) PixelFormat.TRANSLUCENT else super.getOpacity()

        override fun draw(canvas: Canvas) {
            val owner = host.get()
            val strength = level()
            // Off-screen displays, a disabled level, software canvases, empty bounds and earlier
            // failures all draw the wrapped drawable unchanged.
            if (owner == null || owner.display?.displayId != Display.DEFAULT_DISPLAY || strength <= 0 || !canvas.isHardwareAccelerated || bounds.isEmpty || drawFailed) {
                super.draw(canvas)
                return
            }
            try {
                drawGlass(canvas, owner, strength)
                // Logged only the first time each role draws, across all plates.
                if (reported.add(role)) HookEntry.log("GLASS_FOLDER_SURFACE_DRAWN role=${role.name}")
                onDrawn()
            } catch (error: Exception) {
                drawFailed = true
                clearCrop()
                HookEntry.log("GLASS_FOLDER_DRAW_FAILED role=${role.name} ${error.javaClass.simpleName}")
                super.draw(canvas)
            }
        }

        private fun drawGlass(canvas: Canvas, owner: View, strength: Int) {
            val rect = bounds
            val left = rect.left.toFloat()
            val top = rect.top.toFloat()
            val right = rect.right.toFloat()
            val bottom = rect.bottom.toFloat()
            val dark = dark()
            val poster = role == Role.OPENING || role == Role.CLOSING
            val motion = motionByView[owner]
            val settled = motion?.settled?.get()
            val openFraction = motion?.openFraction ?: 1f
            // Cross-fade between the moving icon and the settled surface. At openFraction 0.25 the
            // icon plate draws at 0.75 and the tray at 0.25; the icon stays at full strength while
            // the settled view is hidden.
            val handoffAlpha = when {
                motion == null || settled == null -> 1f
                poster -> if (settled.isShown) 1f - openFraction else 1f
                else -> openFraction
            }
            if (handoffAlpha <= 0f) return
            // An icon plate without a corner uses 24% of its shorter side, for example 19.2 px for
            // 100x80.
            val animatedCorner = if (poster && corner <= 0f) minOf(rect.width(), rect.height()) * 0.24f else corner
            // The view's scale is floored at 0.05 so the corner division below stays bounded.
            val sourceScaleX = abs(owner.scaleX).coerceAtLeast(0.05f)
            val sourceScaleY = abs(owner.scaleY).coerceAtLeast(0.05f)
            val settledCorner = settled?.let(surfaces::get)?.corner ?: animatedCorner
            val fillCornerX: Float
            val fillCornerY: Float
            // The corner moves from the closed radius to the settled radius and is divided by the
            // view scale, so that after scaling the on-screen corner matches. Example: closed 40,
            // settled 60, fraction 0.5 gives 50; at scaleX 0.5 that becomes 100, clamped to half
            // the width.
            if (poster && motion != null && motion.closedCorner > 0f) {
                val interpolatedCorner = motion.closedCorner +
                    (settledCorner - motion.closedCorner) * openFraction
                fillCornerX = (interpolatedCorner / sourceScaleX).coerceIn(0f, rect.width() / 2f)
                fillCornerY = (interpolatedCorner / sourceScaleY).coerceIn(0f, rect.height() / 2f)
            } else {
                fillCornerX = animatedCorner
                fillCornerY = animatedCorner
            }

            if (role != Role.POPUP) {
                // Example: strength 100 at full handoff gives 255 - 92 = 163.
                val alpha = ((255f - strength * 0.92f) * handoffAlpha).roundToInt().coerceIn(0, 255)
                drawStock(canvas, alpha)
            }
            // Only popup plates sample the sibling blur bitmap, and a missing bitmap drops any
            // stale cache.
            val shader = if (role == Role.POPUP) cropShader() else null
            if (role == Role.POPUP && shader == null) clearCrop()
            if (shader != null) {
                val rendered = lens ?: GlassLens(density).also { lens = it }
                rendered.draw(
                    canvas, shader, left, top, right, bottom, corner,
                    strength, dark, strength * 0.0078f * handoffAlpha,
                    material.tintFactor,
                )
            }

            paint.color = if (dark) 0xFF27394E.toInt() else 0xFFBACDE3.toInt()
            // Example: strength 100, handoff 1 and tintFactor 1 give alpha 50.
            paint.alpha = (strength * 0.5f * handoffAlpha * material.tintFactor).roundToInt().coerceIn(0, 255)
            canvas.drawRoundRect(left, top, right, bottom, fillCornerX, fillCornerY, paint)
            // The same x and y radius is written into all four corner pairs.
            var index = 0
            while (index < radii.size) {
                radii[index] = fillCornerX
                radii[index + 1] = fillCornerY
                index += 2
            }
            material.drawSurface(
                canvas,
                left,
                top,
                right,
                bottom,
                radii,
                strength,
                dark,
                fill = true,
                rim = true,
                opacity = handoffAlpha,
            )
            // Logged once per backdrop, when an icon plate with a settled partner is drawn
            // mid-transition.
            if (!reportedHandoff && poster && settled != null && openFraction in 0.1f..0.9f) {
                reportedHandoff = true
                HookEntry.log("GLASS_FOLDER_HANDOFF progress=$openFraction")
            }
        }

        private fun drawStock(canvas: Canvas, alpha: Int) {
            // A BitmapDrawable is faded through its own paint, with its alpha restored in finally.
            // For example, base 255 and alpha 163 give 163. Any other drawable goes through an
            // alpha layer.
            val layer = drawable as? BitmapDrawable
            if (layer != null) {
                val base = layer.paint.alpha
                layer.paint.alpha = base * alpha / 255
                try {
                    layer.draw(canvas)
                } finally {
                    layer.paint.alpha = base
                }
                return
            }
            val save = canvas.saveLayerAlpha(
                bounds.left.toFloat(),
                bounds.top.toFloat(),
                bounds.right.toFloat(),
                bounds.bottom.toFloat(),
                alpha,
            )
            try {
                super.draw(canvas)
            } finally {
                canvas.restoreToCount(save)
            }
        }

        private fun cropShader(): BitmapShader? {
            // A crop exists only when the blur sibling is visible, reports mode 1 and holds a
            // bitmap that has not been recycled.
            val folderBlur = blurView.get()?.takeIf { it.visibility == View.VISIBLE } ?: return null
            val info = blurInfo.get(folderBlur) ?: return null
            if (getMode.invoke(info) != 1) return null
            val image = getBitmap.invoke(info) as? Bitmap ?: return null
            if (image.isRecycled) return null
            // A new bitmap rebuilds the shader and empties cropBounds, which forces the matrix
            // below to be recomputed.
            if (crop.get() != image) {
                crop = WeakReference(image)
                source = BitmapShader(image, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
                cropBounds.setEmpty()
            }
            if (cropBounds != bounds) {
                cropBounds.set(bounds)
                // The whole bitmap is stretched onto the bounds; for example, a 270x480 bitmap
                // drawn into 1080x1920 is scaled by 4.
                matrix.setScale(bounds.width().toFloat() / image.width, bounds.height().toFloat() / image.height)
                matrix.postTranslate(bounds.left.toFloat(), bounds.top.toFloat())
                source?.setLocalMatrix(matrix)
            }
            return source
        }
    }

    private enum class Role { POPUP, FULL, OPENING, CLOSING }

    /**
     * Held through weak references, so an ended or abandoned animation never keeps views alive;
     * openFraction starts at 0 when opening and at 1 when closing.
     */
    private class Motion(
        moving: View,
        settled: View?,
        val closedCorner: Float,
        opening: Boolean,
    ) {
        val moving = WeakReference(moving)
        val settled = WeakReference(settled)
        var openFraction = if (opening) 0f else 1f
    }

    private fun folderType(name: String): Class<*> =
        DexSymbols.findClass("com.honeyspace.ui.honeypots.folder.presentation.open.$name", false, loader)

    /**
     * Exceptions and LinkageErrors are logged with the surface tag and swallowed; any other Error
     * propagates.
     */
    private fun safely(surface: String, block: () -> Unit) = try {
        block()
    } catch (error: Exception) {
        HookEntry.log("GLASS_FOLDER_UNAVAILABLE $surface ${error.javaClass.simpleName}: ${error.message}")
    } catch (error: LinkageError) {
        HookEntry.log("GLASS_FOLDER_UNAVAILABLE $surface ${error.javaClass.simpleName}")
    }
}
