/*
 * Predicts the current playback position from the last reported position, its timestamp and its
 * speed, kept within the media duration; null means the duration or position is unknown.
 */
package net.renvezo.galaxyglass

internal data class PipPlaybackPosition(
    val positionMs: Long,
    val updatedAtMs: Long,
    val speed: Float,
    val moving: Boolean,
) {
    fun positionAt(durationMs: Long, nowMs: Long): Long? {
        if (durationMs <= 0 || positionMs < 0) return null
        if (!moving || !speed.isFinite() || updatedAtMs <= 0 || nowMs < updatedAtMs) {
            return positionMs.coerceAtMost(durationMs)
        }
        val elapsedMs = nowMs - updatedAtMs
        // For example, 1000 ms at speed 2, read 500 ms after the update, gives 2000 ms.
        return (positionMs + elapsedMs.toDouble() * speed)
            .coerceIn(0.0, durationMs.toDouble()).toLong()
    }
}
