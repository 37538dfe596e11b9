/*
 * Computes a startup crash counter. It rises by one, capped at 3, only after an unhealthy run that
 * crashed within 600,000 ms of the previous elapsed time, and otherwise resets to 0. Example: 2
 * becomes 3, 3 stays 3, and 7 is treated as 3.
 */
package net.renvezo.galaxyglass

import kotlin.jvm.JvmStatic

object StartupPolicy {
    enum class Exit { CRASH, INTENTIONAL, UNKNOWN }

    @JvmStatic
    fun nextCount(
        previousCount: Int,
        healthy: Boolean,
        previousElapsed: Long,
        elapsed: Long,
        exit: Exit,
    ): Int {
        val safePrevious = previousCount.coerceIn(0, 3)
        return if (
            !healthy &&
            previousElapsed > 0 &&
            elapsed >= previousElapsed &&
            elapsed - previousElapsed <= 10 * 60 * 1_000 &&
            exit == Exit.CRASH
        ) {
            (safePrevious + 1).coerceAtMost(3)
        } else {
            0
        }
    }
}
