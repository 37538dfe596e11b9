package net.renvezo.galaxyglass

import android.graphics.Bitmap
import android.graphics.Rect

/**
 * The hidden window manager screenshot call, which captures the windows beneath a given window
 * type; privileged host processes may use it. The constructor throws when it is unavailable.
 */
internal class WindowScreenshot {
    private val manager = requireNotNull(
        Class.forName("android.view.WindowManagerGlobal").getMethod("getWindowManagerService").invoke(null)
    )
    private val method = Class.forName("android.view.IWindowManager").getMethod(
        "takeScreenshotToTargetWindow",
        Int::class.javaPrimitiveType,
        Int::class.javaPrimitiveType,
        Boolean::class.javaPrimitiveType,
        Rect::class.java,
        Int::class.javaPrimitiveType,
        Int::class.javaPrimitiveType,
        Boolean::class.javaPrimitiveType,
        Boolean::class.javaPrimitiveType,
    )
    val failedReason = method.returnType.getMethod("getFailedReason")
    val targetName = method.returnType.getMethod("getTargetWindowName")
    val secureName = method.returnType.getMethod("getSecuredWindowName")
    val capturedBitmap = method.returnType.getMethod("getCapturedBitmap")

    /** The screen inside bounds beneath the window of this type, at a sixth of its size. */
    fun take(display: Int, windowType: Int, bounds: Rect): Any? =
        method.invoke(manager, display, windowType, false, bounds, bounds.width() / 6, bounds.height() / 6, false, false)
}

/**
 * Reads the screen beneath a dialog's window, for the Smart Capture process. The constructor
 * throws when the screenshot call is unavailable; read never throws.
 */
internal class WindowBackdropCapture {
    private val call = WindowScreenshot()

    /**
     * The content of display inside the screen-space crop, beneath the window of this type, at a
     * sixth of the crop's size. Null when the call fails, a secured window is on screen, or the
     * window it stopped at is not expectedWindow, so the panel never samples itself or another
     * window.
     */
    fun read(display: Int, type: Int, expectedWindow: String, crop: Rect): Bitmap? = runCatching {
        val result = call.take(display, type, crop) ?: return null
        if (call.failedReason.invoke(result) as Int != 0 || !(call.secureName.invoke(result) as? String).isNullOrEmpty()) {
            return null
        }
        val target = call.targetName.invoke(result) as? String
        if (target == null || expectedWindow !in target) return null
        call.capturedBitmap.invoke(result) as? Bitmap
    }.getOrNull()
}
