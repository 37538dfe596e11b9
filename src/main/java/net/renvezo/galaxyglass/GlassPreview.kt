/*
 * Draws a mock screen for settings, with a gradient scene behind glass plates for quick tiles, a
 * notification card, a nested system surface, the dock and a volume panel. Each plate is turned on
 * or off by its own appearance flag. The scene is painted into a bitmap on each size change, and
 * every plate samples it through the sky shader. Touches feed a GlassTouchLight, which redraws on
 * each animation frame, and its pointer turns into a glint on every plate. Setting appearance
 * copies the tint into the material and redraws.
 */
package net.renvezo.galaxyglass

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.min

/** Interactive settings preview of the glass surfaces. */
class GlassPreview(context: Context, attrs: AttributeSet) : View(context, attrs) {

    private val density = resources.displayMetrics.density
    private val material = GlassMaterial(density)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Stays null until the first positive size, and until then every plate uses the flat fill.
     */
    private var sky: Shader? = null
    private val bounds = RectF()
    private val touchLight = GlassTouchLight { postInvalidateOnAnimation() }
    /**
     * A reused buffer that plate fills with the view's screen position.
     */
    private val screenLocation = IntArray(2)
    private val previewClip = Path()
    /**
     * Null if the lens constructor throws, and then every plate falls back to a flat rounded rect.
     */
    private val lens = runCatching { GlassLens(density) }.getOrNull()

    internal var appearance = GlassAppearance()
        set(value) {
            field = value
            material.tint = value.tint
            invalidate()
        }

