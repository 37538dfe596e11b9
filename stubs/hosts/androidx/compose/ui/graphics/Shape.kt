// Stand-in for Compose's Shape as SystemUI's Compose build compiles it: the size is an inline class
// passed as a packed long, hence the mangled name of createOutline. Kotlin, since Java cannot
// spell that name.
package androidx.compose.ui.graphics

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

fun interface Shape {
    fun `createOutline-Pq9zytI`(size: Long, layoutDirection: LayoutDirection, density: Density): Outline
}
