package net.renvezo.galaxyglass

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.util.Log
import kotlin.math.min

/**
 * Glass material for the overlay.
 *
 * [draw] and [drawSurface] paint a gradient body, a stroked rim and an
 * optional radial glint. Gradients are cached per size, strength, dark
 * mode, tint and profile, and the cache is dropped whenever the lighting
 * generation changes.
 *
 * All geometry is expressed in the drawn object's local coordinates. A
 * contour path supplied by the caller is scaled to the surface size minus
 * the rim inset on both sides, then shifted by that inset. The rim inset
 * scales with the current display density.
 */
class GlassMaterial(private val density: Float) {

    /** Tint level used in the lighting key. */
    var tint = 50

    /** Tint scaled so that a tint of 50 maps to 1.0. */
    val tintFactor: Float get() = tintFactor(tint)

    enum class Profile {
        STANDARD,
        QUICK_CONTROL,
        QUICK_GROUP,
        QUICK_SLIDER,
        NOTIFICATION,
        VOLUME,
        SYSTEM_SURFACE,
        POWER_ACTION,
        APP_CHROME,
        PRIVACY_PANEL,
        PIP_CONTROL
    }

    /** Reused drawing primitives. */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private val reflectionTransform = Matrix()
    private val reflection = RadialGradient(
        0f,
        0f,
        1f,
        intArrayOf(0xC9FFFFFF.toInt(), 0x5FD9EFFF, 0x00FFFFFF.toInt()),
        floatArrayOf(0f, 0.43f, 1f),
        Shader.TileMode.CLAMP
    )

    /** Created on first use; null when it cannot be created on this device. */
    private val surfaceLighting: GlassSurfaceLighting? by lazy {
        // The lazy value runs this once, so a failure is logged once and the bevel pass is skipped
        // afterwards.
        runCatching { GlassSurfaceLighting(density) }
            .onFailure { Log.w("GalaxyGlassTools", "Glass bevel unavailable", it) }
            .getOrNull()
    }

    private var lightingGeneration = -1L

    private data class Lighting(
        val height: Int,
        val width: Int,
        val strength: Int,
        val dark: Boolean,
        val tint: Int,
        val profile: Profile
    )

    /**
     * Access-ordered gradient cache, capped at 16 entries.
     */
    private val gradients = object : LinkedHashMap<Lighting, GlassGradients>(16, 0.75f, true) {
        /**
         * Because the map is access-ordered, the least recently used entry is evicted once there
         * are more than 16.
         */
        override fun removeEldestEntry(
            eldest: MutableMap.MutableEntry<Lighting, GlassGradients>?
        ): Boolean = size > 16
    }

    private fun tintFactor(value: Int): Float {
        // A tint of 0 gives 0.35, 50 gives 1.0 and 100 gives 1.65.
        return 0.35f + value * 1.3f / 100f
    }

    /** Draw one rounded-rect glass surface into [canvas]. */
    fun draw(
        canvas: Canvas,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        topRadius: Float,
        bottomRadius: Float,
        strength: Int,
        dark: Boolean,
        fill: Boolean = true,
        glint: GlassGlint? = null,
        contour: Path? = null,
        profile: Profile = Profile.STANDARD
    ) {
        val w = right - left
        val h = bottom - top
        if (min(w, h) * 0.5f <= 0f) return
        // Path radii go in x,y pairs from the top-left corner clockwise, so the first four values
        // are the two top corners.
        for (i in corners.indices) corners[i] = if (i < 4) topRadius else bottomRadius
        drawSurface(
            canvas, left, top, right, bottom, corners, strength, dark, fill, true,
            glint, profile = profile, contour = contour
        )
    }

