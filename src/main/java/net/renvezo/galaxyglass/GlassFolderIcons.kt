/*
 * Replaces the launcher's closed-folder icon with a glass plate whenever a folder view draws, by
 * hooking the folder icon supplier and view through reflection. When the supplier rebuilds its
 * background, the bitmap built in that same call is captured through a thread-local record and
 * stored, with the background, as a Scene keyed by the supplier. A hooked onDraw marks the current
 * thread as drawing a folder, and during that draw the supplier's drawable getter returns a Plate
 * for a matching Scene or queues a preview build. Queued previews are built one per frame, and any
 * exception disables the effect so later draws fall back to the stock drawable.
 */
package net.renvezo.galaxyglass

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.Choreographer
import android.view.Display
import android.view.View

import io.github.libxposed.api.XposedInterface

import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.WeakHashMap

import kotlin.collections.ArrayDeque

import net.renvezo.galaxyglass.compat.DexSymbols
import net.renvezo.galaxyglass.compat.compatibleName

/** Draws closed-folder icons as a glass plate clipped to the folder contour, with the stock preview icons on top. */
internal class GlassFolderIcons(loader: ClassLoader, private val level: () -> Int, private val dark: () -> Boolean, private val material: GlassMaterial, private val onDrawn: () -> Unit) {
    /**
     * Set only by disable and never cleared here; every hook and Plate.draw check it and then fall
     * back to stock behaviour.
     */
    @Volatile private var failed = false
    /**
     * True while a frame-callback chain is running; idleForHotReload reports its negation.
     */
    private var queued = false
    /**
     * Preview requests waiting for a frame, capped at 48 by requestPreview; entries hold weak
     * references only.
     */
    private val pending = ArrayDeque<Pending>()
    /**
     * Maps a supplier to the stock drawable last queued for it, so repeated draws of the same
     * drawable queue it once.
     */
    private val requested = WeakHashMap<Any, WeakReference<BitmapDrawable>>()
    /**
     * Per-thread record of the supplier whose updateIconWithBg is running, so the nested
     * createIconBitmap call can hand its bitmap to it.
     */
    private val capture = ThreadLocal<Capture?>()
    /**
     * Non-null only inside a hooked folder-view onDraw, which limits the getter hook and
     * Plate.draw to those draws.
     */
    private val folderDraw = ThreadLocal<DrawHost?>()
    /**
     * Read and written only under its own lock, with suppliers held as weak keys.
     */
    private val scenes = WeakHashMap<Any, Scene>()
    /**
     * Views that reached onCanvasDraw, kept so refresh can invalidate them.
     */
    private val seen = WeakHashMap<View, Unit>()
    /**
     * Unit-square contours keyed by densityDpi; a fallback contour is cached too, so each density
     * resolves once.
     */
    private val contours = LinkedHashMap<Int, Path>()
    /**
     * Placements already logged; the first insertion triggers onDrawn.
     */
    private val reported = LinkedHashSet<Placement>()

