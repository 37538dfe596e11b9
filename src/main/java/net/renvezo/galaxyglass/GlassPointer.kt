package net.renvezo.galaxyglass

import kotlin.math.hypot

/** A pointer position on screen and the strength of its light. */
data class GlassPointer(
    val screenX: Float,
    val screenY: Float,
    val amount: Float,
) {
    /** Maps the pointer onto a surface as a glint that fades out within 95dp of the surface. */
    fun onSurface(
        left: Float,
        top: Float,
        width: Float,
        height: Float,
        density: Float,
    ): GlassGlint? {
        if (width <= 0f || height <= 0f) return null
        val withinX = (screenX - left).coerceIn(0f, width)
        val withinY = (screenY - top).coerceIn(0f, height)
        // Zero while the pointer is inside the surface. Outside, it is the distance to the nearest
        // edge.
        val distance = hypot(screenX - left - withinX, screenY - top - withinY)
        // At density 2 the fade spans 190px. A pointer 95px away gives 0.5, so amount is scaled by
        // 0.25.
        val proximity = (1f - distance / (density * 95f)).coerceIn(0f, 1f)
        if (proximity <= 0f) return null
        return GlassGlint(withinX / width, withinY / height, amount * proximity * proximity)
    }
}
