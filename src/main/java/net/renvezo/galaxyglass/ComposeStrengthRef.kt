/*
 * Adapts receiver's composeStrength into a View-to-Int function.
 */
package net.renvezo.galaxyglass

import android.view.View

internal class ComposeStrengthRef(
    private val receiver: ApplicationGlassHost,
) : (View) -> Int by receiver::composeStrength
