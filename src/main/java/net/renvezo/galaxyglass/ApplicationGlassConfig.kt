/*
 * Moves glass settings between a local and a remote preferences store, and reads a store back as a
 * strength and tint pair; publish writes values out, read derives the effective config from them.
 */
package net.renvezo.galaxyglass

import android.content.SharedPreferences

/** Effective system application appearance: glass strength plus tint percentage. */
data class ApplicationGlassConfig(val strength: Int, val tint: Int) {
    companion object {
        const val SYSTEM_SWITCH = "glass_system_apps"
        private const val LEGACY_INSTALLED_SWITCH = "glass_installed_apps"

        fun read(prefs: SharedPreferences): ApplicationGlassConfig {
            // Missing switch reads as off, giving strength 0; a stored 150 is clamped to 100.
            val strength = if (prefs.getBoolean(SYSTEM_SWITCH, false))
                prefs.getInt("glass_strength", 60).coerceIn(0, 100) else 0
            return ApplicationGlassConfig(
                strength,
                GlassAppearance.tintPercent(prefs.getInt("glass_tint", 50)),
            )
        }

        fun publish(local: SharedPreferences, remote: SharedPreferences): Boolean {
            val enabled = local.getBoolean("enabled", true)
            // The master "enabled" switch gates the system-app switch, so enabled=false publishes
            // false whatever the app switch holds; commit writes synchronously and its result is
            // returned.
            val apps = enabled && local.getBoolean(SYSTEM_SWITCH, true)
            return remote.edit()
                .putBoolean(SYSTEM_SWITCH, apps)
                .putBoolean(LEGACY_INSTALLED_SWITCH, false)
                .putInt("glass_strength", local.getInt("glass_strength", 60))
                .putInt("glass_tint", local.getInt("glass_tint", 50))
                .commit()
        }

        const val REMOTE = "system_app_appearance"
    }
}
