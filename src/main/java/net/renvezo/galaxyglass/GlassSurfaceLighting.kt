/*
 * Paints a bevel rim and a soft gloss over a rounded panel by filling the given contour with an
 * AGSL RuntimeShader. The shader keeps its uniforms between draws, so draw() uploads size, corner
 * radii, strength, dark and icon only when they differ from the last upload, and pixelsPerDp is
 * set once at construction. The result is premultiplied light whose colour and alpha both scale
 * with strength, and the Paint alpha then applies the caller's opacity on top.
 */
package net.renvezo.galaxyglass

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RuntimeShader
import android.util.Log

// Rim: depth within a uniform bevel over the panel's smallest dimension.
// Primary gleam follows a FIXED planar light, independent from finger
// position. Icons keep a thinner rim and a dimmer global highlight; ordinary
// panels use a slightly stronger wash.
internal class GlassSurfaceLighting(density: Float) {

    private val shader = RuntimeShader(SOURCE)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Skips re-uploading the four corner radii when none of them changed since the previous draw.
     */
    private val cornerUniform = GlassUniform4()

    private var widthBits = 0
    private var heightBits = 0
    private var sized = false
    private var reported = false

    // Uniforms are sticky — cull redundant uploads to the GPU pipeline.
    private var styleDark: Boolean? = null
    private var styleIcon: Boolean? = null
    /**
     * Null and -1 are sentinels that differ from any real argument, so the first draw uploads
     * every style uniform.
     */
    private var styleStrength = -1

    init {
        shader.setFloatUniform("pixelsPerDp", density)
    }

    fun draw(
        canvas: Canvas,
        contour: Path,
        width: Float,
        height: Float,
        corners: FloatArray,
        strength: Int,
        dark: Boolean,
        icon: Boolean,
        opacity: Float,
    ) {
        // Compares raw bits rather than float values; sized forces the first upload even when
        // width and height are 0f, whose bits match the initial zeros.
        if (!sized || widthBits != width.toRawBits() || heightBits != height.toRawBits()) {
            shader.setFloatUniform("size", width, height)
            widthBits = width.toRawBits()
            heightBits = height.toRawBits()
            sized = true
        }
        // Uses every other entry starting at index 0, so the array needs at least seven entries;
        // the shader reads them as top-left, top-right, bottom-right and bottom-left radii.
        cornerUniform.set(shader, "corners", corners[0], corners[2], corners[4], corners[6])
        if (styleStrength != strength) {
            // Strength arrives as a percentage, so 60 becomes 0.6 and scales both the colour and
            // the alpha in the shader.
            shader.setFloatUniform("strength", strength / 100f)
            styleStrength = strength
        }
        if (styleDark != dark) {
            shader.setFloatUniform("dark", if (dark) 1f else 0f)
            styleDark = dark
        }
        if (styleIcon != icon) {
            shader.setFloatUniform("icon", if (icon) 1f else 0f)
            styleIcon = icon
        }
        // Opacity is clamped to 0..1 before scaling, and the cast truncates, so 0.5 gives alpha
        // 127.
        paint.alpha = (opacity.coerceIn(0f, 1f) * 255f).toInt()
        paint.shader = shader
        canvas.drawPath(contour, paint)
        // Logs only on the first draw of each instance.
        if (!reported) {
            reported = true
            Log.i("GalaxyGlassTools", "GLASS_SYSTEM_BEVEL_DRAWN")
        }
    }

    private companion object {
        /**
         * For each pixel the shader measures the signed distance to a rounded rectangle, using the
         * radius of that pixel's quadrant clamped to half the shorter side. Depth inside the edge
         * feeds a circular profile 1 - sqrt(t(2 - t)). The profile gives 1 at the edge and 0 at
         * the bevel width, which is 13 dp, or 8 dp for icons, capped at 53% of half the shorter
         * side. At half the bevel width it gives 1 - sqrt(0.75) ≈ 0.13. Normals facing the fixed
         * unit light vector brighten the rim, and opposite normals add a tinted bounce.
         */
        const val SOURCE = """
            uniform float2 size;
            uniform float4 corners;
            uniform float pixelsPerDp;
            uniform float strength;
            uniform float dark;
            uniform float icon;

            
    float circularBevel(float depth, float height) {
        float t = clamp(depth / max(height, 0.5), 0.0, 1.0);
        return 1.0 - sqrt(t * (2.0 - t));
    }


            half4 main(float2 position) {
                float2 halfSize = size * 0.5;
                float2 local = position - halfSize;
                float limit = min(halfSize.x, halfSize.y);
                float radius = local.y < 0.0
                    ? (local.x < 0.0 ? corners.x : corners.y)
                    : (local.x < 0.0 ? corners.w : corners.z);
                float2 q = abs(local) - halfSize + clamp(radius, 0.0, limit);
                float2 outward = max(q, 0.0);
                float distanceToEdge = length(outward) + min(max(q.x, q.y), 0.0)
                    - clamp(radius, 0.0, limit);
                if (dot(outward, outward) < 0.0001) {
                    outward = q.x > q.y ? float2(1.0, 0.0) : float2(0.0, 1.0);
                }
                float2 normal = normalize(outward) * sign(local);
                float depth = max(0.0, -distanceToEdge);
                float bevelWidth = min(mix(13.0, 8.0, icon) * pixelsPerDp, limit * 0.53);
                float edge = circularBevel(depth, bevelWidth);
                float shoulder = smoothstep(0.0, bevelWidth * 0.3, depth)
                    * (1.0 - smoothstep(bevelWidth * 0.3, bevelWidth, depth));
                float light = dot(normal, float2(-0.53, -0.848));
                float primary = max(0.0, light);
                float reflected = max(0.0, -light);
                float2 uv = position / size;
                float gloss = 1.0 - smoothstep(0.06, 0.63,
                    length((uv - float2(0.26, 0.07)) * float2(0.78, 1.25)));

                float shine = (edge * (0.15 + 0.45 * primary * primary)
                    + shoulder * primary * 0.13 + gloss * mix(0.092, 0.046, icon))
                    * mix(0.8, 1.0, dark);
                float bounce = edge * reflected * reflected * mix(0.12, 0.17, dark);
                float shadow = shoulder * (0.045 + reflected * 0.22) * mix(1.0, 0.78, dark);
                float3 color = float3(0.92, 0.975, 1.0) * shine
                    + float3(0.70, 0.89, 1.0) * bounce + float3(0.06, 0.095, 0.15) * shadow;
                return half4(color * strength, (shine + bounce + shadow) * strength);
            }
        """
    }
}
