// Stand-in for Compose's drawWithContent: the modifier element that hands its draw scope to a
// lambda.
package androidx.compose.ui.draw

import androidx.compose.ui.Modifier
import androidx.compose.ui.node.LayoutNodeDrawScope

class DrawWithContentElement(val onDraw: (LayoutNodeDrawScope) -> Unit) : Modifier

fun Modifier.drawWithContent(onDraw: (LayoutNodeDrawScope) -> Unit): Modifier = then(DrawWithContentElement(onDraw))
