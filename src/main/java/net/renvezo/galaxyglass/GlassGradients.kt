/*
 * Immutable pair of shaders, one for the body and one for the edge.
 */
package net.renvezo.galaxyglass

import android.graphics.Shader

data class GlassGradients(val body: Shader, val edge: Shader)
