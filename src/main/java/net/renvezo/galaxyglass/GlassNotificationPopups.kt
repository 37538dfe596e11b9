/*
 * Draws a glass backdrop behind SystemUI notification popups, hooking either heads-up rows or the
 * brief edge-lighting popup, as chosen by briefOnly. In detailed mode, hooks on pin status and on
 * the animating-away flag add attached rows to a weak set and release them once they are neither
 * pinned nor animating; the shared backdrop is cleared when the set empties. In brief mode, the
 * morph view's show hook wraps its root layout's background in a drawable that paints the stock
 * background, then the backdrop and material. Reset, initialize and detach hooks put the stock
 * background back. appearance() is re-read on every check, so turning notifications off or
 * strength to zero drops the glass on the next refresh or draw.
 */
package net.renvezo.galaxyglass

import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableWrapper
import android.os.Handler
import android.view.View

import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.util.WeakHashMap
import java.util.concurrent.Executor
import kotlin.math.min

import net.renvezo.galaxyglass.compat.DexSymbols

/**
 * Each instance installs only one hook set; if installation throws, the failure is logged and the
 * popups are left unstyled.
 */
internal class GlassNotificationPopups(
    loader: ClassLoader,
    private val main: Handler,
    worker: Executor,
    density: Float,
    private val appearance: () -> GlassAppearance,
    private val refreshUnlock: () -> Unit,
    private val dark: () -> Boolean,
    private val material: GlassMaterial,
    private val briefOnly: Boolean,
) {
    /**
     * Used as a weak set: a row that is garbage collected drops out by itself, and a key being
     * present means the detach listener was added.
     */
    private val detailed = WeakHashMap<View, Unit>()
    /**
     * Releasing on detach means a row that has left the window never keeps the shared backdrop
     * alive.
     */
    private val detached = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(view: View) = Unit

        override fun onViewDetachedFromWindow(view: View) {
            releaseDetailed(view)
        }
    }
    /**
     * Lazy, so the mode that is not in use never builds its backdrop; each callback only
     * invalidates what is currently wrapped.
     */
    private val detailedBackdrop by lazy { GlassPanelBackdrop(main, worker, density, ::refreshDetailed) }
    private val briefBackdrop by lazy { GlassPanelBackdrop(main, worker, density, ::refreshBrief, GlassPanelBackdrop.BRIEF_POPUP_WINDOW_TYPE) }

    private var morph = WeakReference<View>(null)
    private var brief = WeakReference<BriefBackground>(null)
    /**
     * Remembers the last popup shown while the screen was on, even with glass disabled, so
     * refresh() can apply glass to it later.
     */
    private var shownBrief: BriefView? = null
    /**
     * These two flags make each log line appear once per instance.
     */
    private var briefDrawn = false
    private var briefRefracted = false

    init {
        if (briefOnly) {
            runCatching { installBrief(loader) }
                .onSuccess { HookEntry.log("GLASS_BRIEF_HOST_READY") }
                .onFailure {
                    HookEntry.log("GLASS_BRIEF_POPUP_UNAVAILABLE ${it.javaClass.simpleName}: ${it.message}")
                }
        } else {
            runCatching { installDetailedLifecycle(loader) }
                .onFailure { HookEntry.log("GLASS_DETAILED_POPUP_LIFECYCLE_UNAVAILABLE ${it.javaClass.simpleName}") }
        }
    }

    /**
     * Only attached rows are registered, and only once; an unattached row is still passed to
     * observe with false but is not tracked.
     */
    fun detailedSurface(row: View): GlassPanelBackdrop {
        if (row !in detailed && row.isAttachedToWindow) {
            detailed[row] = Unit
            row.addOnAttachStateChangeListener(detached)
        }
        detailedBackdrop.observe(row, row.isAttachedToWindow)
        return detailedBackdrop
    }

    /**
     * The backdrop is cleared whenever the set is empty, including when the row was never
     * registered.
     */
    private fun releaseDetailed(row: View) {
        if (detailed.remove(row) != null) row.removeOnAttachStateChangeListener(detached)
        if (detailed.isEmpty()) detailedBackdrop.clear()
    }

    /**
     * A missing popup reference counts as not shown.
     */
    fun idleForHotReload(): Boolean = !(shownBrief?.view?.get()?.isShown ?: false) && detailed.isEmpty()

    fun close() {
        // shownBrief is dropped first so nothing can wrap the popup again while the stock
        // background is being restored.
        shownBrief = null
        clearBrief()
        // The keys are copied because releaseDetailed removes entries while the loop runs.
        detailed.keys.toList().forEach(::releaseDetailed)
    }

    fun refresh() {
        if (briefOnly) {
            if (enabled()) {
                // applyBrief returns early if the popup is already wrapped, so repeated refreshes
                // do not rebuild the wrapper.
                shownBrief?.let(::applyBrief)
                refreshBrief()
            } else {
                clearBrief()
            }
            return
        }
        if (!enabled()) {
            val rows = detailed.keys.toList()
            rows.forEach(::releaseDetailed)
            // The rows are invalidated after release so they redraw without glass.
            rows.forEach(View::postInvalidateOnAnimation)
        } else {
            refreshDetailed()
        }
    }

    private fun enabled(): Boolean {
        val current = appearance()
        // A strength of zero counts as disabled, just like the notifications switch being off.
        return current.notifications && current.strength > 0
    }

    private fun refreshDetailed() {
        detailed.keys.forEach(View::postInvalidateOnAnimation)
    }

    private fun refreshBrief() {
        brief.get()?.invalidateSelf()
    }

    private fun installDetailedLifecycle(loader: ClassLoader) {
        val entry = DexSymbols.findClass(
            "com.android.systemui.statusbar.notification.headsup.HeadsUpManagerImpl\$HeadsUpEntry",
            false,
            loader,
        )
        // single() throws on zero or several matches, before any hook has been installed.
        val pin = entry.declaredMethods.single { it.name == "setRowPinnedStatus" && it.parameterCount == 1 }
        val entryField = entry.getField("mEntry")
        val row = entryField.type.getField("row")
        val pinned = row.type.getMethod("isPinned")
        val animating = row.type.getMethod("isHeadsUpAnimatingAway")
        val setAnimating = row.type.getMethod("setHeadsUpAnimatingAway", Boolean::class.javaPrimitiveType)
        val installed = mutableListOf<ModernHook.Handle>()
        try {
            ModernHook.deoptimize(pin)
            // The original runs first, then the row is read through mEntry.row. A pinned row
            // registers; an unpinned tracked row is checked on the main thread after the current
            // call returns.
            installed += ModernHook.aroundMethod(pin) { chain ->
                val result = chain.proceed()
                val rowView = (entryField.get(chain.thisObject)?.let(row::get) as? View)
                if (rowView != null) {
                    if (pinned.invoke(rowView) == true) {
                        refreshUnlock()
                        if (enabled()) detailedSurface(rowView)
                    } else if (rowView in detailed) {
                        main.post { finishIfIdle(pinned, animating, rowView) }
                    }
                }
                result
            }
            ModernHook.deoptimize(setAnimating)
            // Releases a tracked row once its animating-away flag settles to false while it is
            // unpinned.
            installed += ModernHook.aroundMethod(setAnimating) { chain ->
                val result = chain.proceed()
                finishIfIdle(pinned, animating, chain.thisObject as View)
                result
            }
        } catch (throwable: Throwable) {
            installed.asReversed().forEach { it.unhook() }
            throw throwable
        }
    }

    private fun finishIfIdle(pinned: Method, animating: Method, rowView: View) {
        // Any result other than false keeps the row; for example, pinned false with animating true
        // returns here.
        if (rowView !in detailed || pinned.invoke(rowView) != false || animating.invoke(rowView) != false) return
        releaseDetailed(rowView)
        rowView.postInvalidateOnAnimation()
    }

    private fun installBrief(loader: ClassLoader) {
        val morphClass = Class.forName("com.android.systemui.edgelighting.effect.view.MorphView", false, loader)
        val root = morphClass.getField("mToastRootLayout")
        val screenOn = morphClass.getField("mIsScreenOn")
        val show = morphClass.getMethod("show")
        val setAlpha = morphClass.getMethod("setAlpha", Float::class.javaPrimitiveType)
        val clear = listOf(
            morphClass.getMethod("initialize"),
            morphClass.getMethod("reset"),
            morphClass.getDeclaredMethod("onDetachedFromWindow"),
        )
        val installed = mutableListOf<ModernHook.Handle>()
        try {
            // Drop the glass background whenever the morph view resets or leaves the window.
            clear.forEach { method ->
                ModernHook.deoptimize(method)
                // These hooks run before the original, so the wrapper is gone before the view
                // resets its own state.
                installed += ModernHook.aroundMethod(method) { chain ->
                    if (shownBrief?.view?.get() === chain.thisObject) shownBrief = null
                    if (morph.get() === chain.thisObject) clearBrief()
                    chain.proceed()
                }
            }
            ModernHook.deoptimize(show)
            installed += ModernHook.aroundMethod(show) { chain ->
                val result = chain.proceed()
                val morphView = chain.thisObject as View
                // Popups shown while the screen is off are ignored and leave shownBrief unchanged.
                if (screenOn.getBoolean(morphView)) {
                    refreshUnlock()
                    (root.get(morphView) as? View)?.let { rootView ->
                        shownBrief = BriefView(WeakReference(morphView), WeakReference(rootView))
                        if (enabled()) applyBrief(shownBrief!!)
                    }
                }
                result
            }
            // A fade through setAlpha invalidates the wrapper, so the glass layer follows the
            // popup's alpha changes.
            installed += ModernHook.aroundMethod(setAlpha) { chain ->
                val result = chain.proceed()
                if (morph.get() === chain.thisObject) refreshBrief()
                result
            }
        } catch (throwable: Throwable) {
            installed.asReversed().forEach { it.unhook() }
            throw throwable
        }
    }

    private fun applyBrief(shown: BriefView) {
        val morphView = shown.view.get() ?: return
        val rootView = shown.root.get() ?: return
        // Nothing to do if this morph view is tracked and its root still holds our wrapper.
        if (morph.get() === morphView && rootView.background === brief.get()) return
        clearBrief()
        // clearBrief has already run, so a root with no background ends up with nothing tracked.
        val stock = rootView.background ?: return
        val surface = BriefBackground(rootView, stock)
        morph = WeakReference(morphView)
        brief = WeakReference(surface)
        rootView.background = surface
        // Setting a view's background detaches the old drawable's callback, so the stock drawable
        // is pointed back at the wrapper to keep its invalidations flowing.
        stock.callback = surface
        if (rootView.isAttachedToWindow) briefBackdrop.observe(rootView, true)
    }

    private fun clearBrief() {
        val hadBrief = morph.get() != null || brief.get() != null
        if (hadBrief) briefBackdrop.clear()
        morph.clear()
        // restore is called while the weak reference can still be read, before it is cleared.
        brief.get()?.restore()
        brief.clear()
    }

    private inner class BriefBackground(view: View, private val stock: Drawable) : DrawableWrapper(stock) {
        private val viewRef = WeakReference(view)
        private val location = IntArray(2)
        private val radii = FloatArray(8)
        private val outline = Outline()

        fun restore() {
            val rootView = viewRef.get() ?: return
            // A background set by SystemUI since wrapping is left alone.
            if (rootView.background === this) rootView.background = stock
        }

        override fun draw(canvas: Canvas) {
            // The stock background paints first, and the glass layers go on top of it.
            super.draw(canvas)
            val rootView = viewRef.get() ?: return
            val current = appearance()
            if (!current.notifications || current.strength <= 0) return
            // The backdrop path runs only on hardware-accelerated canvases with non-empty bounds.
            if (!canvas.isHardwareAccelerated || bounds.isEmpty) return
            briefBackdrop.observe(rootView, rootView.isAttachedToWindow)
            rootView.getLocationOnScreen(location)
            stock.getOutline(outline)
            val maximum = min(bounds.width(), bounds.height()) / 2f
            // The corner radius is capped at half the short side. For 400×120 bounds the cap is
            // 60: an outline radius of 80 becomes 60, and a zero radius also becomes 60, giving a
            // pill shape.
            val radius = outline.radius.takeIf { it > 0f }?.coerceAtMost(maximum) ?: maximum
            radii.fill(radius)
            val dark = dark()
            // Its result says whether a live backdrop was drawn; the negated value goes to
            // drawSurface, and the last argument scales with strength, so strength 2 gives 0.021.
            val live = briefBackdrop.draw(
                canvas,
                location[0].toFloat(),
                location[1].toFloat(),
                bounds.left.toFloat(),
                bounds.top.toFloat(),
                bounds.right.toFloat(),
                bounds.bottom.toFloat(),
                radii,
                current.strength,
                dark,
                material.tintFactor,
                current.strength * 0.0105f,
            )
            material.drawSurface(
                canvas,
                bounds.left.toFloat(),
                bounds.top.toFloat(),
                bounds.right.toFloat(),
                bounds.bottom.toFloat(),
                radii,
                current.strength,
                dark,
                !live,
                true,
                profile = GlassMaterial.Profile.NOTIFICATION,
            )
            if (!briefDrawn) {
                briefDrawn = true
                HookEntry.log("GLASS_BRIEF_POPUP_DRAWN")
            }
            // The refraction log line appears only after a draw in which the backdrop was live.
            if (live && !briefRefracted) {
                briefRefracted = true
                HookEntry.log("GLASS_BRIEF_POPUP_REFRACTION")
            }
        }
    }

    /**
     * Weak references keep this record from holding the popup views in memory after SystemUI drops
     * them.
     */
    private class BriefView(val view: WeakReference<View>, val root: WeakReference<View>)
}