    /** Draw one glass surface; returns false when nothing was drawn. */
    fun drawSurface(
        canvas: Canvas,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        radii: FloatArray,
        strength: Int,
        dark: Boolean,
        fill: Boolean,
        rim: Boolean,
        glint: GlassGlint? = null,
        opacity: Float = 1f,
        profile: Profile = Profile.STANDARD,
        contour: Path? = null
    ): Boolean {
        val w = right - left
        val h = bottom - top
        // Surfaces under 6 dp on either side, and surfaces outside the clip, are skipped.
        if (w < density * 6f || h < density * 6f || strength <= 0 || opacity <= 0f ||
            canvas.quickReject(left, top, right, bottom)
        ) return false
        // Sizes are truncated to whole pixels, so 200.7 and 200.2 share an entry. Strength is
        // clamped to 0..100 here only.
        val key = Lighting(h.toInt(), w.toInt(), strength.coerceIn(0, 100), dark, tint, profile)
        val lightingSnapshot = GlassLightingRuntime.capture()
        // Cached gradients are built from a lighting snapshot, so a new generation makes every
        // entry stale.
        if (lightingGeneration != lightingSnapshot.generation) {
            lightingGeneration = lightingSnapshot.generation
            gradients.clear()
        }
        val gradientSet = gradients[key] ?: GlassLightingRuntime.gradients(
            lightingSnapshot,
            key.width,
            key.height,
            key.strength,
            key.dark,
            key.tint,
            key.profile
        ).also { gradients[key] = it }
        // For example, strength 50 at density 2 gives (0.54 + 0.16) * 2 = 1.4 px, so the inset is
        // about 0.9 px.
        val edgeWidth = (0.54f + strength * 0.0032f) * density
        // The inset is 0.64 of the stroke width, which is more than the half-width a centred
        // stroke extends outward, so the rim stays inside the 0..w, 0..h bounds.
        val inset = edgeWidth * 0.64f
        if (contour != null) {
            // The contour is scaled as if its coordinates span 0..1.
            contourTransform.setScale(w - inset * 2f, h - inset * 2f)
            contourTransform.postTranslate(inset, inset)
            outline.set(contour)
            outline.transform(contourTransform)
        } else {
            val maxRadius = min(w, h) * 0.5f
            for (i in corners.indices) {
                // Radii are clamped to half the shorter side and then reduced by the inset, so the
                // inner outline follows the outer curve. They never go below zero.
                corners[i] = (radii[i].coerceIn(0f, maxRadius) - inset).coerceAtLeast(0f)
            }
            rect.set(inset, inset, w - inset, h - inset)
            outline.rewind()
            outline.addRoundRect(rect, corners, Path.Direction.CW)
        }

        val layer = canvas.save()
        try {
            canvas.translate(left, top)
            // Leaving here still runs the finally block, which restores the canvas and the alpha.
            if (canvas.quickReject(outline)) return false

            val alpha = (opacity * 255f).toInt().coerceIn(0, 255)
            paint.alpha = alpha
            if (fill) {
                paint.style = Paint.Style.FILL
                paint.shader = gradientSet.body
                canvas.drawPath(outline, paint)
            }

            // System surfaces and power actions get the extra bevel pass on hardware canvases.
            val hardwareCanvas = canvas.isHardwareAccelerated
            if (hardwareCanvas &&
                (profile == Profile.SYSTEM_SURFACE || profile == Profile.POWER_ACTION)
            ) {
                surfaceLighting?.let {
                    it.draw(
                        canvas,
                        outline,
                        w,
                        h,
                        radii,
                        strength,
                        dark,
                        profile == Profile.POWER_ACTION,
                        opacity
                    )
                }
            }

            if (rim) {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = edgeWidth
                paint.shader = gradientSet.edge
                canvas.drawPath(outline, paint)

                glint?.let {
                    if (it.amount > 0f) {
                        // The glint's x maps 0..1 onto 8%..92% of the width. Its y only picks the
                        // top or bottom edge.
                        val x = (0.08f + it.x * 0.84f) * w
                        val y = if (it.y < 0.6f) 0f else h
                        // The unit-radius gradient is stretched to 39% of the width and 65% of the
                        // height.
                        reflectionTransform.setScale(w * 0.39f, h * 0.65f)
                        reflectionTransform.postTranslate(x, y)
                        reflection.setLocalMatrix(reflectionTransform)
                        paint.shader = reflection
                        // For example, amount 1, opacity 1 and strength 50 give 44 + 33 = 77.
                        paint.alpha = (it.amount * opacity * (44f + strength * 0.66f))
                            .toInt().coerceIn(0, 255)
                        canvas.drawPath(outline, paint)
                    }
                }
            }
        } finally {
            paint.alpha = 255
            canvas.restoreToCount(layer)
        }
        return true
    }

    /** Reused outline, corner radii and contour transform. */
    private val outline = Path()
    private val corners = FloatArray(8)
    private val contourTransform = Matrix()
}
