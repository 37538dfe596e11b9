/*
 * AGSL fragments spliced into the glass shader: a quarter-circle bevel falling from 1 at the edge
 * to 0 at full depth, and the dock bevel height in dp.
 */
@file:JvmName("GlassLensKt")

package net.renvezo.galaxyglass

internal const val GLASS_CIRCULAR_BEVEL = """
    float circularBevel(float depth, float height) {
        float t = clamp(depth / max(height, 0.5), 0.0, 1.0);
        return 1.0 - sqrt(t * (2.0 - t));
    }
"""

internal const val GLASS_DOCK_BEVEL_DP = "28.0"
