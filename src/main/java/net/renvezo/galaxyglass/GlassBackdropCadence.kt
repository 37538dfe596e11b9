/*
 * Counts consecutive identical backdrop frames, capped at six, and from three on turns the count
 * into a growing pause before the next capture; an unusable refresh rate gets the 200 ms cap.
 */
package net.renvezo.galaxyglass

import kotlin.math.roundToLong

internal class GlassBackdropCadence {
  private var identicalFrames = 0

  val isIdle: Boolean
    get() = identicalFrames >= IDLE_AFTER

  fun reset() {
    identicalFrames = 0
  }

  fun recordIdenticalFrame() {
    identicalFrames = (identicalFrames + 1).coerceAtMost(MAX_IDENTICAL_FRAMES)
  }

  fun delayMillis(refreshRate: Float?): Long {
    if (!isIdle) return 0
    val rate = refreshRate
    if (rate == null || !rate.isFinite() || rate <= 0f) return MAX_IDLE_PAUSE
    val exponent = identicalFrames - IDLE_AFTER + 1
    // At 60 Hz, three frames give 2000 / 60 ≈ 33 ms; six give 16000 / 60 ≈ 267, clamped to 200.
    val pause = 1_000f * (1 shl exponent) / rate
    return pause.roundToLong().coerceAtMost(MAX_IDLE_PAUSE)
  }

  private companion object {
    const val IDLE_AFTER = 3
    const val MAX_IDENTICAL_FRAMES = 6
    const val MAX_IDLE_PAUSE = 200L
  }
}