    init {
        fun cls(name: String) = DexSymbols.findClass("com.honeyspace.ui.common.iconview.$name", false, loader)
        val supplierType = cls("FolderIconSupplier")
        val viewType = cls("FolderIconViewImpl").asSubclass(View::class.java)
        val iconViewType = cls("IconViewImpl")
        val iconsBuilt = supplierType.getDeclaredMethod(
            "createIconBitmap", List::class.java, Int::class.javaPrimitiveType!!, Int::class.javaPrimitiveType!!,
        )
        val updateBackground = supplierType.getDeclaredMethod(
            "updateIconWithBg", Bitmap::class.java, List::class.java, Int::class.javaPrimitiveType!!,
        )
        val ancestorGetter = iconViewType.getMethod("getAncestorTypeForAnim")
        val previewDrawerGetter = iconViewType.getMethod("getFolderPreviewDrawer")
        val backgroundMask = previewDrawerGetter.returnType.getMethod("getBgMask", Context::class.java)
        val iconWithBgGetter = supplierType.getMethod("getIconWithBg")
        val iconBitmapGetter = viewType.getMethod("getCreateIconBitmap")
        // single throws unless exactly one abstract zero-argument method exists, so an ambiguous
        // type stops setup.
        val abstractIconGetter = iconBitmapGetter.returnType.methods.single {
            Modifier.isAbstract(it.modifiers) && it.parameterCount == 0
        }
        val imageOnlyGetter = supplierType.getMethod("getDrawOnlyIcon")
        val lockedGetter = supplierType.getMethod("getLocked")
        val viewDraw = iconViewType.getDeclaredMethod("onDraw", Canvas::class.java)
        // Both the Drawable-typed get and any Object-returning get are hooked, so a call through
        // either signature is intercepted.
        val drawableSupplierGetters = supplierType.declaredMethods.filter {
            it.name == "get" && it.parameterCount == 0 &&
                (it.returnType == Drawable::class.java || it.returnType == Any::class.java)
        }
        // These checks throw before any hook is installed when a signature does not match.
        check(drawableSupplierGetters.any { it.returnType == Drawable::class.java })
        check(iconsBuilt.returnType == Bitmap::class.java)
        check(iconWithBgGetter.returnType == Drawable::class.java)
        val hooks = mutableListOf<ModernHook.Handle>()
        // If any install fails, hooks already placed are removed newest first and the error is
        // rethrown, so no partial set stays active.
        try {
            ModernHook.deoptimize(updateBackground)
            ModernHook.deoptimize(viewDraw)
            hooks += ModernHook.aroundMethod(iconsBuilt) { onIconsBuilt(it) }
            hooks += ModernHook.aroundMethod(updateBackground) {
                onUpdateIconWithBg(iconWithBgGetter, it)
            }
            hooks += ModernHook.aroundMethod(viewDraw) { onCanvasDraw(viewType, ancestorGetter, it) }
            drawableSupplierGetters.forEach { accessor ->
                ModernHook.deoptimize(accessor)
                hooks += ModernHook.aroundMethod(accessor) {
                    onIconResult(
                        previewDrawerGetter, backgroundMask, iconWithBgGetter, iconBitmapGetter,
                        abstractIconGetter, imageOnlyGetter, lockedGetter, it,
                    )
                }
            }
        } catch (error: Throwable) {
            hooks.asReversed().forEach(ModernHook.Handle::unhook)
            throw error
        }
    }

    private enum class Placement(val label: String) { HOME("home"), DOCK("dock"), DIY_HOME("diy"), DRAWER("drawer") }
    /**
     * original is the stock drawable the scene was built for; background is null when the scene
     * comes from the frame-queued preview path.
     */
    private class Scene(val original: BitmapDrawable, val background: Bitmap?, val icons: Bitmap) {
        var plate: BitmapDrawable? = null
    }
    private class Capture(val supplier: Any, val background: Bitmap) {
        var icons: Bitmap? = null
    }
    private class DrawHost(val view: View, val placement: Placement)
    /**
     * Weak references let a queued request lapse instead of keeping a detached view or supplier
     * alive.
     */
    private class Pending(view: View, supplier: Any, original: BitmapDrawable) {
        val view = WeakReference(view)
        val supplier = WeakReference(supplier)
        val original = WeakReference(original)
    }

    /**
     * Records the composite only when the active capture belongs to this same supplier, so a call
     * for another supplier is not misattributed.
     */
    private fun onIconsBuilt(chain: XposedInterface.Chain): Any? {
        val composited = chain.proceed()
        capture.get()?.takeIf { it.supplier === chain.thisObject }?.icons = composited as? Bitmap
        return composited
    }

