/*
 * Keeps glass settings in the private "modes" preferences. migrate copies values once from each of
 * two older packages through their config content providers, snapshot returns clamped values in a
 * Bundle, and pending tells whether either import is still open. snapshot reports a feature on
 * only when the global enabled flag and that source's imported flag are both set, so a feature
 * shows as on only after migrate has finished that source.
 */
package net.renvezo.galaxyglass

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle

import kotlin.ranges.coerceIn

// Legacy package values are verified by signing certificate and read only during local migration.
object GlassSettings {
    private const val HOME_ID = "com.example.oneuihometweaks"
    private const val CAPTURE_ID = "com.example.galaxycapture"
    /**
     * Hex SHA-256 signing digests that each older package must match before it is read.
     */
    private const val HOME_CERT = "7938e1850451b95c45c8f138a768c9da7c5d9db7fb61a883ac8dc724077ddb03"
    private const val CAPTURE_CERT = "3c18719ba633ed0e891d8dca62053c849986156fd10410bd5f0115113ffa6075"
    /**
     * Set once a source's import is done, whether or not values came across.
     */
    private const val HOME_IMPORTED = "imported_home"
    private const val CAPTURE_IMPORTED = "imported_capture"
    /**
     * Feature switches imported from the home source, and reported by snapshot.
     */
    val homeKeys = listOf(
        "glass_quick",
        "glass_notifications",
        "glass_home",
        "glass_volume",
        "glass_system_surfaces",
        "glass_lock_screen",
    )

    // Copy old keys once per source; a missing provider counts as imported, a rejected one is retried.
    @Synchronized
    fun migrate(context: Context) {
        val prefs = context.getSharedPreferences("modes", Context.MODE_PRIVATE)
        if (!prefs.getBoolean(HOME_IMPORTED, false)) {
            // A missing provider yields an empty Bundle: getBoolean gives false, the containsKey
            // check skips the ints, and the flag is still set.
            legacy(context, HOME_ID, HOME_CERT)?.let { old ->
                val editor = prefs.edit()
                homeKeys.forEach { key ->
                    if (!prefs.contains(key)) editor.putBoolean(key, old.getBoolean(key))
                }
                listOf("glass_strength", "glass_tint", "volume").forEach { key ->
                    if (!prefs.contains(key) && old.containsKey(key)) {
                        editor.putInt(key, old.getInt(key))
                    }
                }
                editor.putBoolean(HOME_IMPORTED, true).apply()
            }
        }
        if (!prefs.getBoolean(CAPTURE_IMPORTED, false)) {
            legacy(context, CAPTURE_ID, CAPTURE_CERT)?.let { old ->
                val editor = prefs.edit()
                if (!prefs.contains("glass_capture_controls")) {
                    editor.putBoolean("glass_capture_controls", old.getBoolean("glass_capture_controls"))
                }
                editor.putBoolean(CAPTURE_IMPORTED, true).apply()
            }
        }
    }

    private fun legacy(context: Context, packageName: String, digest: String): Bundle? {
        val authority = "$packageName.config"
        val provider = context.packageManager.resolveContentProvider(authority, 0)
        // No provider, so the import counts as done with no values.
        if (provider == null) return Bundle.EMPTY
        // A provider owned by another package returns null, so no flag is set and the next migrate
        // tries again.
        if (provider.packageName != packageName) return null
        val signing = context.packageManager.hasSigningCertificate(
            packageName,
            digest.chunked(2).map { it.toInt(16).toByte() }.toByteArray(),
            PackageManager.CERT_INPUT_SHA256,
        )
        if (!signing) return null
        // A throwing call gives null, leaving the import pending.
        return runCatching {
            context.contentResolver.call(Uri.parse("content://$authority"), "glass_export", null, null)
        }.getOrNull()
    }

    // Return only normalized feature values.
    fun snapshot(context: Context): Bundle {
        val prefs = context.getSharedPreferences("modes", Context.MODE_PRIVATE)
        val systemEnabled = prefs.getBoolean("enabled", true)
        val homeImported = prefs.getBoolean(HOME_IMPORTED, false)
        val captureImported = prefs.getBoolean(CAPTURE_IMPORTED, false)
        return Bundle().apply {
            homeKeys.forEach { key ->
                putBoolean(key, systemEnabled && homeImported && prefs.getBoolean(key, false))
            }
            putBoolean(
                "glass_capture_controls",
                systemEnabled && captureImported && prefs.getBoolean("glass_capture_controls", false),
            )
            // Defaults to 60, and a stored 140 reads as 100.
            putInt("glass_strength", prefs.getInt("glass_strength", 60).coerceIn(0, 100))
            putInt("glass_tint", GlassAppearance.tintPercent(prefs.getInt("glass_tint", 50)))
            // A stored 5 reads as 2.
            putInt("volume", prefs.getInt("volume", 0).coerceIn(0, 2))
        }
    }

    fun pending(context: Context): Boolean {
        val prefs = context.getSharedPreferences("modes", Context.MODE_PRIVATE)
        // Stays true after a rejected provider, because only an accepted or absent provider sets
        // the flag.
        return !prefs.getBoolean(HOME_IMPORTED, false) ||
            !prefs.getBoolean(CAPTURE_IMPORTED, false)
    }
}
