/*
 * Reaches a SemBlurInfo builder and View members through reflection, looking every class, method
 * and field up in the constructor, so creating an instance throws when any is missing. apply
 * builds blur info with a radius, a corner radius and a background colour, sets it on the view and
 * then checks the view's mBlurInfo field.
 */
package net.renvezo.galaxyglass

import android.view.View

// Uses Samsung's SemBlurInfo API through reflection
class SamsungViewBlur {
    private val info = Class.forName("android.view.SemBlurInfo")
    private val builder = Class.forName("android.view.SemBlurInfo\$Builder")
    private val constructor = builder.getConstructor(Int::class.javaPrimitiveType)
    private val setRadius = builder.getMethod("setRadius", Int::class.javaPrimitiveType)
    private val setCorners = builder.getMethod(
        "setBackgroundCornerRadius",
        Float::class.javaPrimitiveType,
    )
    private val setTint = builder.getMethod("setBackgroundColor", Int::class.javaPrimitiveType)
    private val build = builder.getMethod("build")
    private val apply = View::class.java.getMethod("semSetBlurInfo", info)
    private val store = View::class.java.getDeclaredField("mBlurInfo").apply { isAccessible = true }
    /**
     * Static field, so it is read with a null receiver.
     */
    private val mode = info.getField("BLUR_MODE_WINDOW").getInt(null)

    fun current(view: View): Any? = store.get(view)

    fun apply(view: View, radius: Int, corners: Float, tint: Int): Any? {
        val blur = constructor.newInstance(mode).let {
            setRadius.invoke(it, radius)
            setCorners.invoke(it, corners)
            setTint.invoke(it, tint)
            build.invoke(it)
        }
        apply.invoke(view, blur)
        // Returns the blur only if the view really took it
        return current(view).takeIf { it === blur }
    }

    fun clear(view: View) {
        // Passing null removes the view's blur.
        apply.invoke(view, null)
    }
}