    /**
     * A scene is stored only when the supplier then yields a BitmapDrawable and a live icon bitmap
     * no larger than 384 on each side; a 400x300 icon bitmap is dropped.
     */
    private fun onUpdateIconWithBg(
        iconWithBgGetter: Method, chain: XposedInterface.Chain,
    ): Any? {
        if (failed) return chain.proceed()
        val background = chain.args[0] as? Bitmap ?: return chain.proceed()
        val supplier = chain.thisObject
        val updating = Capture(supplier, background)
        val outer = capture.get()
        capture.set(updating)
        try {
            val composited = chain.proceed()
            val surface = iconWithBgGetter.invoke(updating.supplier) as? BitmapDrawable
            val icons = updating.icons
            if (surface != null && icons != null && !icons.isRecycled &&
                icons.width <= 384 && icons.height <= 384
            ) synchronized(scenes) { scenes[updating.supplier] = Scene(surface, background, icons) }
            return composited
        } finally {
            // Restoring the outer record keeps nested calls on one thread from losing the
            // enclosing capture.
            if (outer == null) capture.remove() else capture.set(outer)
        }
    }

    private fun onCanvasDraw(
        viewClass: Class<out View>,
        ancestorGetter: Method,
        chain: XposedInterface.Chain,
    ): Any? {
        val view = chain.thisObject as View
        // Only folder views on the default display with a hardware canvas and a recognised
        // placement get the marker; all others draw unchanged.
        if (!viewClass.isInstance(view) || failed || level() <= 0) return chain.proceed()
        if (view.display?.displayId != Display.DEFAULT_DISPLAY) return chain.proceed()
        if (!(chain.args[0] as Canvas).isHardwareAccelerated) return chain.proceed()
        val placement = placementOf(view, ancestorGetter.invoke(view) as? Enum<*>) ?: return chain.proceed()
        seen[view] = Unit
        // Saving and restoring the outer host keeps nested folder draws correct.
        val outer = folderDraw.get()
        folderDraw.set(DrawHost(view, placement))
        try {
            return chain.proceed()
        } finally {
            if (outer == null) folderDraw.remove() else folderDraw.set(outer)
        }
    }

    private fun onIconResult(
        previewDrawerGetter: Method,
        backgroundMask: Method,
        iconWithBgGetter: Method,
        iconBitmapGetter: Method,
        abstractIconGetter: Method,
        imageOnlyGetter: Method,
        lockedGetter: Method,
        chain: XposedInterface.Chain,
    ): Any? {
        val surface = chain.proceed()
        val host = folderDraw.get() ?: return surface
        val view = host.view
        val supplier = chain.thisObject
        // A surface that is already a Plate is returned as is, so a plate is never wrapped in
        // another.
        if (failed || level() <= 0 || surface !is BitmapDrawable || surface is Plate ||
            lockedGetter.invoke(supplier) == true || imageOnlyGetter.invoke(supplier) == true
        ) return surface
        return try {
            val scene = synchronized(scenes) { scenes[supplier] }
            // With no scene, or a scene built for another drawable, the stock surface is shown
            // this frame while a preview is queued.
            if (scene == null || surface !== scene.original) {
                requestPreview(view, supplier!!, surface, iconWithBgGetter, imageOnlyGetter, lockedGetter,
                    iconBitmapGetter, abstractIconGetter)
                surface
            } else {
                // If reading the mask fails or gives no outline, the rounded-square default is
                // cached for that density instead.
                val contour = contours.getOrPut(view.resources.configuration.densityDpi) {
                    runCatching {
                        val preview = previewDrawerGetter.invoke(view)
                        val mask = backgroundMask.invoke(preview, view.context) as? Bitmap
                        mask?.let(::readContour)
                    }.getOrNull() ?: defaultContour()
                }
                // The plate is cached on its scene, so the same object is returned until a new
                // scene replaces it.
                scene.plate ?: Plate(view, scene, supplier!!, contour, imageOnlyGetter, lockedGetter)
                    .also { scene.plate = it }
            }
        } catch (error: Exception) {
            disable(error)
            surface
        }
    }

    fun idleForHotReload() = !queued

    fun refresh() {
        seen.keys.filter { it.isAttachedToWindow }.forEach(View::invalidate)
    }

