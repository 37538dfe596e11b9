/*
 * Draws a rounded rectangle or a given path filled by an AGSL runtime shader that makes a backdrop
 * shader look like glass. Each draw call first writes the geometry uniforms, then uploads only
 * those style uniforms whose values differ from the previous call, as recorded in the style
 * fields. It then paints with one shared Paint and detaches the shader afterwards. In the shader,
 * pixels near the edge sample along the outward normal using the circular bevel curve, and the
 * body gets four neighbour taps unless panel mode is on. The outer edge splits colour channels,
 * and the result is either faded (dock) or tinted and brightness-limited. clearBackdrop binds a
 * transparent gradient to both inputs so earlier backdrops are no longer referenced.
 */
package net.renvezo.galaxyglass

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RuntimeShader
import android.graphics.Shader
import kotlin.math.min

internal class GlassLens(density: Float) {
    private companion object {
        /**
         * Fully transparent clamp gradient that clearBackdrop binds to both inputs, so the shader
         * keeps valid inputs without pointing at a real backdrop.
         */
        val EmptyBackdrop = LinearGradient(
            0f, 0f, 1f, 0f, Color.TRANSPARENT, Color.TRANSPARENT, Shader.TileMode.CLAMP
        )
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * The shader takes the signed distance to a rounded box with one radius per quadrant:
     * corners.x is top-left, y top-right, z bottom-right and w bottom-left, with y growing
     * downward; depth is how far inside the edge a pixel lies. Inside the inner bevel, the sample
     * point moves outward along the normal by circularBevel times 15 to 19 dp, scaled by strength.
     * For a non-dock shape with dark 0, tint is strength*tintFactor*(0.14+(1-luminance)*0.12), so
     * pure black at full strength gets 0.26.
     */
    private val shader = RuntimeShader(
        """
        uniform shader backdrop;
        uniform shader bevelBackdrop;
        uniform float4 region;
        uniform float4 corners;
        uniform float2 sampleOrigin;
        uniform float strength;
        uniform float pixelsPerDp;
        uniform float dark;
        uniform float tintFactor;
        uniform float panel;
        uniform float dock;

        $GLASS_CIRCULAR_BEVEL

        half4 main(float2 p) {
            float2 center = (region.xy + region.zw) * 0.5;
            float2 halfSize = (region.zw - region.xy) * 0.5;
            float2 local = p - center;
            float corner = local.y < 0.0
                ? (local.x < 0.0 ? corners.x : corners.y)
                : (local.x < 0.0 ? corners.w : corners.z);
            float2 q = abs(local) - halfSize + corner;
            float2 outward = max(q, 0.0);
            float dist = length(outward) + min(max(q.x, q.y), 0.0) - corner;
            float depth = max(0.0, -dist);
            float limit = min(halfSize.x, halfSize.y) * 0.88;
            float innerHeight = min(mix(25.0, $GLASS_DOCK_BEVEL_DP, dock) * pixelsPerDp, limit);
            float outerHeight = min(12.0 * pixelsPerDp, limit);
            float edgeOpacity = 1.0;
            if (dock > 0.5) {
                // GlassMaterial supplies the dock face underneath the transparent interior.
                edgeOpacity = 1.0 - smoothstep(outerHeight * 0.33, innerHeight, depth);
                if (edgeOpacity == 0.0) return half4(0.0);
            }
            float2 facePoint = p + sampleOrigin;
            float2 normal = float2(0.0);
            // The inner bevel is at least as deep as the outer one for both dock and panel.
            if (depth < max(innerHeight, 0.5)) {
                if (dot(outward, outward) < 0.0001) {
                    outward = q.x > q.y ? float2(1, 0) : float2(0, 1);
                }
                normal = normalize(outward) * sign(local);
                float innerOffset = circularBevel(depth, innerHeight) * mix(15.0, 19.0, dock) * pixelsPerDp * strength;
                facePoint += normal * innerOffset;
            }

            half3 body = backdrop.eval(facePoint).rgb;
            if (panel < 0.5) {
                float spread = pixelsPerDp * mix(2.1 + 5.0 * strength, 0.45 + 1.5 * strength, dock);
                float centerWeight = mix(0.40, 0.62, dock);
                float neighborWeight = (1.0 - centerWeight) * 0.25;
                body *= centerWeight;
                body += backdrop.eval(facePoint + float2(spread, 0)).rgb * neighborWeight;
                body += backdrop.eval(facePoint - float2(spread, 0)).rgb * neighborWeight;
                body += backdrop.eval(facePoint + float2(0, spread)).rgb * neighborWeight;
                body += backdrop.eval(facePoint - float2(0, spread)).rgb * neighborWeight;
            }
            half3 light = body;
            float edgeShare = clamp(1.0 - depth / max(outerHeight, 0.5), 0.0, 1.0);
            if (edgeShare > 0.0) {
                float outerOffset = circularBevel(depth, outerHeight) * 34.0 * pixelsPerDp * strength;
                float2 edgePoint = p + sampleOrigin + normal * outerOffset;
                float2 fringe = normal * (1.6 * pixelsPerDp * edgeShare * strength);
                half3 edge = half3(bevelBackdrop.eval(edgePoint + fringe).r,
                    bevelBackdrop.eval(edgePoint).g, bevelBackdrop.eval(edgePoint - fringe).b);
                light = mix(body, edge, edgeShare * strength);
            }
            if (dock > 0.5) {
                return half4(light * edgeOpacity, edgeOpacity);
            }
            float luminance = dot(light, half3(0.2126, 0.7152, 0.0722));
            float tint = strength * tintFactor *
                mix(0.14 + (1.0 - luminance) * 0.12, 0.16 + luminance * 0.27, dark);
            half3 neutral = mix(half3(0.84, 0.90, 0.94), half3(0.045, 0.068, 0.095), dark);
            half3 glass = mix(light, neutral, clamp(tint, 0.0, 1.0));
            float glassLuma = dot(glass, half3(0.2126, 0.7152, 0.0722));
            half3 limited = mix(mix(glass, half3(0.92), max(0.0, 0.61 - glassLuma)),
                glass * min(1.0, 0.47 / max(glassLuma, 0.01)), dark);
            return half4(mix(glass, limited, panel), 1.0);
        }
        """.trimIndent()
    )
    /**
     * Holds left, top, right, bottom in canvas pixels; the shader derives centre and half-size
     * from these four values.
     */
    private val region = GlassUniform4()
    private val corners = GlassUniform4()
    /**
     * These hold the shaders last bound in immutable mode; a null value makes the next immutable
     * draw rebind even if it passes the same object.
     */
    private var boundBackdrop: Shader? = null
    private var boundBevel: Shader? = null
    /**
     * Starts at -1, and draw returns early unless strength is positive, so the first real draw
     * always uploads strength; the nullable style fields start null for the same effect.
     */
    private var styleStrength = -1
    private var styleDark: Boolean? = null
    private var styleTintBits: Int? = null
    private var stylePanel: Boolean? = null
    private var styleDock: Boolean? = null
    /**
     * Starts at 0,0 to match the sampleOrigin set in init, so a zero offset is never uploaded
     * again.
     */
    private var sourceX = 0f
    private var sourceY = 0f

    init {
        // Set once from the constructor density; every dp length in the shader (bevel heights,
        // offsets, blur spread, fringe) is multiplied by it.
        shader.setFloatUniform("pixelsPerDp", density)
        shader.setFloatUniform("sampleOrigin", 0f, 0f)
    }

    /**
     * strength is a percentage: 100 maps to uniform 1.0, and offsets, fringe and tint scale
     * linearly with it, so 50 halves the bevel displacement. sampleX and sampleY are added to
     * every backdrop lookup, moving this shape's canvas coordinates into the backdrop's space. A
     * given outline replaces the round rect as the filled shape, but the shader's distance field
     * still comes from region and corners.
     */
    fun draw(
        canvas: Canvas,
        backdrop: Shader,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        radius: Float,
        strength: Int,
        dark: Boolean,
        opacity: Float = 1f,
        tintFactor: Float = 1f,
        panel: Boolean = false,
        outline: Path? = null,
        bevelBackdrop: Shader = backdrop,
        radii: FloatArray? = null,
        dock: Boolean = false,
        immutableInputs: Boolean = false,
        sampleX: Float = 0f,
        sampleY: Float = 0f
    ) {
        // Nothing is drawn on a canvas without hardware acceleration, with non-positive strength,
        // or when the rect has zero or negative width or height.
        if (!canvas.isHardwareAccelerated || strength <= 0 || right <= left || bottom <= top) return
        // The radius is clamped to half the shorter side: a 100x40 rect with radius 30 uses 20,
        // and a negative radius becomes 0.
        val boundedRadius = radius.coerceIn(0f, min(right - left, bottom - top) / 2f)
        // Inputs marked immutable are only re-bound when a different shader is passed.
        if (!immutableInputs || boundBackdrop !== backdrop) shader.setInputShader("backdrop", backdrop)
        if (!immutableInputs || boundBevel !== bevelBackdrop) shader.setInputShader("bevelBackdrop", bevelBackdrop)
        // Recording null in mutable mode means a later immutable call rebinds once, even with the
        // same shader objects.
        boundBackdrop = if (immutableInputs) backdrop else null
        boundBevel = if (immutableInputs) bevelBackdrop else null
        // sampleOrigin is uploaded only when the offset changes; unchanged offsets cost no uniform
        // write.
        if (sourceX != sampleX || sourceY != sampleY) {
            shader.setFloatUniform("sampleOrigin", sampleX, sampleY)
            sourceX = sampleX
            sourceY = sampleY
        }
        region.set(shader, "region", left, top, right, bottom)
        // The array is read as x,y pairs in top-left, top-right, bottom-right, bottom-left order,
        // matching how the shader picks corners.x to w. The smaller value of each pair is used and
        // clamped to half the shorter side. Arrays shorter than eight values fall back to the
        // single bounded radius.
        if (radii != null && radii.size >= 8) {
            val maxCorner = min(right - left, bottom - top) / 2f
            corners.set(
                shader,
                "corners",
                min(radii[0], radii[1]).coerceIn(0f, maxCorner),
                min(radii[2], radii[3]).coerceIn(0f, maxCorner),
                min(radii[4], radii[5]).coerceIn(0f, maxCorner),
                min(radii[6], radii[7]).coerceIn(0f, maxCorner)
            )
        } else {
            corners.set(shader, "corners", boundedRadius, boundedRadius, boundedRadius, boundedRadius)
        }
        // Each style uniform is uploaded only when it differs from the last call; a strength of 75
        // becomes 0.75.
        if (styleStrength != strength) {
            shader.setFloatUniform("strength", strength / 100f)
            styleStrength = strength
        }
        if (styleDark != dark) {
            shader.setFloatUniform("dark", if (dark) 1f else 0f)
            styleDark = dark
        }
        // Comparing raw bits makes a NaN match a previous NaN, and makes 0.0 and -0.0 count as
        // different values.
        val tintBits = tintFactor.toRawBits()
        if (styleTintBits != tintBits) {
            shader.setFloatUniform("tintFactor", tintFactor)
            styleTintBits = tintBits
        }
        if (stylePanel != panel) {
            shader.setFloatUniform("panel", if (panel) 1f else 0f)
            stylePanel = panel
        }
        if (styleDock != dock) {
            shader.setFloatUniform("dock", if (dock) 1f else 0f)
            styleDock = dock
        }
        // Opacity is clamped to 0..1 and then truncated, so 0.5 gives alpha 127 (127.5 cut down).
        paint.alpha = (opacity.coerceIn(0f, 1f) * 255f).toInt()
        paint.shader = shader
        // The finally block clears the paint's shader even if drawing throws, so the shared paint
        // holds no shader between calls.
        try {
            if (outline == null) {
                canvas.drawRoundRect(left, top, right, bottom, boundedRadius, boundedRadius, paint)
            } else {
                canvas.drawPath(outline, paint)
            }
        } finally {
            paint.shader = null
        }
    }

    /**
     * After this, the next draw binds its backdrops again whatever immutableInputs says, because
     * both cached references are null.
     */
    fun clearBackdrop() {
        // Drop the references to the previous backdrops so they can be released.
        boundBackdrop = null
        boundBevel = null
        shader.setInputShader("backdrop", EmptyBackdrop)
        shader.setInputShader("bevelBackdrop", EmptyBackdrop)
    }
}
