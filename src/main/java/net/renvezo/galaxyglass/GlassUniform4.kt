package net.renvezo.galaxyglass

import android.graphics.RuntimeShader

/*
 * Remembers the last bit pattern of a float4 uniform and skips the upload
 * when the vector is unchanged.
 */
internal class GlassUniform4 {
    private var lastW = 0
    private var lastX = 0
    private var lastY = 0
    private var lastZ = 0
    /**
     * bound forces the first upload, since the zeroed fields match 0f.
     */
    private var bound = false

    fun set(shader: RuntimeShader, name: String, x: Float, y: Float, z: Float, w: Float) {
        val xBits = x.toRawBits()
        val yBits = y.toRawBits()
        val zBits = z.toRawBits()
        val wBits = w.toRawBits()
        // Bit comparison treats 0f and -0f as different and treats identical NaNs as equal.
        if (bound && lastX == xBits && lastY == yBits && lastZ == zBits && lastW == wBits) return
        shader.setFloatUniform(name, x, y, z, w)
        lastX = xBits
        lastY = yBits
        lastZ = zBits
        lastW = wBits
        bound = true
    }
}
