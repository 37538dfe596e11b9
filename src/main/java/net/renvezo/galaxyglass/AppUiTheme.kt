/*
 * Reads the private "app_ui" preferences and applies the stored night mode process-wide, plus
 * dynamic colours to the given activity when that switch is on, which is off by default.
 */
package net.renvezo.galaxyglass

import android.app.Activity

import androidx.appcompat.app.AppCompatDelegate

import com.google.android.material.color.DynamicColors

/** Applies the saved night mode and dynamic colour choice to an activity. */
object AppUiTheme {
    @JvmStatic
    fun apply(activity: Activity) {
        val prefs = activity.getSharedPreferences("app_ui", Activity.MODE_PRIVATE)
        val night = prefs.getInt("night", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        // Only the explicit light or dark values are kept; any other stored int falls back to
        // following the system.
        AppCompatDelegate.setDefaultNightMode(
            if (night == AppCompatDelegate.MODE_NIGHT_NO || night == AppCompatDelegate.MODE_NIGHT_YES) night
            else AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,
        )
        if (prefs.getBoolean("dynamic", false)) DynamicColors.applyToActivityIfAvailable(activity)
    }
}
