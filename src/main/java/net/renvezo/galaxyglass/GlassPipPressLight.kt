/*
 * Draws a pressed-light effect inside an oval. An AGSL shader lights the interior around the touch
 * point and adds a rim glint facing it, both scaled by press and tinted by dark. draw sets the
 * uniforms, then fills the oval with a paint carrying the shader.
 */
package net.renvezo.galaxyglass

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RuntimeShader

internal class GlassPipPressLight {
    private companion object {
        /**
         * Output is premultiplied, color times alpha, so press 0 is fully transparent. With press
         * 1, a centered touch and dark false, the center pixel gets illumination 1, interior 0.39
         * and alpha 0.39 times 0.83, about 0.32.
         */
        const val SOURCE = """
            uniform float4 area;
            uniform float2 touch;
            uniform float press;
            uniform float dark;

            half4 main(float2 pixel) {
                float2 point = ((pixel - area.xy) / area.zw - 0.5) * 2.0;
                float2 origin = (touch - 0.5) * 1.55;
                float radius = length(point);
                float spread = mix(0.50, 1.60, press);
                float illumination = 1.0 - smoothstep(0.0, spread, length(point - origin));
                float interior = (0.11 + 0.28 * illumination) * press;

                // Several directions still catch some light when the finger is near the center.
                float2 lightOffset = origin + float2(0.02, -0.32);
                float2 direction = lightOffset / max(length(lightOffset), 0.001);
                float facing = clamp(0.5 + 0.5 * dot(point / max(radius, 0.001), direction), 0.0, 1.0);
                float reflected = smoothstep(0.79, 0.97, radius) * pow(facing, 4.0) * 0.24 * press;
                float alpha = (interior + reflected) * mix(0.83, 1.0, dark);
                half3 color = mix(half3(1.0, 0.99, 0.96), half3(0.93, 0.97, 1.0), half(dark));
                return half4(color * half(alpha), half(alpha));
            }
        """
    }

    /**
     * One shader and paint are reused; each draw only rewrites the uniforms.
     */
    private val light = RuntimeShader(SOURCE)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        shader = light
    }

    fun draw(
        canvas: Canvas,
        bounds: Rect,
        x: Float,
        y: Float,
        press: Float,
        dark: Boolean,
    ) {
        // area lets the shader map the bounds onto -1..1 on both axes, which the rim term between
        // radius 0.79 and 0.97 relies on.
        light.setFloatUniform("area", bounds.left.toFloat(), bounds.top.toFloat(), bounds.width().toFloat(), bounds.height().toFloat())
        // The shader treats touch as a fraction of the bounds: 0.5, 0.5 centers the light, and 1,
        // 1 moves its origin to 0.775 on both axes in -1..1 space.
        light.setFloatUniform("touch", x, y)
        light.setFloatUniform("press", press)
        light.setFloatUniform("dark", if (dark) 1f else 0f)
        canvas.drawOval(bounds.left.toFloat(), bounds.top.toFloat(), bounds.right.toFloat(), bounds.bottom.toFloat(), paint)
    }
}
