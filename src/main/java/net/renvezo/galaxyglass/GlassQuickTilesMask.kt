package net.renvezo.galaxyglass

import java.lang.reflect.Method

/**
 * Function reference to the mask builder of [GlassQuickTiles], passing the captured arguments
 * through together with the surface to mask.
 */
internal class GlassQuickTilesMask(
    private val masks: Map<GlassQuickTiles.Surface, Any>,
    private val tiles: GlassQuickTiles,
    private val function: Class<*>,
    private val drawContentMethod: Method,
    private val invokeMethod: Method,
    private val unit: Any,
    private val drawMethod: Method,
    private val emptyModifier: Any,
    private val drawingSurface: ThreadLocal<GlassQuickTiles.Surface>,
) : (GlassQuickTiles.Surface) -> Any {
    /**
     * These arguments must follow initMask's parameter order, with the surface last.
     */
    override fun invoke(p0: GlassQuickTiles.Surface): Any = GlassQuickTiles.initMask(
        masks, tiles, function, drawContentMethod, invokeMethod,
        unit, drawMethod, emptyModifier, drawingSurface, p0,
    )
}
