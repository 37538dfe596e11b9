package net.renvezo.galaxyglass

import android.graphics.Bitmap
import android.graphics.Rect

/**
 * Reads the screen beneath a dialog's window through the hidden window manager screenshot call,
 * which the privileged Smart Capture process may use. The constructor throws when that call is
 * unavailable; read never throws.
 */
internal class WindowBackdropCapture {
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
    private val failedReason = method.returnType.getMethod("getFailedReason")
    private val targetName = method.returnType.getMethod("getTargetWindowName")
    private val secureName = method.returnType.getMethod("getSecuredWindowName")
    private val capturedBitmap = method.returnType.getMethod("getCapturedBitmap")

    /**
     * The content of display inside the screen-space crop, beneath the window of this type, at a
     * sixth of the crop's size. Null when the call fails, a secured window is on screen, or the
     * window it stopped at is not expectedWindow, so the panel never samples itself or another
     * window.
     */
    fun read(display: Int, type: Int, expectedWindow: String, crop: Rect): Bitmap? = runCatching {
        val result = method.invoke(
            manager,
            display,
            type,
            false,
            crop,
            crop.width() / 6,
            crop.height() / 6,
            false,
            false,
        ) ?: return null
        if (failedReason.invoke(result) as Int != 0 || !(secureName.invoke(result) as? String).isNullOrEmpty()) {
            return null
        }
        val target = targetName.invoke(result) as? String
        if (target == null || expectedWindow !in target) return null
        capturedBitmap.invoke(result) as? Bitmap
    }.getOrNull()
}
