/*
 * Gives SystemUI notification cards, lock-screen notifications and the notification shelf a glass
 * look by hooking two draw methods. The background view's onDraw hook lowers the native background
 * drawable's alpha, lets it draw, then paints a material surface over it, clipped to the visible
 * part. The row's drawChild hook paints a refracting backdrop panel and rim just before the row's
 * content view draws. Both hooks record state shared with close, refresh and backdropChanged:
 * hooked views in seen, and the original drawable alpha in softened, so the fading can be undone
 * or the views redrawn later.
 */
package net.renvezo.galaxyglass

import android.graphics.Canvas
import android.graphics.Path
import android.graphics.drawable.Drawable
import android.view.View
import android.view.WindowManager
import java.util.WeakHashMap
import net.renvezo.galaxyglass.compat.DexSymbols

/**
 * Each function parameter is called again on every draw, so a settings change takes effect at the
 * next frame without building a new instance.
 */
internal class GlassNotificationCards(
    loader: ClassLoader,
    private val appearance: () -> GlassAppearance,
    private val unlocked: () -> Boolean,
    private val lockScreenVisible: () -> Boolean,
    private val dark: () -> Boolean,
    private val pointer: () -> GlassPointer?,
    private val material: GlassMaterial,
    private val backdrop: () -> GlassPanelBackdrop?,
    private val popups: GlassNotificationPopups,
    private val onDrawn: () -> Unit,
    private val onLockDrawn: () -> Unit,
    private val onShelfDrawn: () -> Unit
) {
    /**
     * The reflective lookups below run during construction, and any missing member throws there;
     * getField and getMethod only find public members, while getDeclaredMethod finds only members
     * declared on that exact class.
     */
    private val backgroundViewClass = DexSymbols.findClass(
        "com.android.systemui.statusbar.notification.row.NotificationBackgroundView",
        false,
        loader
    )
    private val activatableViewClass = DexSymbols.findClass(
        "com.android.systemui.statusbar.notification.row.ActivatableNotificationView",
        false,
        loader
    )
    private val expandableRowClass = DexSymbols.findClass(
        "com.android.systemui.statusbar.notification.row.ExpandableNotificationRow",
        false,
        loader
    )
    /**
     * drawChild is looked up on the superclass with getDeclaredMethod, so it must be declared
     * directly there rather than inherited.
     */
    private val drawChildMethod = requireNotNull(activatableViewClass.superclass)
        .getDeclaredMethod(
            "drawChild",
            Canvas::class.java,
            View::class.java,
            java.lang.Long.TYPE
        )
    private val clipPathMethod = requireNotNull(activatableViewClass.superclass)
        .getMethod("getClipPath", java.lang.Boolean.TYPE)
    private val getContentViewMethod =
        activatableViewClass.getMethod("getContentView")
    private val showNoBackgroundField =
        expandableRowClass.getField("mShowNoBackground")
    private val headsUpAnimatingAwayMethod =
        expandableRowClass.getMethod("isHeadsUpAnimatingAway")
    private val onKeyguardField = activatableViewClass.getField("mOnKeyguard")
    private val backgroundNormalField =
        activatableViewClass.getField("mBackgroundNormal")
    private val backgroundField = backgroundViewClass.getField("mBackground")
    private val cornerRadiiField = backgroundViewClass.getField("mCornerRadii")
    private val isPinnedField = backgroundViewClass.getField("mIsPinned")
    private val expandAnimationRunningField =
        backgroundViewClass.getField("mExpandAnimationRunning")
    private val clipTopAmountField =
        backgroundViewClass.getField("mClipTopAmount")
    private val clipBottomAmountField =
        backgroundViewClass.getField("mClipBottomAmount")
    private val actualHeightMethod =
        backgroundViewClass.getMethod("getActualHeight")
    // The shelf background only exists on some SystemUI builds.
    private val shelfBackgroundClass = runCatching {
        DexSymbols.findClass(
            "com.android.systemui.statusbar.notification.shelf.NotificationShelfBackgroundView",
            false,
            loader
        )
    }.getOrNull()
    /**
     * Each of these flags makes its first-draw log or callback fire once for the life of this
     * instance.
     */
    private var reported = false
    private var reportedLock = false
    private var reportedShelf = false
    /**
     * Holds every background view whose onDraw ran, so close, refresh and backdropChanged can
     * invalidate them; weak keys let detached views be collected.
     */
    private val seen = WeakHashMap<View, Unit>()
    /**
     * Reused buffer for getLocationOnScreen, shared by both hooks, so no array is allocated per
     * frame.
     */
    private val location = IntArray(2)
    /**
     * Maps each faded drawable to the alpha it had before fading and the alpha written to it, so
     * the fade can be reversed.
     */
    private val softened = WeakHashMap<Drawable, Alpha>()
    /**
     * Child class names already logged, kept apart for popup and ordinary cards so each layout is
     * logged once per kind.
     */
    private val reportedLayouts = linkedSetOf<String>()
    private val reportedPopupLayouts = linkedSetOf<String>()

    /**
     * native is the drawable's own alpha before fading; applied is the faded value this code
     * wrote.
     */
    private data class Alpha(val native: Int, val applied: Int)

    init {
        // These checks fail construction with IllegalArgumentException if SystemUI's field types
        // differ from what the casts below expect.
        require(View::class.java.isAssignableFrom(backgroundViewClass))
        require(
            Drawable::class.java.isAssignableFrom(backgroundField.type)
        )
        require(cornerRadiiField.type == FloatArray::class.java)
        backgroundViewClass.getDeclaredMethod("onDraw", Canvas::class.java)
            .apply {
                ModernHook.deoptimize(this)
                ModernHook.aroundMethod(this) { chain ->
                    val view = chain.thisObject as View
                    // The shelf check comes first because shelf views are excluded from the lock
                    // path even when they sit on the keyguard.
                    val shelf = shelfBackgroundClass?.isInstance(view) == true
                    // The view is recorded before any early exit, so close can still invalidate
                    // views that were never glassed.
                    seen[view] = Unit
                    val appearance = appearance()
                    val row = view.parent
                    val drawable = backgroundField[view] as? Drawable
                        ?: return@aroundMethod chain.proceed()
                    val canvas = chain.args[0] as Canvas
                    // Only the row's mBackgroundNormal view is glassed; any other background view
                    // falls through to the plain draw.
                    val normal =
                        activatableViewClass.isInstance(row) &&
                            backgroundNormalField[row] === view
                    val lock = !shelf && normal &&
                        onKeyguardField.getBoolean(row)
                    val enabled = if (lock) {
                        appearance.lockScreen && lockScreenVisible()
                    } else {
                        appearance.notifications && unlocked()
                    }
                    // Window flags are only read for lock and shelf surfaces; a root without
                    // WindowManager.LayoutParams gives null, which skips the glass below.
                    val window = if (lock || shelf) {
                        view.rootView.layoutParams
                            as? WindowManager.LayoutParams
                    } else {
                        null
                    }
                    // FLAG_SECURE marks secure windows, which are left untouched.
                    if (!enabled ||
                        appearance.strength <= 0 ||
                        !canvas.isHardwareAccelerated ||
                        !normal ||
                        (
                            shelf &&
                                (
                                    window == null ||
                                        (window.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0
                                )
                        ) ||
                        (
                            lock &&
                                (
                                    window == null ||
                                        (window.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0 ||
                                        (
                                            expandableRowClass.isInstance(row) &&
                                                showNoBackgroundField
                                                    .getBoolean(row)
                                        )
                                )
                        )
                    ) {
                        // Restoring first means a drawable faded on an earlier frame draws at its
                        // own alpha once glass is off for it.
                        restore(drawable)
                        return@aroundMethod chain.proceed()
                    }
                    // If the alpha is still what was written last time, the stored native value is
                    // kept; otherwise SystemUI changed it and the current alpha becomes the new
                    // native. Example: native 255 faded to 122 keeps 255 on the next frame instead
                    // of fading 122 again.
                    val old = softened[drawable]
                    val native = if (
                        old != null &&
                        drawable.alpha == old.applied
                    ) {
                        old.native
                    } else {
                        drawable.alpha
                    }
                    // With strength 100 a card gets (1 - 0.52) * 255 = 122; a lock notification at
                    // strength 50 gets (1 - 0.17) * 255 = 211. coerceIn keeps the result a valid
                    // alpha.
                    val fraction = if (lock) 0.34f else 0.52f
                    val alpha = (
                        (1f - fraction * appearance.strength / 100f) * native
                    ).toInt().coerceIn(0, 255)
                    if (alpha != drawable.alpha) drawable.alpha = alpha
                    if (
                        old == null ||
                        old.native != native ||
                        old.applied != alpha
                    ) {
                        softened[drawable] = Alpha(native, alpha)
                    }
                    // The native background draws first at the faded alpha, and the glass surface
                    // is painted over it.
                    val result = chain.proceed()
                    val bounds = drawable.bounds
                    val radii = cornerRadiiField[view] as FloatArray
                    // Lock and shelf surfaces reach full opacity once native alpha is 32 or more
                    // (native 16 gives 0.5); cards scale with native / 255.
                    val alphaFraction = when {
                        lock || shelf -> (native / 32f).coerceAtMost(1f)
                        else -> native / 255f
                    }
                    // Negative clip amounts count as zero. Example: actual height 200 with
                    // clipBottom 30 gives visibleBottom 170, so a clipTop of 180 leaves nothing
                    // visible and the glass is skipped.
                    val clipTop = clipTopAmountField
                        .getInt(view)
                        .coerceAtLeast(0)
                    val clipBottom = clipBottomAmountField
                        .getInt(view)
                        .coerceAtLeast(0)
                    val visibleBottom =
                        actualHeightMethod.invoke(view) as Int - clipBottom
                    val expandAnimation = expandAnimationRunningField
                        .getBoolean(view)
                    // The radii array must hold eight values, an x/y pair for each corner; a fully
                    // transparent native background gets no glass.
                    if (radii.size < 8 ||
                        bounds.isEmpty ||
                        native == 0 ||
                        (!expandAnimation && clipTop >= visibleBottom)
                    ) {
                        return@aroundMethod result
                    }
                    // restoreToCount in finally removes the clip even if drawing throws.
                    val save = canvas.save()
                    try {
                        // During the expand animation no clip is applied; otherwise clipRect
                        // returning false means an empty clip and nothing is painted.
                        if (
                            expandAnimation ||
                            canvas.clipRect(
                                0,
                                clipTop,
                                view.width,
                                visibleBottom
                            )
                        ) {
                            // The surface's on-screen position and size let the pointer source
                            // compute a glint relative to this card.
                            view.getLocationOnScreen(location)
                            val pointer = pointer()?.onSurface(
                                (location[0] + bounds.left).toFloat(),
                                (location[1] + bounds.top).toFloat(),
                                bounds.width().toFloat(),
                                bounds.height().toFloat(),
                                view.resources.displayMetrics.density
                            )
                            val dark = dark()
                            material.drawSurface(
                                canvas = canvas,
                                left = bounds.left.toFloat(),
                                top = bounds.top.toFloat(),
                                right = bounds.right.toFloat(),
                                bottom = bounds.bottom.toFloat(),
                                radii = radii,
                                strength = appearance.strength,
                                dark = dark,
                                fill = true,
                                rim = true,
                                glint = pointer,
                                opacity = alphaFraction,
                                profile = if (lock || shelf) {
                                    GlassMaterial.Profile.SYSTEM_SURFACE
                                } else {
                                    GlassMaterial.Profile.NOTIFICATION
                                }
                            )
                            // The shelf and card callbacks run differently: onShelfDrawn fires
                            // once, while onLockDrawn and onDrawn fire on every glassed frame and
                            // only their log lines are one-shot.
                            if (shelf) {
                                if (!reportedShelf) {
                                    reportedShelf = true
                                    onShelfDrawn()
                                }
                            } else if (lock) {
                                if (!reportedLock) {
                                    reportedLock = true
                                    HookEntry.log(
                                        "GLASS_LOCK_NOTIFICATION_FACE_DRAWN " +
                                            "nativeAlpha=$native"
                                    )
                                }
                                onLockDrawn()
                            } else {
                                if (!reported) {
                                    reported = true
                                    HookEntry.log(
                                        "GLASS_NOTIFICATION_CARD_DRAWN"
                                    )
                                }
                                onDrawn()
                            }
                        }
                    } finally {
                        canvas.restoreToCount(save)
                    }
                    // The hook returns the native onDraw result unchanged.
                    result
                }
            }

        drawChildMethod.apply {
            ModernHook.deoptimize(this)
            ModernHook.aroundMethod(this) { chain ->
                val appearance = appearance()
                val row = chain.thisObject as View
                val canvas = chain.args[0] as Canvas
                val child = chain.args[1] as View
                // The panel is drawn only for unlocked rows off the keyguard and only before the
                // row's visible content view, so it lands under the content once per row draw.
                if (!unlocked() ||
                    lockScreenVisible() ||
                    !appearance.notifications ||
                    appearance.strength <= 0 ||
                    !canvas.isHardwareAccelerated ||
                    !expandableRowClass.isInstance(row) ||
                    onKeyguardField.getBoolean(row) ||
                    child.visibility != View.VISIBLE ||
                    getContentViewMethod.invoke(row) !== child
                ) {
                    return@aroundMethod chain.proceed()
                }
                val background = backgroundNormalField[row] as? View
                    ?: return@aroundMethod chain.proceed()
                // Pinned or heads-up rows are drawn as detailed popups.
                val popup = isPinnedField.getBoolean(background) ||
                    headsUpAnimatingAwayMethod.invoke(row) == true
                // Popups take their surface from popups.detailedSurface; other rows use the shared
                // backdrop, unless the row shows no background.
                val surfaceBackdrop: GlassPanelBackdrop? = if (popup) {
                    popups.detailedSurface(row)
                } else {
                    if (showNoBackgroundField.getBoolean(row)) {
                        return@aroundMethod chain.proceed()
                    }
                    backdrop()
                }
                val panel = surfaceBackdrop ?: return@aroundMethod chain.proceed()
                // A panel that is not ready leaves the row to draw normally this frame.
                if (!panel.isDrawReady()) return@aroundMethod chain.proceed()
                val drawable = backgroundField[background] as? Drawable
                    ?: return@aroundMethod chain.proceed()
                val radii = cornerRadiiField[background] as FloatArray
                val bounds = drawable.bounds
                if (radii.size < 8 || bounds.isEmpty || drawable.alpha == 0) {
                    return@aroundMethod chain.proceed()
                }
                // The row's screen position is the panel's origin; the card rectangle is in row
                // coordinates, found from the background view's x and y plus the drawable bounds.
                row.getLocationOnScreen(location)
                val left = background.x + bounds.left
                val top = background.y + bounds.top
                val right = background.x + bounds.right
                val bottom = background.y + bounds.bottom
                val dark = dark()
                val save = canvas.save()
                try {
                    // The row's clip path, when present, keeps the panel inside the row's rounded
                    // outline.
                    val clip = clipPathMethod.invoke(row, false) as? Path
                    if (clip != null) canvas.clipPath(clip)
                    // The view alpha is scaled by drawable alpha saturating at 24: view alpha 1
                    // with drawable alpha 12 gives 0.5, and any faded alpha of 24 or more keeps
                    // the full view alpha.
                    val alpha = background.alpha *
                        (drawable.alpha / 24f).coerceAtMost(1f)
                    // Panel intensity is strength * 0.0115 * alpha, so strength 100 at alpha 1
                    // gives 1.15. Only when draw reports success are the rim and the log line
                    // added.
                    if (
                        panel.draw(
                            canvas,
                            location[0].toFloat(),
                            location[1].toFloat(),
                            left,
                            top,
                            right,
                            bottom,
                            radii,
                            appearance.strength,
                            dark,
                            material.tintFactor,
                            appearance.strength * 0.0115f * alpha
                        )
                    ) {
                        material.drawSurface(
                            canvas,
                            left,
                            top,
                            right,
                            bottom,
                            radii,
                            appearance.strength,
                            dark,
                            false,
                            true,
                            opacity = alpha * 0.58f
                        )
                        // set.add returns false for a name already seen, so each layout is logged
                        // once per kind.
                        val name = child.javaClass.simpleName
                        val set = if (popup) reportedPopupLayouts else reportedLayouts
                        if (set.add(name)) {
                            HookEntry.log(
                                "GLASS_${
                                    if (popup) "DETAILED_POPUP" else "NOTIFICATION_CARD"
                                }_REFRACTION $name"
                            )
                        }
                    }
                } finally {
                    canvas.restoreToCount(save)
                }
                // The content view draws after the canvas is restored, on top of the panel, and
                // its result is returned.
                chain.proceed()
            }
        }
    }

    /**
     * Keys are copied with toList because restore removes entries while the loop runs; parents are
     * invalidated too, since the drawChild panel is drawn by the row.
     */
    fun close() {
        softened.keys.toList().forEach(::restore)
        seen.keys.toList().forEach { view ->
            view.invalidate()
            (view.parent as? View)?.invalidate()
        }
        seen.clear()
    }

    /**
     * Only rows, the parents of shown background views, are redrawn here, because the backdrop
     * panel is painted in the row's drawChild hook.
     */
    fun backdropChanged() {
        seen.keys.forEach { view ->
            if (view.isShown) {
                (view.parent as? View)?.postInvalidateOnAnimation()
            }
        }
    }

    /**
     * Faded alphas are only restored eagerly when glass is off everywhere or strength is zero; in
     * other cases the next onDraw restores or refades each drawable.
     */
    fun refresh() {
        val appearance = appearance()
        if ((!appearance.notifications && !appearance.lockScreen) ||
            appearance.strength == 0
        ) {
            softened.keys.toList().forEach(::restore)
        }
        seen.keys.filter { it.isShown }.forEach { view ->
            view.postInvalidateOnAnimation()
            (view.parent as? View)?.postInvalidateOnAnimation()
        }
    }

    /**
     * The entry is always removed, but native alpha is written back only when the drawable still
     * holds the faded value, so an alpha SystemUI set since then is kept.
     */
    private fun restore(drawable: Drawable) {
        val old = softened.remove(drawable) ?: return
        if (drawable.alpha == old.applied) drawable.alpha = old.native
    }
}
