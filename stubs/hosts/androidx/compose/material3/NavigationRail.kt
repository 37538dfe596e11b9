// Stand-in for Material 3's NavigationRail as the Compose compiler emits it: the modifier, the
// Composer, one $changed Int and the $default mask. It lays out nothing here.
package androidx.compose.material3

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

@Suppress("FunctionName", "UNUSED_PARAMETER")
fun NavigationRail(modifier: Modifier, composer: Composer, changed: Int, default: Int) = Unit