    private fun requestPreview(
        view: View, supplier: Any, original: BitmapDrawable, iconWithBgGetter: Method,
        imageOnlyGetter: Method, lockedGetter: Method, iconBitmapGetter: Method, abstractIconGetter: Method,
    ) {
        // A supplier is queued again only for a different drawable; a full queue drops the request
        // without recording it.
        if (requested[supplier]?.get() === original || pending.size >= 48) return
        requested[supplier] = WeakReference(original)
        pending += Pending(view, supplier, original)
        if (queued) return
        queued = true
        // One callback chain serves the whole queue, reposting itself while entries remain.
        Choreographer.getInstance().postFrameCallback(object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                // Once disabled or at level zero, the queue is emptied and this callback ends the
                // chain. Their request records go too, so a later draw can queue them again.
                if (failed || level() <= 0) {
                    pending.forEach { it.supplier.get()?.let(requested::remove) }
                    pending.clear()
                }
                // Exactly one entry is handled per frame to spread preview work across frames.
                val next = pending.removeFirstOrNull()
                val targetView = next?.view?.get()
                val targetSupplier = next?.supplier?.get()
                val targetOriginal = next?.original?.get()
                // A dropped entry clears its request record so the next draw can queue it again.
                if (targetView == null || targetSupplier == null || targetOriginal == null || !targetView.isShown) {
                    if (targetSupplier != null) requested.remove(targetSupplier)
                } else try {
                    // Skipped when a matching scene already exists, for example one made by
                    // updateIconWithBg meanwhile; the check repeats under the lock before writing.
                    if (synchronized(scenes) { scenes[targetSupplier]?.original } !== targetOriginal) {
                        val preview = previewFor(targetView, targetSupplier, targetOriginal, iconWithBgGetter,
                            imageOnlyGetter, lockedGetter, iconBitmapGetter, abstractIconGetter)
                        if (preview != null && !preview.isRecycled && preview.width <= 384 && preview.height <= 384) {
                            synchronized(scenes) {
                                if (scenes[targetSupplier]?.original !== targetOriginal) {
                                    scenes[targetSupplier] = Scene(targetOriginal, null, preview)
                                }
                            }
                            targetView.invalidate()
                        }
                    }
                } catch (error: Exception) {
                    HookEntry.log("GLASS_FOLDER_PREVIEW_UNAVAILABLE ${error.javaClass.simpleName}")
                }
                // The chain ends only on an empty queue, after which the next request posts a
                // fresh callback.
                if (pending.isEmpty()) queued = false else Choreographer.getInstance().postFrameCallback(this)
            }
        })
    }

    /**
     * Builds nothing unless the supplier still returns the queued drawable and is neither
     * image-only nor locked; the bitmap comes from the view's icon-bitmap object through its
     * abstract getter.
     */
    private fun previewFor(
        view: View, supplier: Any, original: BitmapDrawable, iconWithBgGetter: Method,
        imageOnlyGetter: Method, lockedGetter: Method, iconBitmapGetter: Method, abstractIconGetter: Method,
    ) =
        if (original === iconWithBgGetter.invoke(supplier) &&
            imageOnlyGetter.invoke(supplier) != true && lockedGetter.invoke(supplier) != true
        ) {
            (iconBitmapGetter.invoke(view)?.let { abstractIconGetter.invoke(it) } as? Bitmap)
        } else null

    /**
     * Without an ancestor type the parent chain is searched for the free-grid layout class, which
     * marks a DIY home placement.
     */
    private fun placementOf(view: View, ancestor: Enum<*>?) = when (ancestor?.name) {
        "HOME" -> Placement.HOME
        "HOTSEAT" -> Placement.DOCK
        "APPLIST", "VERTICAL_APPLIST" -> Placement.DRAWER
        null, "NONE" -> generateSequence(view.parent as? View) { it.parent as? View }
            .any { it.javaClass.compatibleName() == DIY_CELL_LAYOUT }
            .let { if (it) Placement.DIY_HOME else null }
        else -> null
    }

    /**
     * Logs only the first error, since later calls return early.
     */
    private fun disable(error: Exception) {
        if (failed) return
        failed = true
        HookEntry.log("GLASS_FOLDER_ICONS_UNAVAILABLE ${error.javaClass.simpleName}: ${error.message}")
    }

    /**
     * Traces a normalised outline from the mask's opaque span per row: down the left edges at row
     * centres, across the bottom, up the right edges. A 4x4 mask opaque in rows 1–2, columns 1–2
     * gives left 1, right 3, top 1, bottom 2, so points (0.25,0.25), (0.25,0.375), (0.25,0.625),
     * (0.25,0.75), then (0.75,0.75) back up to (0.75,0.25).
     */
    private fun readContour(mask: Bitmap): Path? {
        val width = mask.width
        val height = mask.height
        if (mask.isRecycled || width !in 4..384 || height !in 4..384 || !mask.hasAlpha()) return null
        val pixels = IntArray(width * height)
        mask.getPixels(pixels, 0, width, 0, 0, width, height)
        // width marks a row with no pixel at alpha 128 or above.
        val left = IntArray(height) { width }
        val right = IntArray(height)
        for (row in 0 until height) for (column in 0 until width) {
            if (pixels[row * width + column] ushr 24 >= 0x80) {
                left[row] = minOf(left[row], column)
                right[row] = column + 1
            }
        }
        val top = left.indexOfFirst { it < width }
        val bottom = left.indexOfLast { it < width }
        // Masks with no opaque rows or only one are rejected, leaving the default contour.
        if (top < 0 || bottom <= top) return null
        val outline = Path()
        outline.moveTo(left[top].toFloat() / width, top.toFloat() / height)
        for (row in top..bottom) if (left[row] < width) {
            outline.lineTo(left[row].toFloat() / width, (row + .5f) / height)
        }
        outline.lineTo(left[bottom].toFloat() / width, (bottom + 1f) / height)
        outline.lineTo(right[bottom].toFloat() / width, (bottom + 1f) / height)
        for (row in bottom downTo top) if (left[row] < width) {
            outline.lineTo(right[row].toFloat() / width, (row + .5f) / height)
        }
        outline.lineTo(right[top].toFloat() / width, top.toFloat() / height)
        outline.close()
        return outline
    }

    /**
     * Rounded square inset 2% per side with a 27% corner radius, in unit coordinates like
     * readContour.
     */
    private fun defaultContour() = Path().apply {
        addRoundRect(.02f, .02f, .98f, .98f, .27f, .27f, Path.Direction.CW)
    }

    /**
     * Built on the stock bitmap, so super.draw renders the unchanged icon wherever glass is
     * skipped.
     */
    private inner class Plate(
        view: View, private val scene: Scene, supplier: Any, private val contour: Path,
        private val imageOnlyGetter: Method, private val lockedGetter: Method,
    ) : BitmapDrawable(view.resources, scene.original.bitmap) {
        private val supplier = WeakReference(supplier)
        private val layer = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        private val iconBounds = RectF()
        private val clip = Path()
        private val contourTransform = Matrix()

        override fun onBoundsChange(bounds: Rect) {
            super.onBoundsChange(bounds)
            if (bounds.isEmpty) return
            // The unit contour is scaled and moved onto the bounds to form the clip.
            contourTransform.setScale(bounds.width().toFloat(), bounds.height().toFloat())
            contourTransform.postTranslate(bounds.left.toFloat(), bounds.top.toFloat())
            contour.transform(contourTransform, clip)
            if (scene.icons.width == scene.original.bitmap.width &&
                scene.icons.height == scene.original.bitmap.height
            ) {
                iconBounds.set(bounds)
                return
            }
            // Icons drawn at their size relative to the stock bitmap: bounds 100x100, stock
            // 200x200, icons 150x150 gives 75x75, scale min(1, 1.333, 1.333) × 0.93 = 0.93, so a
            // 69.75-wide square centred in the bounds.
            val visibleWidth = bounds.width() * scene.icons.width.toFloat() / scene.original.bitmap.width
            val visibleHeight = bounds.height() * scene.icons.height.toFloat() / scene.original.bitmap.height
            // The cap at 1 shrinks oversized icons: icons 300 against stock 200 in 100 bounds give
            // visible 150 and scale 0.667 × 0.93 ≈ 0.62.
            val scale = minOf(1f, bounds.width() / visibleWidth, bounds.height() / visibleHeight) * PREVIEW_SCALE
            val halfWidth = visibleWidth * scale / 2f
            val halfHeight = visibleHeight * scale / 2f
            iconBounds.set(
                bounds.exactCenterX() - halfWidth,
                bounds.exactCenterY() - halfHeight,
                bounds.exactCenterX() + halfWidth,
                bounds.exactCenterY() + halfHeight,
            )
        }

        override fun draw(canvas: Canvas) {
            val current = folderDraw.get()
            val model = supplier.get()
            val strength = level()
            if (current == null || model == null || strength <= 0 || failed ||
                !canvas.isHardwareAccelerated ||
                bounds.isEmpty || scene.background?.isRecycled == true || scene.icons.isRecycled
            ) {
                super.draw(canvas)
                return
            }
            try {
                // Image-only or locked suppliers switch back to the stock icon at draw time even
                // if a plate was cached earlier.
                if (imageOnlyGetter.invoke(model) == true || lockedGetter.invoke(model) == true) {
                    super.draw(canvas)
                    return
                }
                // Drawable alpha scaled by level out of 255 with rounding: alpha 255 and level 128
                // give (32640 + 127) / 255 = 128.
                val alpha = (this.alpha * strength + 127) / 255
                val rect = bounds
                val dark = dark()
                // Corner radius is 26% of the shorter side.
                val radius = minOf(rect.width(), rect.height()) * .26f
                val save = canvas.save()
                try {
                    canvas.clipPath(clip)
                    scene.background?.let {
                        // The captured background fades as level rises: level 100 gives 255 × (1 −
                        // 0.68) = 81.
                        layer.alpha = (this.alpha * (1f - strength * .0068f)).toInt()
                        layer.colorFilter = colorFilter
                        canvas.drawBitmap(it, null, rect, layer)
                    } ?: run {
                        // Frame-queued scenes have no background, so a light or dark tint fills
                        // the contour at 31% of the drawable alpha.
                        layer.color = if (dark) 0xFF192634.toInt() else 0xFFE7EDF8.toInt()
                        layer.alpha = (this.alpha * .31f).toInt()
                        layer.colorFilter = null
                        canvas.drawPath(clip, layer)
                    }
                    material.draw(
                        canvas, rect.left.toFloat(), rect.top.toFloat(), rect.right.toFloat(),
                        rect.bottom.toFloat(), radius, radius, alpha, dark, contour = contour,
                    )
                    // Icons go on top of the material at the drawable's full alpha.
                    layer.alpha = this.alpha
                    layer.colorFilter = colorFilter
                    canvas.drawBitmap(scene.icons, null, iconBounds, layer)
                } finally {
                    // Restoring the saved count drops the clip even when a draw step throws.
                    canvas.restoreToCount(save)
                }
                if (reported.add(current.placement)) {
                    HookEntry.log("GLASS_HOME_CLOSED_FOLDER_DRAWN placement=${current.placement.label}")
                    // onDrawn runs only once, for the first placement ever drawn.
                    if (reported.size == 1) onDrawn()
                }
            } catch (error: Exception) {
                disable(error)
                super.draw(canvas)
            }
        }
    }

    private companion object {
        /**
         * Matched against the compatibleName of each parent in placementOf.
         */
        const val DIY_CELL_LAYOUT = "com.honeyspace.ui.honeypots.freegrid.presentation.FreeGridCellLayout"
        /**
         * Shrinks preview icons that differ in size from the stock bitmap to 93% of their fitted
         * size.
         */
        const val PREVIEW_SCALE = .93f
    }
}
