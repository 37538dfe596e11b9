/*
 * Hooks the tip popup's show(int) so that, once the stock show has run on the main thread, the
 * popup's bubble and balloon image views have their stock drawables swapped for a Part wrapper
 * that paints a glass highlight. The hook reads the popup's private fields by reflection and
 * checks the source view with allowsGlass. It then calls bind, which records each Part in a weak
 * map and adds a detach listener that puts the stock drawable back. refresh later re-applies or
 * restores every recorded Part, and close removes all listeners and restores all views.
 */
package net.renvezo.galaxyglass

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableWrapper
import android.os.Looper
import android.view.Display
import android.view.View
import android.view.View.OnAttachStateChangeListener
import android.view.WindowManager
import android.widget.ImageView

import java.lang.ref.WeakReference
import java.util.WeakHashMap

import net.renvezo.galaxyglass.compat.DexSymbols

/**
 * strength is read again on every draw, so a changed value shows at the next invalidate or
 * refresh.
 */
@Suppress("UNCHECKED_CAST", "PrivateApi")
internal class GlassSamsungTips(
    private val strength: () -> Int,
    private val allowsSource: () -> Boolean = { true },
    private val onDrawn: () -> Unit,
) {
    // Keyed weakly by view, so a collected popup view drops its entry; each view maps to at most
    // one current Part.
    private val parts = WeakHashMap<ImageView, Part>()
    // Kept per view so that close and a rebind can unregister the listener.
    private val attachments = WeakHashMap<ImageView, OnAttachStateChangeListener>()
    // Limits failure logging to the first error seen by this instance.
    private var failureReported = false
    // Shared by all Parts, so onDrawn fires once per instance, on the first glass draw.
    private var reported = false

    init {
        val popup = DexSymbols.findClass("com.samsung.android.widget.SemTipPopup")
        // The view read from mParentView is the source whose window must pass allowsGlass before
        // anything is wrapped.
        val bindSource = popup.getDeclaredField("mParentView").apply { isAccessible = true }
        val wrapper = popup.getDeclaredField("mBalloonPanel").apply { isAccessible = true }
        val inner = popup.getDeclaredField("mBubbleBackground").apply { isAccessible = true }
        // Both balloon fields are bound against the same panel, so each highlight is placed
        // relative to the whole balloon panel.
        val outer = listOf("mBalloonBg1", "mBalloonBg2").map { name ->
            popup.getDeclaredField(name).apply { isAccessible = true }
        }
        // proceed runs first so the popup's views exist and hold their stock drawables before
        // wrapping; the original result is always returned.
        ModernHook.aroundMethod(popup.getDeclaredMethod("show", Int::class.javaPrimitiveType)) { chain ->
            val result = chain.proceed()
            // Off the main thread, at strength 0 or with the source refused, the popup stays
            // stock.
            if (Looper.getMainLooper().isCurrentThread && strength() > 0 && allowsSource()) {
                // A reflection or cast failure stops the remaining binds but never the show call.
                runCatching {
                    val owner = chain.thisObject
                    val source = bindSource.get(owner) as? View ?: return@runCatching
                    if (!allowsGlass(source)) return@runCatching
                    (inner.get(owner) as? ImageView)?.let { bind(it, it, source, true) }
                    val panel = wrapper.get(owner) as? View ?: return@runCatching
                    outer.forEach { field ->
                        (field.get(owner) as? ImageView)?.let { bind(it, panel, source, false) }
                    }
                }.onFailure { error ->
                    if (!failureReported) {
                        failureReported = true
                        HookEntry.log("GLASS_SAMSUNG_TIP_FAILED ${error.javaClass.simpleName}")
                    }
                }
            }
            result
        }
    }

    fun close() {
        // Listeners go first so a later detach cannot act on maps that are being cleared.
        attachments.forEach { (view, listener) -> view.removeOnAttachStateChangeListener(listener) }
        attachments.clear()
        parts.forEach { (view, part) -> part.restore(view) }
        parts.clear()
    }

    fun refresh() {
        // Iterates a copy; at strength 0 each view gets its stock drawable back, otherwise reapply
        // repaints or re-wraps it.
        parts.entries.toList().forEach { (view, part) ->
            if (strength() <= 0) part.restore(view) else part.reapply(view)
        }
    }

    // Glass only for attached, non-secure windows on the default display.
    private fun allowsGlass(view: View): Boolean {
        if (!view.isAttachedToWindow ||
            view.display?.displayId != Display.DEFAULT_DISPLAY
        ) return false
        // A root view without WindowManager.LayoutParams gives null, which is not true, so glass
        // is refused.
        return view.rootView.layoutParams
            .let { it as? WindowManager.LayoutParams }
            ?.run { flags and WindowManager.LayoutParams.FLAG_SECURE == 0 } == true
    }

    private fun bind(view: ImageView, panel: View, source: View, image: Boolean) {
        // The inner bubble wraps its image, the balloons their background; a view with nothing to
        // wrap is skipped.
        val stock = (if (image) view.drawable else view.background) ?: return
        // Already wrapped, so a repeated show does not nest wrappers.
        if (stock is Part) return
        val current = parts[view]
        // An existing Part is reused if the view shows it or its stock drawable; a new drawable
        // falls through to a fresh Part.
        if (current?.reapply(view) == true) return
        // lateinit because the listener refers to the Part before it is built.
        lateinit var part: Part
        val listener = object : OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(attached: View) = Unit

            override fun onViewDetachedFromWindow(detached: View) {
                detached as ImageView
                // Removes the entry only if it still holds this Part, so a newer Part bound later
                // survives.
                if (parts[detached] === part) parts.remove(detached)
                part.restore(detached)
                attachments.remove(detached)
                detached.removeOnAttachStateChangeListener(this)
            }
        }
        part = Part(view, panel, source, stock, image)
        parts[view] = part
        part.install(view)
        // Unregisters any earlier listener so the view keeps only one.
        attachments.remove(view)?.let(view::removeOnAttachStateChangeListener)
        attachments[view] = listener
        view.addOnAttachStateChangeListener(listener)
    }

    // View references are weak so a Part does not keep popup views alive; any failed check in draw
    // falls back to the stock drawable.
    private inner class Part(
        view: ImageView, panel: View, source: View, private val stock: Drawable, private val image: Boolean,
    ) : DrawableWrapper(stock) {
        private val viewRef = WeakReference(view)
        private val panelRef = WeakReference(panel)
        private val sourceRef = WeakReference(source)
        private val highlight = GlassTipHighlight()
        private val map = Matrix()
        private val panelPosition = IntArray(2)

        fun restore(view: ImageView) {
            // Restores only while the view still shows this wrapper, so a drawable set elsewhere
            // is left alone.
            if (image && view.drawable === this) view.setImageDrawable(stock)
            if (!image && view.background === this) view.background = stock
        }

        fun install(view: ImageView) {
            if (image) view.setImageDrawable(this) else view.background = this
            // Setting the stock drawable back on a view redirects its callback, so reinstalling
            // points it at the wrapper again.
            stock.callback = this
        }

        fun reapply(view: ImageView): Boolean {
            val current = if (image) view.drawable else view.background
            // false means some other drawable replaced both, and bind must build a new Part.
            return when (current) {
                this -> { view.invalidate(); true }
                stock -> { install(view); true }
                else -> false
            }
        }

        override fun draw(canvas: Canvas) {
            val owner = viewRef.get()
            val source = sourceRef.get()
            val panel = panelRef.get()
            // A stored 150 draws as 100; -5 becomes 0 and takes the stock path.
            val level = strength().coerceIn(0, 100)
            // Missing references, zero panel height, empty bounds, a software canvas or a refused
            // window all draw plain stock.
            if (level == 0 || owner == null || source == null || panel == null ||
                panel.height <= 0 || bounds.isEmpty || !canvas.isHardwareAccelerated ||
                !allowsGlass(owner) || !allowsGlass(source)
            ) return super.draw(canvas)

            // A panel at screen (100, 400) gives a translation that transformMatrixToLocal maps
            // into this view's coordinates, so every balloon image shares the panel's frame.
            panel.getLocationOnScreen(panelPosition)
            map.setTranslate(panelPosition[0].toFloat(), panelPosition[1].toFloat())
            owner.transformMatrixToLocal(map)
            highlight.draw(canvas, stock, bounds, panel.height,
                owner.resources.configuration.isNightModeActive, level, map)
            if (!reported) {
                reported = true
                onDrawn()
            }
        }
    }
}
