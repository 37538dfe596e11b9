package net.renvezo.galaxyglass

import android.graphics.Path
import java.lang.reflect.InvocationTargetException
import net.renvezo.galaxyglass.compat.DexSymbols

/**
 * Reads the outline of a Compose Shape through reflection and turns it into plain geometry.
 * Only Rounded outlines are supported; anything else yields null.
 */
class GlassQuickOutline(private val loader: ClassLoader) {

    private val shape = resolve("androidx.compose.ui.graphics.Shape")
    private val direction = resolve("androidx.compose.ui.unit.LayoutDirection")
    private val density = resolve("androidx.compose.ui.unit.Density")

    // createOutline(Size, LayoutDirection, Density) -> Outline. Size is an inline class, so the
    // JVM name is mangled and the size is passed as a packed long.
    private val createOutline = shape.getMethod(
        "createOutline-Pq9zytI",
        Long::class.javaPrimitiveType,
        direction,
        density,
    )

    private val rounded = resolve("androidx.compose.ui.graphics.Outline\$Rounded")
    private val roundRect = rounded.getField("roundRect")
    /**
     * This corner order must stay top-left, top-right, bottom-right, bottom-left.
     * Path.addRoundRect reads the eight radii in that order, as x/y pairs.
     */
    private val radiusFields = listOf("topLeft", "topRight", "bottomRight", "bottomLeft")
        .map { roundRect.type.getField("${it}CornerRadius") }
    private val bounds = listOf("left", "top", "right", "bottom")
        .map { roundRect.type.getField(it) }

    private fun resolve(name: String): Class<*> =
        DexSymbols.findClass(name, false, loader)

    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    fun read(
        nativeShape: Any,
        size: Long,
        layoutDirection: Any,
        drawScope: Any,
    ): Geometry? {
        // The draw scope is passed in the Density slot, so it must implement Density. Any
        // exception thrown by createOutline arrives wrapped in InvocationTargetException.
        val outline = createOutline.invoke(nativeShape, size, layoutDirection, drawScope)
        // Rectangle and Generic outlines are not mapped and give null.
        if (!rounded.isInstance(outline)) return null
        val rect = roundRect.get(outline)
        // RoundRect parameters (each corner radius x/y are packed in a 64-bit value)
        val radii = FloatArray(8)
        for (i in radiusFields.indices) {
            val packed = radiusFields[i].getLong(rect)
            // The high 32 bits hold the x radius and the low 32 bits hold the y radius. A packed
            // value of 0x40800000_41000000 gives x = 4f and y = 8f.
            radii[i * 2] = Float.fromBits((packed ushr 32).toInt())
            radii[i * 2 + 1] = Float.fromBits(packed.toInt())
        }
        return Geometry(
            bounds[0].getFloat(rect),
            bounds[1].getFloat(rect),
            bounds[2].getFloat(rect),
            bounds[3].getFloat(rect),
            radii,
        )
    }

    /**
     * The geometry of a Rounded Outline, built lazily into a [Path]. The path is not part of
     * equals or hashCode.
     */
    data class Geometry(
        val left: Float,
        val top: Float,
        val right: Float,
        val bottom: Float,
        val radii: FloatArray,
    ) {
        /**
         * NONE means this is unsynchronized, so only one thread should read path. The same Path
         * instance is returned on every access.
         */
        val path: Path by lazy(LazyThreadSafetyMode.NONE) {
            Path().apply { addRoundRect(left, top, right, bottom, radii, Path.Direction.CW) }
        }
    }
}
