// Stand-in for Compose's Modifier, as a host app's Compose build compiles it: an element chain
// that starts at the Companion, the empty modifier.
package androidx.compose.ui

interface Modifier {
    fun then(other: Modifier): Modifier = if (other === Companion) this else CombinedModifier(this, other)

    companion object : Modifier {
        override fun then(other: Modifier): Modifier = other
    }
}

class CombinedModifier(val outer: Modifier, val inner: Modifier) : Modifier
