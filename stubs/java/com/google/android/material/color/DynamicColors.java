/*
 * Small stand-in for com.google.android.material.color.DynamicColors, written here because the real
 * AAR's resources need aapt2, which this build lacks (see README.md, Stand-ins). The real class
 * overlays the activity theme with wallpaper colours on devices that have dynamic colours (Android
 * 12+). That overlay is built from the framework's system_* colours, which the API 29 framework
 * resources given to aapt do not have, so this stand-in has no overlay to apply: on every device it
 * leaves the theme unchanged, as the real one does where dynamic colours are unavailable.
 */
package com.google.android.material.color;

import android.app.Activity;

public final class DynamicColors {
    private DynamicColors() {
    }

    public static void applyToActivityIfAvailable(Activity activity) {
        // Nothing to apply; see the comment at the top.
    }
}
