// Stand-in for Compose's Canvas on Android, which wraps the platform canvas it draws into.
package androidx.compose.ui.graphics

interface Canvas

class AndroidCanvas(val internalCanvas: android.graphics.Canvas) : Canvas

val Canvas.nativeCanvas: android.graphics.Canvas get() = (this as AndroidCanvas).internalCanvas
