/*
 * Contract for lighting code: it reports its API version and builds gradients for a given size,
 * style and material profile.
 */
package net.renvezo.galaxyglass

interface GlassLightingV1 {
    val apiVersion: Int
    fun gradients(
        width: Int,
        height: Int,
        strength: Int,
        dark: Boolean,
        tint: Int,
        profile: GlassMaterial.Profile
    ): GlassGradients
}
