package net.renvezo.galaxyglass

import android.os.Build

// Host packages and the platform checks that gate each glass feature.
internal object GlassTargets {
    const val LAUNCHER = "com.sec.android.app.launcher"
    const val SYSTEM_UI = "com.android.systemui"
    const val CAPTURE = "com.samsung.android.app.smartcapture"
    const val CAPTURE_SETTING = "glass_capture_controls"

    // Build fingerprints accepted for system glass.
    private const val FINGERPRINT =
        "samsung/m3qjpnw/m3q:17/CP2A.260605.016/S948QOPU1BZI9_SJP1BZI9:user/release-keys"

    private const val BZJC_FINGERPRINT =
        "samsung/m3qjpnw/m3q:17/CP2A.260605.016/S948QOPU1BZJC_SJP1BZJC:user/release-keys"

    /**
     * CAPTURE_SETTING is not a host package.
     */
    val HOSTS = setOf(LAUNCHER, SYSTEM_UI, CAPTURE)

    /**
     * Home glass accepts any SDK up to 37, while system glass needs exactly 37.
     */
    fun canCheckHomeGlass() =
        Build.VERSION.SDK_INT <= 37 && Build.MANUFACTURER.equals("samsung", true) // up to Android 17

    fun canCheckSystemGlass() =
        Build.VERSION.SDK_INT == 37 && Build.MANUFACTURER.equals("samsung", true) // Android 17

    /**
     * This checks no manufacturer. The build fingerprint must equal one of the two strings
     * exactly.
     */
    fun supportsSystemGlass() =
        Build.VERSION.SDK_INT == 37 &&  // Android 17
                (Build.FINGERPRINT == FINGERPRINT || Build.FINGERPRINT == BZJC_FINGERPRINT)

    fun canCheckApplicationGlass() = Build.VERSION.SDK_INT >= 36  // Android 16+

    /**
     * Capture glass needs SDK 36 or 37 on a Samsung device.
     */
    fun supportsCaptureGlass() = Build.VERSION.SDK_INT in 36..37 && // Android 16-17
            Build.MANUFACTURER.equals("samsung", true) // Samsung only
}
