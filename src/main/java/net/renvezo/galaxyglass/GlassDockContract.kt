/*
 * Resolves four launcher methods through a given class loader for later reflective calls. Each
 * method is verified once at bind time, so a mismatched launcher build fails at once instead of on
 * first use. bind is the only way to construct the contract.
 */
package net.renvezo.galaxyglass

import android.graphics.Point
import android.view.View
import android.view.ViewGroup
import java.lang.reflect.Method
import java.lang.reflect.Modifier

internal class GlassDockContract private constructor(
    val setup: Method,
    val iconCenter: Method,
    val iconStyle: Method,
    val itemSize: Method,
) {
    companion object {
        private const val CONTAINER = "com.honeyspace.ui.honeypots.hotseat.presentation.HotseatContainer"
        private const val ICON = "com.honeyspace.ui.common.iconview.IconViewImpl"
        private const val MODEL = "com.honeyspace.ui.honeypots.hotseat.viewmodel.HotseatViewModel"
        private const val STYLE = "com.honeyspace.sdk.source.entity.ItemStyle"

        fun bind(loader: ClassLoader): GlassDockContract {
            // asSubclass throws ClassCastException when the loaded class is not a ViewGroup.
            val container =
                loader.loadClass(CONTAINER).asSubclass(ViewGroup::class.java)
            val icon =
                loader.loadClass(ICON).asSubclass(View::class.java)
            val model =
                loader.loadClass(MODEL)
            val style =
                loader.loadClass(STYLE)
            return GlassDockContract(
                container.requireMethod("setup", Void.TYPE, model),
                icon.requireMethod("getCenterPosition", Point::class.java),
                icon.requireMethod("getItemStyle", style),
                style.requireMethod("getItemSize", Integer.TYPE),
            )
        }

        /**
         * getDeclaredMethod searches only this class, not its supertypes, and throws
         * NoSuchMethodException when the method is absent. The check throws IllegalStateException
         * unless the return type matches exactly and the method is public and non-static, so
         * getItemSize must return primitive int, not Integer.
         */
        private fun Class<*>.requireMethod(
            name: String,
            returns: Class<*>,
            vararg params: Class<*>,
        ): Method =
            getDeclaredMethod(name, *params).also {
                check(
                    it.returnType == returns &&
                        Modifier.isPublic(it.modifiers) &&
                        !Modifier.isStatic(it.modifiers),
                )
            }
    }
}
