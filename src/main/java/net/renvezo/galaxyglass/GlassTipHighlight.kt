package net.renvezo.galaxyglass

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable

/*
 * One crown of the stock tip: the actual panel pixels, with the glass light
 * that falls on the panel drawn over them inside the same bounds.
 */
internal class GlassTipHighlight {
    private val color = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP) // light the painted pixels only
    }

    // Alpha of the offscreen layer that holds the stock tip.
    private val layer = Paint()
    private var gradient: LinearGradient? = null
    private var height = 0
    private var dark = false

    /*
     * Draws the stock tip into an offscreen layer and lights it with the panel
     * gradient mapped into this part's coordinates.
     */
    fun draw(
        canvas: Canvas,
        stock: Drawable,
        bounds: Rect,
        panelHeight: Int,
        night: Boolean,
        level: Int,
        panelToPart: Matrix,
    ) {
        // Level is a percent. Level 50 gives a light alpha of 127 and a layer alpha of 234, and
        // level 100 gives 255 and 213. The gradient is built in panel coordinates, 0 to
        // panelHeight, and the matrix maps it into this part.
        shade(panelHeight, night).also { it.setLocalMatrix(panelToPart) }
            .also(color::setShader)
            .also { color.alpha = level * 255 / 100 }
        // Dim the stock picture by up to 42% so the highlight reads.
        layer.alpha = 255 - level * 42 / 100
        // The layer is bounded to bounds, so SRC_ATOP lights only the stock pixels inside it.
        val count = canvas.saveLayer(
            bounds.left.toFloat(), bounds.top.toFloat(),
            bounds.right.toFloat(), bounds.bottom.toFloat(),
            layer,
        )
        try {
            stock.draw(canvas)
            canvas.drawRect(bounds, color)
        } finally {
            // Restoring in finally keeps the save stack balanced if the stock draw throws.
            canvas.restoreToCount(count)
        }
    }

    /*
     * The colors depend only on (panel, dark), so the gradient is cached and
     * rebuilt only when one of them changes.
     */
    private fun shade(panel: Int, dark: Boolean): LinearGradient {
        // The cache is keyed on both panel height and dark. The local matrix set by draw is kept
        // on the cached gradient and replaced on every call.
        this.gradient?.let { cached ->
            if (this.height == panel && this.dark == dark) return cached
        }
        this.height = panel
        this.dark = dark
        // There are three stops: top, a fainter middle at 0.48, and the bottom.
        val colors = if (dark) {
            intArrayOf(0x65F0F7FF, 0x15172838, 0x620A1625)
        } else {
            intArrayOf(0x78FFFFFF, 0x0DF1F7FF, 0x4B91A6C0)
        }
        val built = LinearGradient(
            0f,
            0f,
            0f,
            panel.toFloat(),
            colors,
            floatArrayOf(0f, 0.48f, 1f),
            Shader.TileMode.CLAMP,
        )
        this.gradient = built
        return built
    }
}
