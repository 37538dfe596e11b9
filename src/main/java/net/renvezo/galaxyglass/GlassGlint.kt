/*
 * Immutable value pairing an x, y position with an amount for a glint.
 */
package net.renvezo.galaxyglass

data class GlassGlint(val x: Float, val y: Float, val amount: Float)
