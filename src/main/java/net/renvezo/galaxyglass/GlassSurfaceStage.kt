/*
 * Lists the stages a glass surface can report, each with a string resource used as its label. The
 * companion builds the status key prefixes for the home screen and system UI.
 */
package net.renvezo.galaxyglass

import androidx.annotation.StringRes

internal enum class GlassSurfaceStage(@param:StringRes val label: Int) {
    FOUND(R.string.glass_surface_found),
    DRAWN(R.string.glass_surface_drawn),
    NATIVE_BLUR(R.string.glass_surface_native_blur),
    REFRACTED(R.string.glass_surface_refracted);

    companion object {
        const val FEATURE_PREFIX = "glass_surface_"
        /**
         * Joins the target's package name, a dot and FEATURE_PREFIX.
         */
        const val HOME_STATUS_PREFIX = "${GlassTargets.LAUNCHER}.$FEATURE_PREFIX"
        const val SYSTEM_STATUS_PREFIX = "${GlassTargets.SYSTEM_UI}.$FEATURE_PREFIX"
    }
}