    /**
     * Returning true for every action keeps the whole gesture coming to this view, so the light
     * can follow moves; calling performClick on up keeps click handling in line with onTouchEvent.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        touchLight.touch(this, event)
        if (event.actionMasked == MotionEvent.ACTION_UP) performClick()
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    override fun onDetachedFromWindow() {
        touchLight.clear()
        super.onDetachedFromWindow()
    }

    /**
     * onDraw reads night mode from the configuration on each draw, so a redraw is enough.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        invalidate()
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        // createBitmap rejects zero sizes, so a zero size keeps the previous scene.
        if (width <= 0 || height <= 0) return
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val scenePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The base gradient runs from the bottom-left corner to the top-right corner.
            shader = LinearGradient(0f, height.toFloat(), width.toFloat(), 0f,
                intArrayOf(0xFF082B4C.toInt(), 0xFF20385D.toInt(), 0xFF0C6665.toInt()),
                null, Shader.TileMode.CLAMP)
        }
        canvas.drawPaint(scenePaint)
        val band = Path()
        // There are four bands, each moved down by 15% of the height (y = 0, 0.15h, 0.30h, 0.45h)
        // and each fainter (alpha 184, 164, 144, 124). Each band is drawn twice: once as a wide
        // gradient stroke and once as a thin line.
        repeat(4) { index ->
            val y = height * index.toFloat() * 0.15f
            band.rewind()
            band.moveTo(-width * 0.12f, y + height * 0.62f)
            band.cubicTo(width * 0.26f, y - height * 0.25f,
                width * 0.89f, y + height * 1.03f,
                width * 1.08f, y + height * 0.28f)
            scenePaint.style = Paint.Style.STROKE
            scenePaint.strokeWidth = height * 0.1f
            scenePaint.shader = LinearGradient(0f, height.toFloat(), width.toFloat(), 0f,
                0xFF44869B.toInt(), 0xFF7CA68A.toInt(), Shader.TileMode.CLAMP)
            scenePaint.alpha = 184 - index * 20
            canvas.drawPath(band, scenePaint)
            // The shader is cleared so that the thin line uses the plain color. That color also
            // resets the alpha, which the next loop sets again.
            scenePaint.shader = null
            scenePaint.color = 0x66E2F0C8
            scenePaint.strokeWidth = density
            canvas.drawPath(band, scenePaint)
        }
        sky = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        bounds.set(0f, 0f, width.toFloat(), height.toFloat())
        previewClip.rewind()
        // The scene and all plates are clipped to a rect with 24dp rounded corners, applied in
        // onDraw.
        previewClip.addRoundRect(bounds, 24f * density, 24f * density, Path.Direction.CW)
    }

    override fun onDraw(canvas: Canvas) {
        val width = width.toFloat()
        val height = height.toFloat()
        if (width <= 0f || height <= 0f) return
        val checkpoint = canvas.save()
        canvas.clipPath(previewClip)
        val scene = sky
        paint.shader = scene
        canvas.drawPaint(paint)
        // The shader is cleared so the fills that follow use paint.color.
        paint.shader = null

        val tileWidth = width * 0.16f
        val mediaLeft = width * 0.13f
        val top = height * 0.11f
        val bottom = height * 0.34f
        val night = resources.configuration.isNightModeActive
        val symbolColor = if (night) 0xFFE5F6F6.toInt() else 0xFF13272E.toInt()

        // Three tiles start at 13%, 34% and 55% of the width, and each is 16% of the width wide.
        repeat(3) { index ->
            val start = mediaLeft + index * width * 0.21f
            plate(canvas, scene, start, top, start + tileWidth, bottom,
                appearance.quick, night, panel = true)
            paint.color = symbolColor
            canvas.drawCircle(start + tileWidth / 2f, (top + bottom) / 2f, 3.7f * density, paint)
        }

        val cardTop = height * 0.42f
        val cardBottom = height * 0.65f
        plate(canvas, scene, mediaLeft, cardTop, width - mediaLeft, cardBottom,
            appearance.notifications, night, panel = true)
        paint.color = symbolColor
        val textLeft = mediaLeft + width * 0.065f
        canvas.drawRoundRect(textLeft, cardTop + height * 0.075f,
            width * 0.61f, cardTop + height * 0.105f,
            3f * density, 3f * density, paint)
        paint.color = if (night) 0xFFA5C6C4.toInt() else 0xFF344F55.toInt()
        canvas.drawRoundRect(textLeft, cardTop + height * 0.13f,
            width * 0.49f, cardTop + height * 0.153f,
            3f * density, 3f * density, paint)

        val nestedTop = height * 0.665f
        val nestedBottom = height * 0.72f
        plate(canvas, scene, width * 0.35f, nestedTop, width * 0.65f, nestedBottom,
            appearance.systemSurfaces, night, panel = false, profile = GlassMaterial.Profile.SYSTEM_SURFACE)
        paint.color = symbolColor
        for (index in -1..1) {
            canvas.drawCircle(width * 0.5f + index * 8f * density, (nestedTop + nestedBottom) * 0.5f,
                1.4f * density, paint)
        }

        val dockTop = height * 0.74f
        val dockBottom = height * 0.92f
        plate(canvas, scene, width * 0.19f, dockTop, width * 0.81f, dockBottom,
            appearance.home, night, panel = false, dock = true)
        repeat(4) { index ->
            paint.color = when (index) {
                0 -> 0xFF8ECBA5.toInt()
                1 -> 0xFFC6A7EB.toInt()
                2 -> 0xFFFFD39E.toInt()
                else -> 0xFF8DCCE6.toInt()
            }
            val cx = width * (0.29f + index * 0.14f)
            val cy = (dockTop + dockBottom) / 2f
            val half = 6f * density
            canvas.drawRoundRect(cx - half, cy - half, cx + half, cy + half,
                half * 0.44f, half * 0.44f, paint)
        }
        // Volume theme 1 forces light, 2 forces dark, anything else follows the system.
        val volumeNight = when (appearance.volumeTheme) {
            1 -> false
            2 -> true
            else -> night
        }
        plate(canvas, scene, width * 0.89f, height * 0.12f, width * 0.975f, height * 0.62f,
            appearance.volume, volumeNight, panel = true)
        // The inset is 20% of the panel width. With a width of 1000px, the panel is 85px wide, so
        // the inset and the knob's corner radius are both 17px.
        val volumeInset = (width * 0.975f - width * 0.89f) * 0.2f
        paint.color = if (volumeNight) 0xFFE5F6F6.toInt() else 0xFF13272E.toInt()
        paint.alpha = 176
        canvas.drawRoundRect(width * 0.89f + volumeInset, height * 0.38f,
            width * 0.975f - volumeInset, height * 0.62f - volumeInset,
            volumeInset, volumeInset, paint)
        // The alpha goes back to opaque so the next draw on the shared paint is not left
        // translucent.
        paint.alpha = 255
        canvas.restoreToCount(checkpoint)
    }

    private fun plate(
        canvas: Canvas,
        scene: Shader?,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        enabled: Boolean,
        night: Boolean,
        panel: Boolean,
        dock: Boolean = false,
        profile: GlassMaterial.Profile = GlassMaterial.Profile.STANDARD,
    ) {
        // The radius is 46% of the shorter side, so the plate is nearly a pill: a 100×40 plate
        // gets a radius of 18.4.
        val radius = min((bottom - top) * 0.46f, (right - left) * 0.46f)
        // A plate whose flag is off gets a strength of 0 and always takes the flat path.
        val strength = if (enabled) appearance.strength else 0
        paint.color = if (night) 0xFF193642.toInt() else 0xFFD4E5EA.toInt()
        var rendered = false
        // The lens is used only when the scene and lens exist and the canvas is hardware
        // accelerated.
        if (strength > 0 && scene != null && lens != null && canvas.isHardwareAccelerated) {
            lens.draw(canvas, scene, left, top, right, bottom,
                radius, strength, night,
                if (dock) (strength / 45f).coerceAtMost(1f) else 1f,
                material.tintFactor, panel, dock = dock)
            rendered = true
        } else {
            canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint)
        }
        // The pointer is in screen coordinates, so the plate's rect is moved by the view's screen
        // position before the glint is worked out. The glint is null when there is no pointer or
        // the pointer is too far from the plate.
        val glint = touchLight.pointer?.let { pointer ->
            getLocationOnScreen(screenLocation)
            pointer.onSurface(
                screenLocation[0] + left,
                screenLocation[1] + top,
                right - left,
                bottom - top,
                density,
            )
        }
        // The flag is true for the dock and for any plate drawn with the flat fallback.
        material.draw(canvas, left, top, right, bottom, radius, radius,
            strength, night, dock || !rendered, glint, profile = profile)
    }
}
