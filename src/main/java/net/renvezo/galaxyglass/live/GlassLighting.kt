package net.renvezo.galaxyglass.live

import android.graphics.LinearGradient
import android.graphics.Shader
import kotlin.math.roundToInt
import net.renvezo.galaxyglass.GlassGradients
import net.renvezo.galaxyglass.GlassLightingV1
import net.renvezo.galaxyglass.GlassMaterial

/**
 * The bundled lighting logic: a translucent frosted body and a bright rim lit from the top left,
 * in surface-local coordinates. A newer signed build replaces this class as a whole, so it only
 * uses the contract types of the module.
 */
class GlassLighting : GlassLightingV1 {
    override val apiVersion: Int
        get() = 1

    override fun gradients(
        width: Int,
        height: Int,
        strength: Int,
        dark: Boolean,
        tint: Int,
        profile: GlassMaterial.Profile,
    ): GlassGradients {
        val w = width.coerceAtLeast(1).toFloat()
        val h = height.coerceAtLeast(1).toFloat()
        val level = strength.coerceIn(0, 100) / 100f
        // The same factor as GlassMaterial's tint: 0.35 at 0, 1.0 at 50 (neutral), 1.65 at 100.
        val tintFactor = 0.35f + tint.coerceIn(0, 100) * 0.013f
        val (bodyWeight, rimWeight) = WEIGHTS.getValue(profile)
        val face = level * tintFactor * bodyWeight * (if (dark) 0.46f else 0.36f)
        val body = LinearGradient(
            0f, 0f, 0f, h,
            color(face, if (dark) 0x2C3E50 else 0xFFFFFF),
            color(face * 0.72f, if (dark) 0x0B1118 else 0xD6E6F0),
            Shader.TileMode.CLAMP,
        )
        // Light falls along (-0.53, -0.848), as in GlassSurfaceLighting: brightest at the top
        // left, a faint middle and a bluish bounce at the bottom right.
        val rim = rimWeight * (0.30f + 0.55f * level) * (if (dark) 0.75f else 1f)
        val edge = LinearGradient(
            0f, 0f, w * 0.53f, h * 0.848f,
            intArrayOf(
                color(rim, 0xFFFFFF),
                color(rim * 0.35f, 0xD9EFFF),
                color(rim * 0.12f, 0xFFFFFF),
                color(rim * 0.45f, if (dark) 0x8FC8FF else 0xB3E3FF),
            ),
            floatArrayOf(0f, 0.35f, 0.7f, 1f),
            Shader.TileMode.CLAMP,
        )
        return GlassGradients(body, edge)
    }

    private fun color(alpha: Float, rgb: Int): Int =
        ((alpha * 255f).roundToInt().coerceIn(0, 255) shl 24) or rgb

    private companion object {
        /** Body and rim weights per surface; the privacy panel is never refracted, so its body is strongest. */
        val WEIGHTS = mapOf(
            GlassMaterial.Profile.STANDARD to (1f to 1f),
            GlassMaterial.Profile.QUICK_CONTROL to (0.95f to 1f),
            GlassMaterial.Profile.QUICK_GROUP to (0.7f to 0.8f),
            GlassMaterial.Profile.QUICK_SLIDER to (0.85f to 0.9f),
            GlassMaterial.Profile.NOTIFICATION to (1.1f to 0.9f),
            GlassMaterial.Profile.VOLUME to (1f to 1f),
            GlassMaterial.Profile.SYSTEM_SURFACE to (0.9f to 0.75f),
            GlassMaterial.Profile.POWER_ACTION to (0.8f to 0.6f),
            GlassMaterial.Profile.APP_CHROME to (0.85f to 0.7f),
            GlassMaterial.Profile.PRIVACY_PANEL to (1.25f to 0.9f),
            GlassMaterial.Profile.PIP_CONTROL to (0.75f to 1f),
        )
    }
}
