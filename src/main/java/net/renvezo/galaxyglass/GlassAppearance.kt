/*
 * Holds the glass appearance options and turns them into and out of a Bundle under fixed keys.
 * stateForReload writes every field and read restores them key for key, using strength 60 and tint
 * 50 when those keys are absent.
 */
package net.renvezo.galaxyglass

import android.content.SharedPreferences
import android.os.Bundle

import kotlin.ranges.coerceIn

internal data class GlassAppearance(
    val quick: Boolean = false,
    val notifications: Boolean = false,
    val home: Boolean = false,
    val strength: Int = DEFAULT_STRENGTH,
    val tint: Int = DEFAULT_TINT,
    val volume: Boolean = false,
    val volumeTheme: Int = 0,
    val systemSurfaces: Boolean = false,
    val lockScreen: Boolean = false,
) {
    fun stateForReload(): Bundle =
        Bundle().apply {
            putBoolean(QUICK, quick)
            putBoolean(NOTIFICATIONS, notifications)
            putBoolean(HOME, home)
            putInt(STRENGTH, strength)
            putInt(TINT, tint)
            putBoolean(VOLUME, volume)
            // The volume theme uses the bare key "volume", separate from VOLUME ("glass_volume"),
            // which holds the boolean switch.
            putInt("volume", volumeTheme)
            putBoolean(SYSTEM_SURFACES, systemSurfaces)
            putBoolean(LOCK_SCREEN, lockScreen)
        }

    companion object {
        const val QUICK = "glass_quick"
        const val NOTIFICATIONS = "glass_notifications"
        const val HOME = "glass_home"
        const val STRENGTH = "glass_strength"
        const val TINT = "glass_tint"
        const val VOLUME = "glass_volume"
        const val SYSTEM_SURFACES = "glass_system_surfaces"
        const val LOCK_SCREEN = "glass_lock_screen"
        const val DEFAULT_STRENGTH = 60
        const val DEFAULT_TINT = 50

        /**
         * Missing boolean keys read as false and a missing volume theme as 0.
         */
        fun read(config: Bundle): GlassAppearance =
            GlassAppearance(
                quick = config.getBoolean(QUICK),
                notifications = config.getBoolean(NOTIFICATIONS),
                home = config.getBoolean(HOME),
                strength = config.getInt(STRENGTH, DEFAULT_STRENGTH),
                tint = config.getInt(TINT, DEFAULT_TINT),
                volume = config.getBoolean(VOLUME),
                volumeTheme = config.getInt("volume"),
                systemSurfaces = config.getBoolean(SYSTEM_SURFACES),
                lockScreen = config.getBoolean(LOCK_SCREEN),
            )

        /**
         * Clamps to 0..100, then rounds to the nearest multiple of 5 with halves rounding up: 37
         * gives 35, 38 gives 40, -10 gives 0 and 150 gives 100.
         */
        fun tintPercent(value: Int): Int =
            ((value.coerceIn(0, 100) + 2) / 5) * 5

        /**
         * With no lock-screen value stored, this follows the system-surfaces setting, which itself
         * defaults to false.
         */
        fun lockScreenEnabled(prefs: SharedPreferences): Boolean =
            prefs.getBoolean(
                LOCK_SCREEN,
                prefs.getBoolean(SYSTEM_SURFACES, false),
            )
    }
}
