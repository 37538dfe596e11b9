package net.renvezo.galaxyglass

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Outline
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.VectorDrawable
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageButton
import android.widget.ImageView
import java.lang.ref.WeakReference
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Glass surface for a single SystemUI view. The same effect handles distinct control kinds:
 *
 * - power-menu actions are circular icon buttons whose 64 dp vector artwork defines the plate;
 * - PIP actions are centered square frames, or their 24 dp icon when the button has no fill;
 * - any other view follows its stock background's shape or a fallback radius.
 */
class GlassSystemSurfaceEffect(
    private val material: GlassMaterial,
    private val powerActionIcon: Boolean,
    private val pipButton: Boolean = false,
    private val onDrawn: () -> Unit = {},
) {
    private enum class Placement { BACKGROUND, OVERLAY }

    // Null means the plate is not installed on the view.
    private var placement: Placement? = null
    private var pressAnimator: ValueAnimator? = null
    private var pipPressed = false
    private var ownsPressMatrix = false

    private val pressMatrix by lazy { Matrix() }

    private var background: Drawable? = null
    // Null means no fade is applied to the stock background.
    private var appliedAlpha: Int? = null
    private var originalAlpha = 255
    private var nativeOutline = false
    private val outline = Outline()
    private val shape = Rect()
    // Enough for every Android corner radius: simple, four-value, and elliptical rounded rects.
    private val radii = FloatArray(8)
    private val actionCircle by lazy { RectF() }
    // Allocated only when a backdrop is actually drawn.
    private val screenToLocal by lazy { Matrix() }
    private var appliedTint: Int = material.tint

    private val layer = Plate()

    fun update(
        view: View,
        strength: Int,
        fallbackDp: Int,
        keepFill: Boolean = false,
        boundedPlate: Boolean = false,
    ): Boolean {
        if (strength <= 0 || view.width <= 0 || view.height <= 0 || !view.isShown) {
            restore(view)
            return false
        }
        // If something else replaced the background, forget the placement so the plate is
        // installed again.
        if (placement == Placement.BACKGROUND && view.background !== layer) placement = null
        val stock = view.background?.takeIf { it !== layer }
        val density = view.resources.displayMetrics.density
        // When the stock drawable is replaced, give the old one its alpha back before tracking the
        // new one.
        if (stock !== background) {
            restoreAlpha()
            background = stock
        }

        val resolved = when {
            powerActionIcon -> resolvePowerActionCircle(view, density)
            pipButton -> resolvePipButtonCircle(view, stock, density)
            else -> resolveShape(view, stock, fallbackDp * density)
        }
        if (!resolved) {
            restore(view)
            return false
        }
        val night = view.resources.configuration.isNightModeActive
        // A PIP plate is invalidated only when an input differs. Other plates are invalidated on
        // every update.
        val changed = !pipButton || placement == null || layer.strength != strength ||
            layer.dark != night || appliedTint != material.tint || layer.bounds != shape ||
            !layer.radii.contentEquals(radii)
        appliedTint = material.tint
        layer.strength = strength
        layer.dark = night
        layer.bounds = shape
        // Copied because radii is reused for every resolve.
        radii.copyInto(layer.radii)
        // A stock or independently classified surface keeps its background and gets the glass as
        // an overlay. A plain view without a background gets the filled glass as its background.
        if (stock != null || powerActionIcon || pipButton || keepFill) {
            layer.fill = pipButton
            if (placement != Placement.OVERLAY) view.overlay.add(layer)
            placement = Placement.OVERLAY
            // Fade compatible stock fills by strength so the glass below shows through.
            if (!keepFill && !pipButton && (nativeOutline || boundedPlate) && (stock is GradientDrawable || stock is ColorDrawable || stock is InsetDrawable && stock.drawable is GradientDrawable)) {
                // Take the current alpha as the original unless it still equals the faded value
                // last applied. Otherwise repeated updates would fade an already faded alpha
                // again.
                val base = if (appliedAlpha == null || stock.alpha != appliedAlpha) stock.alpha else originalAlpha
                originalAlpha = base
                // The fill fades by up to 42%. With base 255, strength 100 gives 148 and strength
                // 50 gives 201.
                val alpha = (base * (1f - strength * 0.42f / 100f)).roundToInt()
                // Mutate first so the fade does not reach other views that share this drawable's
                // state.
                if (stock.alpha != alpha) stock.mutate().fade(alpha)
                appliedAlpha = alpha
            } else {
                restoreAlpha()
            }
        } else {
            if (placement == Placement.OVERLAY) view.overlay.remove(layer)
            layer.fill = true
            if (view.background !== layer) setBackgroundPreservingPadding(view, layer)
            placement = Placement.BACKGROUND
        }
        if (changed) layer.invalidateSelf()
        return true
    }

    private fun resolvePipButtonCircle(view: View, stock: Drawable?, density: Float): Boolean {
        // A view counts as unfilled when it has no background or a zero-alpha ColorDrawable.
        val nativeFill = stock == null || stock is ColorDrawable && stock.alpha == 0
        val button = view as? ImageButton
        val icon = button?.drawable as? VectorDrawable
        val nominalIcon = (24f * density).roundToInt()
        // A button without a visible fill and with a laid-out 24 dp vector icon takes its glass
        // plate from the drawn icon bounds.
        if (nativeFill && icon != null && abs(icon.intrinsicWidth - nominalIcon) <= 1 &&
            abs(icon.intrinsicHeight - nominalIcon) <= 1 && !icon.bounds.isEmpty &&
            resolveArtworkBounds(view as ImageView, icon)
        ) {
            radii.fill(min(shape.width(), shape.height()) / 2f)
            return true
        }
        // PipMenuActionView uses the whole smaller side as its frame.
        val framePx = if (view.javaClass.name == "com.android.wm.shell.pip2.phone.PipMenuActionView") {
            view.width.coerceAtMost(view.height)
        } else {
            // A centered square frame of at most 36 dp, kept 4 dp inside the smaller side.
            min(36f * density, view.width.coerceAtMost(view.height) - 4f * density)
                .roundToInt()
        }
        if (framePx <= 0) return false
        // Integer halving puts any odd leftover pixel on the right and bottom.
        val left = (view.width - framePx) / 2
        val top = (view.height - framePx) / 2
        shape.set(left, top, left + framePx, top + framePx)
        radii.fill(framePx / 2f)
        return true
    }

    /** Draws the refracted backdrop under the placed glass; returns false when nothing was drawn. */
    fun drawBackdrop(view: View, canvas: Canvas, backdrop: GlassPanelBackdrop, opacity: Float): Boolean {
        if (placement == null) return false
        return drawRefraction(view, canvas, backdrop, opacity)
    }

    private fun drawRefraction(
        view: View,
        canvas: Canvas,
        backdrop: GlassPanelBackdrop,
        opacity: Float,
    ): Boolean {
        if (layer.strength <= 0 || !canvas.isHardwareAccelerated || !view.isShown || !backdrop.isDrawReadyFor(view)) {
            return false
        }
        // Reset first because transformMatrixToLocal changes the given matrix rather than
        // replacing it.
        screenToLocal.reset()
        view.transformMatrixToLocal(screenToLocal)
        // Drawn from the local origin; the screen-to-local matrix maps the backdrop into this view.
        val sampledOpacity = layer.strength * opacity / 100f
        return backdrop.draw(
            canvas,
            0f, 0f,
            shape.left.toFloat(), shape.top.toFloat(), shape.right.toFloat(), shape.bottom.toFloat(),
            radii,
            layer.strength,
            layer.dark,
            material.tintFactor,
            sampledOpacity,
            screenToLocal,
        )
    }

    /**
     * Draws the glass plate of a notification control, clipped to [visible] and rounded like the
     * stock drawable's outline. Returns whether the backdrop was refracted.
     */
    fun drawNotificationControls(
        view: View,
        canvas: Canvas,
        visible: Rect,
        stock: Drawable,
        strength: Int,
        backdrop: GlassPanelBackdrop?,
    ): Boolean {
        shape.set(visible)
        outline.setEmpty()
        stock.getOutline(outline)
        val stockRadius = outline.radius.takeIf { it > 0f } ?: 24f * view.resources.displayMetrics.density
        // The radius is clamped to half the smaller side. For example, 72 px on a 100x40 rect
        // becomes 20.
        radii.fill(stockRadius.coerceAtMost(min(shape.width(), shape.height()) * 0.5f))
        layer.dark = view.resources.configuration.isNightModeActive
        layer.strength = strength
        val save = canvas.save()
        // The clip is undone in finally, so it never outlives this call.
        try {
            canvas.clipRect(visible)
            val refracted = backdrop != null && drawRefraction(view, canvas, backdrop, 0.78f)
            material.drawSurface(
                canvas,
                shape.left.toFloat(), shape.top.toFloat(), shape.right.toFloat(), shape.bottom.toFloat(),
                radii, strength, layer.dark, !refracted, true,
                profile = GlassMaterial.Profile.SYSTEM_SURFACE,
            )
            return refracted
        } finally {
            canvas.restoreToCount(save)
        }
    }

    private fun resolvePowerActionCircle(view: View, density: Float): Boolean {
        val icon = view as? ImageView ?: return false
        val artwork = icon.drawable as? VectorDrawable ?: return false
        val nominal = (64f * density).roundToInt()
        // A tolerance of one pixel allows for rounding of 64 dp at fractional densities.
        if (abs(artwork.intrinsicWidth - nominal) > 1 || abs(artwork.intrinsicHeight - nominal) > 1) return false
        if (artwork.bounds.isEmpty) return false
        // The artwork's circle spans 31 of its 32 viewport units: inset half a unit on each side.
        if (!resolveArtworkBounds(icon, artwork, outlineInset = 1f / 64f)) return false
        radii.fill(min(shape.width(), shape.height()) / 2f)
        return true
    }

    private fun resolveArtworkBounds(icon: ImageView, artwork: Drawable, outlineInset: Float = 0f): Boolean {
        // The vector's own bounds and ImageView's transform give the drawn circle.
        actionCircle.set(artwork.bounds)
        actionCircle.inset(
            actionCircle.width() * outlineInset,
            actionCircle.height() * outlineInset,
        )
        // mapRect returns false when the image matrix rotates or skews, so the result would not be
        // a rectangle.
        if (!icon.imageMatrix.mapRect(actionCircle)) return false
        // The image matrix works in the content area, so padding moves the result into view
        // coordinates.
        actionCircle.offset(icon.paddingLeft.toFloat(), icon.paddingTop.toFloat())
        // A filled plate must never exceed the circular artwork. ceil/floor shrink fractional
        // device-pixel edges inward.
        shape.set(
            ceil(actionCircle.left).toInt(),
            ceil(actionCircle.top).toInt(),
            floor(actionCircle.right).toInt(),
            floor(actionCircle.bottom).toInt(),
        )
        // The plate must lie inside the view.
        return !shape.isEmpty && containsIn(shape, icon)
    }

    private fun containsIn(rect: Rect, view: View): Boolean =
        rect.left >= 0 && rect.top >= 0 && rect.right <= view.width && rect.bottom <= view.height

    private fun resolveShape(view: View, stock: Drawable?, fallbackRadius: Float): Boolean {
        nativeOutline = false
        // A fully transparent color with no fallback radius gets no glass.
        if (stock is ColorDrawable && stock.color ushr 24 == 0 && fallbackRadius <= 0f) {
            return false
        }
        if (stock != null) {
            // Prefer the stock drawable's own rounded outline.
            outline.setEmpty()
            stock.getOutline(outline)
            // getRect fails for outlines that are not rounded rectangles. A zero radius falls
            // through to the gradient's corners.
            if (outline.getRect(shape) && !shape.isEmpty && outline.radius > 0f) {
                radii.fill(outline.radius)
                nativeOutline = true
                return true
            }
            val gradient = when (stock) {
                is GradientDrawable -> stock
                is InsetDrawable -> stock.drawable as? GradientDrawable
                else -> null
            }
            val corners = gradient?.cornerRadii
            if (corners != null && corners.size >= radii.size) {
                // corners is non-null only when gradient is.
                shape.set(gradient!!.bounds)
                // A gradient that has not been given bounds covers the whole view.
                if (shape.isEmpty) shape.set(0, 0, view.width, view.height)
                corners.copyInto(radii, endIndex = radii.size)
                nativeOutline = true
                return true
            }
            // Leave a RippleDrawable alone when there is no fallback radius.
            if (stock is RippleDrawable && fallbackRadius <= 0f) return false
        }
        if (fallbackRadius <= 0f) return false
        shape.set(0, 0, view.width, view.height)
        radii.fill(fallbackRadius)
        return true
    }

    /** Moves the press light to [x], [y], relative to the plate's current bounds. */
    fun setPipHotspot(x: Float, y: Float) {
        val area = layer.bounds
        if (area.isEmpty) return
        // Stored as fractions from 0 to 1. For example, x 30 on a plate spanning 10 to 50 gives
        // 0.5.
        layer.touchX = ((x - area.left) / area.width()).coerceIn(0f, 1f)
        layer.touchY = ((y - area.top) / area.height()).coerceIn(0f, 1f)
        // Repaint only while pressed, since the light is drawn only then.
        if (pipPressed) layer.invalidateSelf()
    }

    /** Animates the PIP button's press light and scale toward [pressed]. */
    fun setPipPressed(view: View, pressed: Boolean) {
        // Repeated states are ignored, as are non-PIP effects and effects that are not placed.
        if (!pipButton || pipPressed == pressed || placement == null) return
        pipPressed = pressed
        pressAnimator?.cancel()
        pressAnimator = null
        val target = if (pressed) 1f else 0f
        // With animators disabled the press jumps to its target, and the scale is cleared.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            updatePipPress(view, target, animate = false)
            return
        }
        // A press jumps at once to at least 0.42 so the feedback shows immediately, then animates
        // the rest.
        if (pressed) updatePipPress(view, max(layer.press, 0.42f), animate = true)
        val source = layer.press
        // The running animator holds the view only weakly and skips updates once the view is gone.
        val targetView = WeakReference(view)
        pressAnimator = ValueAnimator.ofFloat(source, target).apply {
            duration = if (pressed) 108L else 205L
            interpolator = DecelerateInterpolator()
            addUpdateListener { animation ->
                val current = targetView.get() ?: return@addUpdateListener
                updatePipPress(current, animation.animatedValue as Float, animate = true)
            }
            start()
        }
    }

    private fun updatePipPress(view: View, amount: Float, animate: Boolean) {
        layer.press = amount
        layer.invalidateSelf()
        // Scale through the animation matrix only when no one else owns it and no view
        // animation is running; otherwise only the press light is drawn.
        if (!animate || amount <= 0f) {
            clearPipScale(view)
            return
        }
        val current = view.animationMatrix
        // If another party replaced the matrix, ownership of it is lost.
        if (ownsPressMatrix && current != pressMatrix) ownsPressMatrix = false
        if (current != null && !ownsPressMatrix) return
        if (view.animation?.hasEnded() == false) return
        // Full press scales by 1.14 about the plate's center.
        val scale = 1f + amount * 0.14f
        pressMatrix.setScale(scale, scale, layer.bounds.exactCenterX(), layer.bounds.exactCenterY())
        view.animationMatrix = pressMatrix
        ownsPressMatrix = true
    }

    private fun clearPipScale(view: View) {
        if (!ownsPressMatrix) return
        // Clear the matrix only if it is still this one.
        if (view.animationMatrix == pressMatrix) view.animationMatrix = null
        ownsPressMatrix = false
    }

    fun restore(view: View) {
        pressAnimator?.cancel()
        pressAnimator = null
        pipPressed = false
        layer.press = 0f
        layer.touchX = 0.5f
        layer.touchY = 0.5f
        clearPipScale(view)
        if (placement == Placement.OVERLAY) view.overlay.remove(layer)
        // Clear the background only while it is still this plate.
        if (placement == Placement.BACKGROUND && view.background === layer) {
            setBackgroundPreservingPadding(view, null)
        }
        placement = null
        restoreAlpha()
        // Cleared after restoreAlpha, which needs it.
        background = null
    }

    /** Restores the stock alpha unless it has been changed since it was applied. */
    private fun restoreAlpha() {
        val drawable = background ?: return
        // Leave alpha alone if something else changed it after the fade.
        if (appliedAlpha != null && drawable.alpha == appliedAlpha) {
            drawable.fade(originalAlpha)
        }
        appliedAlpha = null
    }

    private fun setBackgroundPreservingPadding(view: View, value: Drawable?) {
        val start = view.paddingStart
        val top = view.paddingTop
        val end = view.paddingEnd
        val bottom = view.paddingBottom
        view.background = value
        if (view.paddingStart != start || view.paddingTop != top ||
            view.paddingEnd != end || view.paddingBottom != bottom
        ) {
            // Setting a background can replace the view's padding with the drawable's padding, so
            // the old padding is put back.
            view.setPaddingRelative(start, top, end, bottom)
        }
    }

    private inner class Plate : Drawable() {
        val radii = FloatArray(8)
        var strength = 0
        var dark = false
        var fill = false
        var touchX = 0.5f
        var touchY = 0.5f
        var press = 0f
        private val pressLight by lazy { GlassPipPressLight() }
        private var reported = false

        override fun draw(canvas: Canvas) {
            material.drawSurface(
                canvas,
                bounds.left.toFloat(), bounds.top.toFloat(),
                bounds.right.toFloat(), bounds.bottom.toFloat(),
                radii, strength, dark, fill, true,
                profile = when {
                    pipButton -> GlassMaterial.Profile.PIP_CONTROL
                    powerActionIcon -> GlassMaterial.Profile.POWER_ACTION
                    else -> GlassMaterial.Profile.SYSTEM_SURFACE
                },
            )
            if (pipButton && press > 0f && !bounds.isEmpty) {
                pressLight.draw(canvas, bounds, touchX, touchY, press, dark)
            }
            // onDrawn fires once, on the first draw with bounds and a positive strength.
            if (!reported && !bounds.isEmpty && strength > 0) {
                reported = true
                onDrawn()
            }
        }

        override fun setAlpha(alpha: Int) = Unit

        override fun setColorFilter(colorFilter: ColorFilter?) = Unit

        @Deprecated("Required by Drawable")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}

// A ColorDrawable's alpha scales its color's own alpha and reads back the product, so its color's
// alpha is set instead, which reads back as given.
internal fun Drawable.fade(value: Int) {
    if (this is ColorDrawable) color = color and 0xffffff or (value shl 24) else alpha = value
}
