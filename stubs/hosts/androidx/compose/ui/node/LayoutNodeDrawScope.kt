// Stand-in for Compose's LayoutNodeDrawScope: the scope a draw node draws in, with its size packed
// into a Long (hence the mangled getter) and the canvas of its draw context.
package androidx.compose.ui.node

import androidx.compose.ui.graphics.Canvas

class DrawContext(val canvas: Canvas)

class LayoutNodeDrawScope(private val drawNode: DrawModifierNode?, val drawContext: DrawContext, private val size: Long) {
    @Suppress("FunctionName")
    fun `getSize-NH-jbRc`(): Long = size

    fun drawContent() = Unit
}
