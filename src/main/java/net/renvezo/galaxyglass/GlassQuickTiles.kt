/*
 * Paints glass plates behind Compose-drawn quick-settings, editor and volume surfaces by hooking
 * into how the system UI builds and draws their modifiers. The constructor resolves Compose types
 * by reflection and builds two kinds of cached drawWithContent modifiers. An overlay draws the
 * glass fill, then the content, then the rim. A mask marks the current thread's surface so the
 * hooked BackgroundNode.draw fades that background's alpha. Per-composable render hooks put a
 * RenderPass in a thread-local, and the clip, background, box, AnimatedVisibility and fillMaxWidth
 * hooks read it to attach modifiers at most once per pass. A surface that throws is disabled for
 * the rest of the instance's life; refresh() and close() invalidate the draw nodes recorded while
 * drawing.
 */
package net.renvezo.galaxyglass

import android.content.res.Resources
import android.graphics.Canvas
import io.github.libxposed.api.XposedInterface
import java.lang.reflect.Field
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.WeakHashMap
import net.renvezo.galaxyglass.compat.DexSymbols

/**
 * The level suppliers are read on every draw and every faded background; values are used as
 * percentages (divided by 100), and 0 switches glass off. previousDraws is the array from an
 * earlier instance's stateForReload(), used to rebind its proxies.
 */
internal class GlassQuickTiles(
    loader: ClassLoader,
    resources: Resources,
    private val level: () -> Int,
    private val editLevel: () -> Int,
    private val volumeLevel: () -> Int,
    private val dark: () -> Boolean,
    private val unlocked: () -> Boolean,
    private val pointer: () -> GlassPointer?,
    private val material: GlassMaterial,
    private val density: Float,
    private val backdrop: () -> GlassPanelBackdrop?,
    private val onDrawn: () -> Unit,
    private val onEditorDrawn: () -> Unit,
    private val onVolumeDrawn: () -> Unit,
    private val onSurface: (String, GlassSurfaceStage) -> Unit,
    previousDraws: Any? = null
) {
    /**
     * Each surface selects the material profile passed to drawSurface; its lowercased name forms
     * log tags and report scopes.
     */
    enum class Surface(val profile: GlassMaterial.Profile) {
        CARD(GlassMaterial.Profile.QUICK_CONTROL),
        GRID(GlassMaterial.Profile.QUICK_GROUP), SLIDER(GlassMaterial.Profile.QUICK_SLIDER), SIM_BAR(GlassMaterial.Profile.QUICK_GROUP),
        SIM_POPUP(GlassMaterial.Profile.SYSTEM_SURFACE), HEADER_ACTION(GlassMaterial.Profile.QUICK_CONTROL), DETAIL_PANEL(GlassMaterial.Profile.SYSTEM_SURFACE),
        PRIVACY_PANEL(GlassMaterial.Profile.PRIVACY_PANEL),
        HEADER_TOOLTIP(GlassMaterial.Profile.SYSTEM_SURFACE), SECURITY_FOOTER(GlassMaterial.Profile.QUICK_CONTROL), MEDIA(GlassMaterial.Profile.QUICK_GROUP),
        EMPTY_MEDIA(GlassMaterial.Profile.QUICK_GROUP), CONTROL_BAR(GlassMaterial.Profile.QUICK_GROUP),
        PANEL_SETTINGS(GlassMaterial.Profile.SYSTEM_SURFACE), PANEL_SUBMENU(GlassMaterial.Profile.SYSTEM_SURFACE),
        BRIGHTNESS_ACTIONS(GlassMaterial.Profile.QUICK_CONTROL), SOUNDCRAFT_ACTIONS(GlassMaterial.Profile.QUICK_CONTROL),
        DND_ACTIONS(GlassMaterial.Profile.QUICK_CONTROL),
        VOLUME_OPTIONS(GlassMaterial.Profile.SYSTEM_SURFACE), VOLUME_POPUP(GlassMaterial.Profile.SYSTEM_SURFACE),
        EDITOR(GlassMaterial.Profile.SYSTEM_SURFACE)
    }
    /**
     * Once a surface is added here, strength() returns 0 for it and every draw path skips it;
     * nothing ever removes it.
     */
    private val failedSurfaces = mutableSetOf<Surface>()
    /**
     * drawnSurfaces and refractedSurfaces only gate one-time logging and reporting per surface.
     */
    private val drawnSurfaces = mutableSetOf<Surface>()
    private val refractedSurfaces = mutableSetOf<Surface>()
    /**
     * Weak keys let Compose draw nodes be collected while still letting refresh() invalidate the
     * ones that are alive; only the key set is used.
     */
    private val drawNodes = WeakHashMap<Any, Unit>()
    /**
     * Overlay modifiers keyed by Clip(surface, shape), so a surface and shape pair reuses one
     * modifier object across recompositions until close().
     */
    private val modifiers = ClipCache()
    /**
     * Builds the Function1 proxies from a descriptor array and handler, and can hand those proxies
     * over to a later instance.
     */
    private val callbacks = GlassComposeCallbacks()
    /**
     * Null when the draw scope has no drawNode field or the invalidation function is missing;
     * refresh() then does nothing and no nodes are recorded.
     */
    private val invalidateDraw: Method?

    init {
        fun type(name: String): Class<*> = DexSymbols.findClass(name, false, loader)

        // companion is Modifier.Companion, the empty chain every cached modifier starts from; then
        // joins two modifiers.
        val modifierClass = type("androidx.compose.ui.Modifier")
        val companion = modifierClass.getField("Companion").get(null)
        val then = modifierClass.getMethod("then", modifierClass)
        val function1 = type("kotlin.jvm.functions.Function1")
        // single() throws unless exactly one abstract one-argument method exists, which aborts the
        // constructor before any hook is installed.
        val invokeMethod = function1.methods.single {
            Modifier.isAbstract(it.modifiers) && it.parameterCount == 1
        }
        // Unit.INSTANCE is returned from every proxied invoke, as a Function1 to Unit must return
        // it.
        val unit = type("kotlin.Unit").getField("INSTANCE").get(null)
        val drawScopeClass = type("androidx.compose.ui.node.LayoutNodeDrawScope")
        val drawContent = drawScopeClass.getMethod("drawContent")
        // Returns the size packed in a Long, with the width float bits in the high 32 bits and the
        // height in the low 32 bits.
        val getSize = drawScopeClass.getMethod("getSize-NH-jbRc")
        val getLayoutDirection = drawScopeClass.getMethod("getLayoutDirection")
        val getDensity = drawScopeClass.getMethod("getDensity")
        val getDrawContext = drawScopeClass.getMethod("getDrawContext")
        val getCanvas = getDrawContext.returnType.getMethod("getCanvas")
        // The draw path reads the platform Canvas out of this field to test hardware acceleration
        // and to draw on it directly.
        val internalCanvas = type("androidx.compose.ui.graphics.AndroidCanvas")
            .getField("internalCanvas")
        // Checks the two layout assumptions the handler relies on; a mismatch throws
        // IllegalArgumentException and the instance is never built.
        require(internalCanvas.type == Canvas::class.java
            && getSize.returnType == Long::class.javaPrimitiveType)
        // Converts a Compose shape at a given size, direction and scope into the Geometry (bounds,
        // radii, path) used by drawFrame.
        val outline = GlassQuickOutline(loader)
        // Optional: without this field there is no draw invalidation and no screen position, so
        // neither pointer light nor backdrop refraction can run.
        val drawNode = runCatching {
            drawScopeClass.getField("drawNode")
        }.getOrNull()
        invalidateDraw = drawNode?.let {
            runCatching {
                type("androidx.compose.ui.node.DrawModifierNodeKt")
                    .getMethod("invalidateDraw", it.type)
            }.getOrNull()
        }
        // Maps a draw node to its screen position as a packed offset (x in the high bits, y in the
        // low bits); null when any of the coordinator methods is missing.
        val screenLocation = drawNode?.let {
            runCatching {
                val node = type("androidx.compose.ui.node.DelegatableNode")
                val nodeKt = type("androidx.compose.ui.node.DelegatableNodeKt")
                val requireCoordinator = nodeKt.getMethod(
                    "requireCoordinator-64DMado",
                    node,
                    Int::class.javaPrimitiveType
                )
                val localToScreen = requireCoordinator.returnType.getMethod(
                    "localToScreen-MK-Hz9U",
                    Long::class.javaPrimitiveType
                )
                // 0L is the packed offset (0f, 0f), so the result is the screen position of the
                // node's local origin.
                val locate: (Any) -> Long = { sourceNode: Any ->
                    localToScreen.invoke(requireCoordinator.invoke(null, sourceNode, 4), 0L) as Long
                }
                locate
            }.getOrNull()
        }
        // drawWithContent(Modifier, Function1) wraps a proxy so that the handler's invoke runs in
        // place of the node's normal draw.
        val drawWithContent = type("androidx.compose.ui.draw.DrawModifierKt")
            .getMethod("drawWithContent", modifierClass, function1)
        // Set by a mask modifier while its content draws and read by strengthHook to decide which
        // fill factor and level to use for the BackgroundNode drawn inside.
        val drawingSurface = ThreadLocal<Surface>()
        // Mask modifiers, one per surface, kept for the instance's life.
        val maskModifiers = mutableMapOf<Surface, Any>()

        // Builds the draw logic for one surface and shape pair; each handler keeps its own size
        // and geometry cache, so overlays never share measured outlines.
        fun overlayDrawHandler(surface: Surface, shape: Any): InvocationHandler {
            // Outline geometry is cached per size, layout direction and density.
            var size: Size? = null
            // Null when outline.read returned null for the cached size; that surface then draws no
            // glass until its size, direction or density changes.
            var geometry: GlassQuickOutline.Geometry? = null
            return InvocationHandler { proxy, method, values ->
                when (method.name) {
                    invokeMethod.name -> {
                        // The single argument of invoke is the LayoutNodeDrawScope.
                        val scope = values?.firstOrNull() ?: error("Required value was null.")
                        // Nodes are recorded only when they can later be invalidated by refresh().
                        if (invalidateDraw != null) drawNode!!.get(scope)?.let { drawNodes[it] = Unit }
                        // A strength of 0 (locked, failed or level 0) gives no frame, but
                        // drawContent below still runs, so the content stays visible unglazed.
                        val strength = strength(surface)
                        // Read once so the fill and rim passes of one draw agree on dark mode.
                        val renderDark = dark()
                        val frame = if (strength > 0) {
                            try {
                                run {
                                    // Example: a 300 by 120 size packs as 0x4396000042F00000; the
                                    // high half decodes to 300f and the low half to 120f.
                                    val packed = getSize.invoke(scope) as Long
                                    val width = Float.fromBits((packed ushr 32).toInt())
                                    val height = Float.fromBits(packed.toInt())
                                    // Rejects non-finite sizes (the unspecified size decodes to
                                    // NaN) and anything under 14 dp on either side; at density
                                    // 2.75 the minimum is 38.5 px.
                                    if (!width.isFinite() || !height.isFinite()
                                        || width < 14f * density || height < 14f * density
                                    ) {
                                        null
                                    } else {
                                        val direction = getLayoutDirection.invoke(scope)
                                            ?: error("Required value was null.")
                                        val scopeDensity = getDensity.invoke(scope) as Float
                                        // Geometry is recomputed only when the packed size, the
                                        // layout direction (compared by identity) or the scope
                                        // density changes.
                                        val cached = size
                                        if (cached == null
                                            || cached.packed != packed
                                            || cached.layoutDirection !== direction
                                            || cached.density != scopeDensity
                                        ) {
                                            val measured = Size(packed, direction, scopeDensity)
                                            geometry = outline.read(
                                                shape,
                                                measured.packed,
                                                measured.layoutDirection,
                                                scope
                                            )
                                            // size is stored only after read returns, so a read
                                            // that throws leaves the old cache key in place.
                                            size = measured
                                        }
                                        val currentGeometry = geometry ?: return@run null
                                        val drawContext = getDrawContext.invoke(scope)
                                        val canvas = internalCanvas.get(getCanvas.invoke(drawContext))
                                            as Canvas
                                        // Software canvases get no glass; the content is drawn
                                        // unchanged.
                                        if (!canvas.isHardwareAccelerated) return@run null
                                        // The privacy panel never gets a light or a screen
                                        // position, so drawFrame skips the backdrop and uses the
                                        // material alone.
                                        if (surface == Surface.PRIVACY_PANEL) {
                                            Frame(
                                                canvas,
                                                currentGeometry,
                                                null,
                                                Float.NaN,
                                                Float.NaN
                                            )
                                        } else {
                                            val livePointer = pointer()
                                            // With no pointer and no ready backdrop, the screen
                                            // lookup would serve nothing, so position stays NaN.
                                            if (livePointer == null && backdrop()?.isDrawReady() != true) {
                                                Frame(
                                                    canvas,
                                                    currentGeometry,
                                                    null,
                                                    Float.NaN,
                                                    Float.NaN
                                                )
                                            } else {
                                                // Any failure of the screen lookup is swallowed into
                                                // NaN rather than disabling the surface.
                                                val node = drawNode?.get(scope)
                                                val screenRoot = node?.let {
                                                    runCatching { screenLocation?.invoke(it) }.getOrNull()
                                                }
                                                val screenX = screenRoot
                                                    ?.let { Float.fromBits((it ushr 32).toInt()) }
                                                    ?: Float.NaN
                                                val screenY = screenRoot
                                                    ?.let { Float.fromBits(it.toInt()) }
                                                    ?: Float.NaN
                                                // The glint needs both a finite position and a live
                                                // pointer; the backdrop can still refract with a
                                                // finite position and no pointer.
                                                val light = if (
                                                    screenX.isFinite()
                                                    && screenY.isFinite()
                                                    && livePointer != null
                                                ) {
                                                    livePointer.onSurface(
                                                        screenX,
                                                        screenY,
                                                        width,
                                                        height,
                                                        density
                                                    )
                                                } else null
                                                Frame(canvas, currentGeometry, light, screenX, screenY)
                                            }
                                        }
                                    }
                                }
                            } catch (error: Exception) {
                                disable(surface, error)
                                null
                            }
                        } else null
                        // Order matters: the fill goes under the content and the rim goes over it,
                        // so drawContent must run between the two passes.
                        if (frame != null) {
                            drawFrame(frame, strength, renderDark, surface, rim = false)
                        }
                        drawContent.invoke(scope)
                        // drawFrame may have disabled the surface during the fill pass; the rim,
                        // the report and the callbacks are then skipped.
                        if (frame != null && surface !in failedSurfaces) {
                            drawFrame(frame, strength, renderDark, surface, rim = true)
                            // add() is true only the first time, so the DRAWN log and report
                            // happen once per surface per instance.
                            if (surface !in failedSurfaces && drawnSurfaces.add(surface)) {
                                HookEntry.log(
                                    "GLASS_QUICK_SURFACE ${surface.name.lowercase()}"
                                )
                                report(surface, GlassSurfaceStage.DRAWN)
                            }
                            // Callback routing follows the same grouping as strength(): editor,
                            // settings and submenu go one way, the two volume surfaces another,
                            // and the rest to onDrawn.
                            if (surface !in failedSurfaces) when (surface) {
                                Surface.EDITOR, Surface.PANEL_SETTINGS,
                                Surface.PANEL_SUBMENU -> onEditorDrawn()
                                Surface.VOLUME_OPTIONS, Surface.VOLUME_POPUP -> onVolumeDrawn()
                                else -> onDrawn()
                            }
                        }
                        unit
                    }
                    "equals" -> proxy === values?.firstOrNull()
                    "hashCode" -> System.identityHashCode(proxy)
                    "toString" -> "One UI glass ${surface.name.lowercase()} background"
                    else -> null
                }
            }
        }

        // Returns the cached modifier for this pair, or builds and caches one; the descriptor
        // lists kind, surface name and shape so reconnect can rebuild the handler.
        fun overlayModifier(surface: Surface, shape: Any): Any {
            val key = Clip(surface, shape)
            modifiers[key]?.let { return it }
            return (drawWithContent.invoke(
                null,
                companion,
                callbacks.create(
                    arrayOf("overlay", surface.name, shape),
                    function1,
                    drawContent,
                    invokeMethod,
                    unit,
                    overlayDrawHandler(surface, shape)
                )
            ) ?: error("Required value was null."))
                .also { modifiers[key] = it }
        }
        // Draws nothing itself; it marks the surface for the nested BackgroundNode.draw and
        // restores the previous value afterwards so nested masks unwind correctly.
        fun maskDrawHandler(surface: Surface): InvocationHandler {
            return InvocationHandler { proxy, method, values ->
                when (method.name) {
                    invokeMethod.name -> {
                        val scope = values?.firstOrNull() ?: error("Required value was null.")
                        val previous = drawingSurface.get()
                        // The surface is set only while glass is active, so locked or failed
                        // surfaces keep their background untouched.
                        if (strength(surface) > 0) drawingSurface.set(surface)
                        try {
                            drawContent.invoke(scope)
                        } finally {
                            if (previous == null) drawingSurface.remove() else drawingSurface.set(previous)
                        }
                        unit
                    }

                    "equals" -> proxy === values?.firstOrNull()
                    "hashCode" -> System.identityHashCode(proxy)
                    "toString" -> "One UI glass background tint ${surface.name.lowercase()}"
                    else -> null
                }
            }
        }

        // Like overlayModifier but keyed by surface only, with the descriptor ("mask", name).
        fun maskModifier(surface: Surface): Any {
            maskModifiers[surface]?.let { return it }
            return (drawWithContent.invoke(
                null,
                companion,
                callbacks.create(
                    arrayOf("mask", surface.name),
                    function1,
                    drawContent,
                    invokeMethod,
                    unit,
                    maskDrawHandler(surface)
                )
            ) ?: error("Required value was null."))
                .also { maskModifiers[surface] = it }
        }
        // Rebinds proxies left by a previous instance: descriptor[0] picks the kind, descriptor[1]
        // the surface by name, and descriptor[2] the stored shape for overlays. An unknown name or
        // kind yields null.
        callbacks.reconnect(previousDraws, drawContent, unit) { descriptor ->
            val storedSurface = Surface.entries
                .find { it.name == descriptor.getOrNull(1) }
                ?: return@reconnect null
            when (descriptor.firstOrNull()) {
                "mask" -> maskDrawHandler(storedSurface)
                "overlay" -> descriptor.getOrNull(2)?.let {
                    overlayDrawHandler(storedSurface, it)
                }
                else -> null
            }
        }

        // Not wrapped: a failure here propagates and the constructor throws, while the two
        // installers below only log.
        installNativePlates(
            loader,
            modifierClass,
            then,
            drawingSurface,
            ::maskModifier,
            ::overlayModifier
        )
        runCatching {
            installHeaderActions(loader, resources, modifierClass, then, ::overlayModifier)
        }.onFailure {
            HookEntry.log("GLASS_QUICK_HEADER_ACTIONS_UNAVAILABLE ${it.javaClass.simpleName}")
        }
        runCatching {
            installEditorButtons(loader, resources, modifierClass, then, ::overlayModifier)
        }.onFailure {
            HookEntry.log("GLASS_QUICK_EDITOR_BUTTONS_UNAVAILABLE ${it.javaClass.simpleName}")
        }
    }

    /**
     * Equality includes the native shape's own equals, so equal shapes share one cached overlay.
     */
    internal data class Clip(val surface: Surface, val nativeShape: Any)
    /**
     * Everything one draw needs for both passes; NaN screen coordinates mean the position is
     * unknown.
     */
    private data class Frame(
        val canvas: Canvas,
        val outline: GlassQuickOutline.Geometry,
        val light: GlassGlint?,
        val screenX: Float,
        val screenY: Float
    )
    /**
     * Cache key for outline geometry; layoutDirection is compared by identity in the handler.
     */
    private data class Size(val packed: Long, val layoutDirection: Any, val density: Float)

    /**
     * Example: when unlocked and not failed, VOLUME_POPUP uses volumeLevel(), PANEL_SUBMENU uses
     * editLevel(), and CARD uses level(); when locked, every surface gets 0.
     */
    private fun strength(surface: Surface): Int {
        if (!unlocked() || surface in failedSurfaces) return 0
        return when (surface) {
            Surface.EDITOR, Surface.PANEL_SETTINGS, Surface.PANEL_SUBMENU -> editLevel()
            Surface.VOLUME_OPTIONS, Surface.VOLUME_POPUP -> volumeLevel()
            else -> level()
        }
    }

    /**
     * Logging happens only on the first failure of a surface, because add() returns false
     * afterwards.
     */
    private fun disable(surface: Surface, error: Exception) {
        if (failedSurfaces.add(surface)) HookEntry.log(
            "GLASS_QUICK_DRAW_UNAVAILABLE ${surface.name.lowercase()} ${error.javaClass.simpleName}"
        )
    }

    /**
     * Around BackgroundNode.draw: when a mask marked this thread, the node's colour field is faded
     * just for this draw. The thread-local is cleared during proceed so backgrounds nested inside
     * are not faded again, and both the colour and the mark are restored in finally.
     */
    private fun strengthHook(
        drawingSurface: ThreadLocal<Surface>,
        colorField: Field,
        chain: XposedInterface.Chain
    ): Any? {
        val surface = drawingSurface.get() ?: return chain.proceed()
        val node = chain.thisObject
        val color = colorField.getLong(node)
        val strength = strength(surface)
        drawingSurface.remove()
        try {
            // Only colours with zero low 32 bits are handled; in Compose's packing these hold
            // 8-bit ARGB in the high word, with alpha in the top byte.
            if (strength > 0 && (color and 0xffff_ffffL) == 0L) {
                // Larger factors fade more; the editor and settings groups keep more of their fill
                // than cards and bars, and the privacy panel keeps the most.
                val fillFactor = when (surface) {
                    Surface.EDITOR, Surface.PANEL_SETTINGS -> 0.45f
                    Surface.PANEL_SUBMENU -> 0.45f
                    Surface.CARD, Surface.SIM_BAR, Surface.EMPTY_MEDIA, Surface.CONTROL_BAR -> 0.70f
                    Surface.PRIVACY_PANEL -> 0.24f
                    else -> 0.55f
                }
                // Only the alpha byte of the packed colour is scaled down.
                val alpha = color ushr 56
                // Example: alpha 255, CARD factor 0.70, strength 100 gives 255 × 0.30 = 76.5,
                // truncated to 76; strength 50 gives 255 × 0.65 = 165.75, truncated to 165.
                val adjusted = (alpha * (1f - fillFactor * strength / 100f)).toLong()
                colorField.setLong(node, (adjusted shl 56) or (color and 0x00ff_ffff_ffff_ffff))
            }
            return chain.proceed()
        } finally {
            // Restoring in finally keeps the node's own colour intact even if the draw throws.
            colorField.setLong(node, color)
            drawingSurface.set(surface)
        }
    }

    /**
     * CLIP appends glass after the first rounded clip. FILL glazes the first rounded background.
     * CLIPPED_FILL and SUBMENU remember the last rounded clip for later use. BOX uses the outline
     * box's corner shape. ROW glazes a chosen fillMaxWidth call with a fixed shape.
     */
    private enum class PlateMode { CLIP, FILL, CLIPPED_FILL, BOX, ROW, SUBMENU }
    /**
     * Per-call state for one hooked composable; once bound is true, every helper hook passes
     * through, so a pass gets at most one overlay.
     */
    private class RenderPass(val renderer: Renderer, val surface: Surface) {
        var clip: Any? = null
        var shape: Any? = null
        var cornerShape: Any? = null
        var rows = 0
        var bound = false
    }
    /**
     * parameters == null accepts any parameter count; row is the 1-based fillMaxWidth call that
     * ROW mode glazes.
     */
    private data class Renderer(
        val surface: Surface,
        val owner: String,
        val method: String,
        val mode: PlateMode,
        val parameters: Int? = null,
        val row: Int = 1
    )
    /**
     * Around clip(modifier, shape); shapeClass here is RoundedCornerShape, so rectangle clips are
     * ignored. In CLIPPED_FILL and SUBMENU each later rounded clip overwrites the remembered one
     * until the pass binds.
     */
    private fun shapeBindHook(
        renderPass: ThreadLocal<RenderPass>,
        shapeClass: Class<*>,
        then: Method,
        clip: (Surface, Any) -> Any?,
        chain: XposedInterface.Chain
    ): Any? {
        val result = chain.proceed()
        val pass = renderPass.get()
            ?: return result
        val shape = chain.args[1]
        if (pass.bound || !shapeClass.isInstance(shape)) return result
        when (pass.renderer.mode) {
            PlateMode.CLIP -> {
                pass.bound = true
                // The overlay goes after the clip in the chain, so the glass is drawn inside the
                // clipped area.
                return then.invoke(result, clip(pass.surface, shape ?: error("Required value was null.")))
            }
            PlateMode.CLIPPED_FILL, PlateMode.SUBMENU -> {
                pass.clip = result
                pass.shape = shape
            }
            else -> {}
        }
        return result
    }

    /**
     * Around BoxWithOutline: argument 5 is the corner shape (the parameter checked when the method
     * was found), exposed only while the box runs and cleared afterwards so later backgrounds
     * cannot use it.
     */
    private fun boxShapeHook(
        renderPass: ThreadLocal<RenderPass>,
        chain: XposedInterface.Chain
    ): Any? {
        val pass = renderPass.get() ?: return chain.proceed()
        if (pass.bound || pass.renderer.mode != PlateMode.BOX) return chain.proceed()
        pass.cornerShape = chain.args[5]
        try {
            return chain.proceed()
        } finally {
            pass.cornerShape = null
        }
    }

    /**
     * Around background(modifier, color, shape). Backgrounds with non-ARGB packing or alpha under
     * 6 are left alone, so transparent fills never bind a pass.
     */
    private fun shapeOverrideHook(
        renderPass: ThreadLocal<RenderPass>,
        rectangleShape: Any?,
        then: Method,
        maskShape: (Surface) -> Any?,
        shapeClass: Class<*>,
        clip: (Surface, Any) -> Any?,
        chain: XposedInterface.Chain
    ): Any? {
        val pass = renderPass.get() ?: return chain.proceed()
        if (pass.bound) return chain.proceed()
        val shape = chain.args[2]
        val color = chain.args[1] as Long
        if ((color and 0xffff_ffffL) != 0L || color ushr 56 < 6L) return chain.proceed()
        // SUBMENU does not set bound here, so every rectangle background in the pass is masked
        // until submenuHook binds.
        if (pass.renderer.mode == PlateMode.SUBMENU
            && pass.shape != null && shape === rectangleShape
        ) {
            // The submenu overlay is attached by the visibility hook; only the tint is masked here.
            val arguments = chain.args.toTypedArray()
            arguments[0] = then.invoke(arguments[0], maskShape(pass.surface))
            return chain.proceed(arguments)
        }
        // CLIPPED_FILL needs a rectangle background applied directly onto the remembered clipped
        // modifier, and it uses the clip's shape. BOX accepts a rectangle or the box's own shape.
        // FILL takes a rounded background's own shape.
        val replacement = when (pass.renderer.mode) {
            PlateMode.CLIPPED_FILL -> pass.shape.takeIf {
                it != null && shape === rectangleShape && chain.args[0] === pass.clip
            }
            PlateMode.BOX -> pass.cornerShape.takeIf {
                it != null && (it === shape || shape === rectangleShape)
            }
            PlateMode.FILL -> shape.takeIf { shapeClass.isInstance(it) }
            else -> null
        } ?: return chain.proceed()
        pass.bound = true
        val arguments = chain.args.toTypedArray()
        // The mask goes before the background, so the background draws inside the mask and is
        // faded; the overlay goes after it, so the glass lies over that faded fill and under the
        // later content.
        arguments[0] = then.invoke(arguments[0], maskShape(pass.surface))
        val result = chain.proceed(arguments)
        return then.invoke(result, clip(pass.surface, replacement))
    }

    /**
     * Around AnimatedVisibility in SUBMENU passes; it needs a rounded clip already recorded
     * earlier in the same pass, otherwise it passes through.
     */
    private fun submenuHook(
        renderPass: ThreadLocal<RenderPass>,
        then: Method,
        clip: (Surface, Any) -> Any?,
        chain: XposedInterface.Chain
    ): Any? {
        val pass = renderPass.get() ?: return chain.proceed()
        val shape = pass.shape ?: return chain.proceed()
        if (pass.renderer.mode != PlateMode.SUBMENU || pass.bound) return chain.proceed()
        pass.bound = true
        val arguments = chain.args.toTypedArray()
        // Argument 1 is the modifier checked when the method was found; the overlay uses the
        // remembered clip shape.
        arguments[1] = then.invoke(arguments[1], clip(pass.surface, shape))
        // Arguments 7 and 8 are cast to Int and have bits cleared before proceeding; a different
        // argument type throws here, inside the composable call.
        val flags = arguments[7] as Int
        arguments[7] = flags and 0x70.inv()
        val mode = arguments[8] as Int
        arguments[8] = mode and 2.inv()
        return chain.proceed(arguments)
    }

    /**
     * Around fillMaxWidth: counts calls only while unbound, so the glass goes on exactly the
     * row-th one.
     */
    private fun rowHook(
        renderPass: ThreadLocal<RenderPass>,
        then: Method,
        clip: (Surface, Any) -> Any?,
        cornerShape: Any,
        chain: XposedInterface.Chain
    ): Any? {
        val result = chain.proceed()
        val pass = renderPass.get()
        if (pass?.renderer?.mode != PlateMode.ROW || pass.bound) return result
        pass.rows++
        if (pass.rows != pass.renderer.row) return result
        pass.bound = true
        return then.invoke(result, clip(pass.surface, cornerShape))
    }

    /**
     * Builds a test on the composable's third argument: its public tile field, then the tile's
     * String spec. If any piece is missing, it logs and returns null, and the detail panel is
     * hooked without the privacy switch.
     */
    private fun privacyPanelMatcher(method: Method): ((Any?) -> Boolean)? = runCatching {
        val tileField = method.parameterTypes[2].getField("tile")
        val specField = tileField.type.getField("spec")
        check(specField.type == String::class.java)
        val matcher: (Any?) -> Boolean = { value: Any? ->
            try {
                val tile = value?.let { tileField.get(it) }
                // A reflective failure on one value counts as a non-match rather than breaking the
                // draw.
                tile != null && specField.get(tile) == "ScreenPrivacy"
            } catch (_: ReflectiveOperationException) {
                false
            }
        }
        matcher
    }.onFailure {
        HookEntry.log("GLASS_QUICK_PRIVACY_PANEL_UNAVAILABLE ${it.javaClass.simpleName}")
    }.getOrNull()

    /**
     * Installs the shared helper hooks and then one render hook per Renderer. Lookups before the
     * try throw with nothing installed. A shared hook that fails unhooks everything installed so
     * far in reverse order. A renderer that fails is only logged, because runCatching stops its
     * error from reaching the outer catch.
     */
    private fun installNativePlates(
        loader: ClassLoader,
        modifierClass: Class<*>,
        then: Method,
        drawingSurface: ThreadLocal<Surface>,
        maskShape: (Surface) -> Any?,
        clipShape: (Surface, Any) -> Any?
    ) {
        fun type(name: String): Class<*> = DexSymbols.findClass(name, false, loader)

        val shapeClass = type("androidx.compose.ui.graphics.Shape")
        val cornerShapeClass = type("androidx.compose.foundation.shape.RoundedCornerShape")
        // The fixed rounded shape with corner size 18 used by ROW mode.
        val cornerShape = type("androidx.compose.foundation.shape.RoundedCornerShapeKt")
            .getDeclaredMethod("RoundedCornerShape-0680j_4", Float::class.javaPrimitiveType)
            .invoke(null, 18f) ?: error("Required value was null.")
        val rectangleShape = type("androidx.compose.ui.graphics.RectangleShapeKt")
            .getField("RectangleShape").get(null)
        val clip = type("androidx.compose.ui.draw.ClipKt")
            .getMethod("clip", modifierClass, shapeClass)
        val background = type("androidx.compose.foundation.BackgroundKt")
            .getDeclaredMethod(
                "background-bw27NRU",
                modifierClass, Long::class.javaPrimitiveType, shapeClass
            )
        val fillWidth = type("androidx.compose.foundation.layout.SizeKt")
            .getDeclaredMethod(
                "fillMaxWidth\$default",
                modifierClass, Float::class.javaPrimitiveType,
                Int::class.javaPrimitiveType, Any::class.java
            )
        // single() fails unless exactly one overload has 10 parameters with a Modifier first and a
        // RoundedCornerShape at index 5.
        val box = type(
            "com.android.systemui.samsung.quicksetting.ui.common.uielement.BoxWithOutlineKt"
        ).declaredMethods.single {
            it.name == "BoxWithOutline-8QY48No"
                && it.parameterCount == 10
                && it.parameterTypes[0] == modifierClass
                && it.parameterTypes[5] == cornerShapeClass
        }
        val visibility = type("androidx.compose.animation.AnimatedVisibilityKt")
            .declaredMethods.single {
                it.name == "AnimatedVisibility"
                    && it.parameterCount == 9
                    && it.parameterTypes[0] == Boolean::class.javaPrimitiveType
                    && it.parameterTypes[1] == modifierClass
            }
        val backgroundNode = type("androidx.compose.foundation.BackgroundNode")
        val backgroundDraw = backgroundNode.getDeclaredMethod(
            "draw",
            type("androidx.compose.ui.node.LayoutNodeDrawScope")
        )
        val color = backgroundNode.getField("color")
        // Shared by all helper hooks; only the render hooks below set it.
        val renderPasses = ThreadLocal<RenderPass>()
        val installed = mutableListOf<ModernHook.Handle>()
        try {
            installed += ModernHook.aroundMethod(backgroundDraw) { chain ->
                strengthHook(drawingSurface, color, chain)
            }
            installed += ModernHook.aroundMethod(clip) { chain ->
                shapeBindHook(renderPasses, cornerShapeClass, then, clipShape, chain)
            }
            installed += ModernHook.aroundMethod(box) { chain ->
                boxShapeHook(renderPasses, chain)
            }
            ModernHook.deoptimize(box)
            installed += ModernHook.aroundMethod(background) { chain ->
                shapeOverrideHook(
                    renderPasses, rectangleShape, then, maskShape,
                    cornerShapeClass, clipShape, chain
                )
            }
            installed += ModernHook.aroundMethod(visibility) { chain ->
                submenuHook(renderPasses, then, clipShape, chain)
            }
            installed += ModernHook.aroundMethod(fillWidth) { chain ->
                rowHook(renderPasses, then, clipShape, cornerShape, chain)
            }

            val tiles = "com.android.systemui.samsung.quicksetting.ui.tiles."
            val media = "com.android.systemui.samsung.quicksetting.ui.media.components."
            val panel = "com.android.systemui.samsung.quicksetting.ui.panel."
            val settings = "com.android.systemui.samsung.quicksetting.ui.settings."
            val details = "com.android.systemui.samsung.quicksetting.ui.details."
            // A surface may appear more than once (MEDIA, PANEL_SETTINGS), so several composables
            // share one surface's level, caches and failure state.
            val renderers = listOf(
                Renderer(
                    Surface.CARD,
                    "${tiles}IconTextTileBackgroundKt",
                    "IconTextTileBackground", PlateMode.BOX, 4
                ),
                Renderer(
                    Surface.GRID,
                    "${tiles}QuickTileBoxKt", "QuickTileBox", PlateMode.CLIP, 5
                ),
                Renderer(
                    Surface.SLIDER,
                    "${tiles}IconProgressBarWithTileKt",
                    "IconProgressBarWithTile-S4AO9yg", PlateMode.CLIP
                ),
                Renderer(
                    Surface.SIM_BAR,
                    "${tiles}MultiSIMPreferredBarKt\$\$ExternalSyntheticLambda5",
                    "invoke", PlateMode.BOX, 3
                ),
                Renderer(
                    Surface.SIM_POPUP,
                    "base.packages.SystemUI.samsung.compose_qs.src.${tiles}MultiSIMPreferredPopupKt",
                    "MultiSIMPreferredPopup", PlateMode.CLIPPED_FILL
                ),
                Renderer(
                    Surface.DETAIL_PANEL,
                    "${details}PopupDetailSceneKt", "DetailBG-J5j9r9c", PlateMode.FILL
                ),
                Renderer(
                    Surface.HEADER_TOOLTIP,
                    "${panel}SecQuickSettingHeaderKt\$\$ExternalSyntheticLambda5",
                    "invoke", PlateMode.FILL, 3
                ),
                Renderer(
                    Surface.SECURITY_FOOTER,
                    "com.android.systemui.samsung.quicksetting.ui.banner.SecurityFooterKt\$\$ExternalSyntheticLambda0",
                    "invoke", PlateMode.ROW, 3
                ),
                Renderer(
                    Surface.MEDIA,
                    "${media}OneUI90MediaPlayerPageKt",
                    "OneUI90MediaPlayerPage-77lviBw", PlateMode.CLIPPED_FILL
                ),
                Renderer(
                    Surface.MEDIA,
                    "${media}MediaPlayerPageKt",
                    "MediaPlayerPage-iL6HX2k", PlateMode.CLIPPED_FILL
                ),
                Renderer(
                    Surface.EMPTY_MEDIA,
                    "${tiles}OneUI90EmptyMediaPlayerKt\$\$ExternalSyntheticLambda2",
                    "invoke", PlateMode.BOX, 3
                ),
                Renderer(
                    Surface.CONTROL_BAR,
                    "${tiles}QuickControlBarKt\$\$ExternalSyntheticLambda3",
                    "invoke", PlateMode.BOX, 3
                ),
                Renderer(
                    Surface.PANEL_SETTINGS,
                    "${settings}PanelSettingGroupKt",
                    "PanelSettingGroup", PlateMode.CLIPPED_FILL
                ),
                Renderer(
                    Surface.PANEL_SETTINGS,
                    "${settings}PanelSettingViewTypeSelectorKt",
                    "PanelSettingViewTypeSelector", PlateMode.CLIPPED_FILL
                ),
                Renderer(
                    Surface.PANEL_SUBMENU,
                    "${settings}SubMenuContainerKt",
                    "SubMenuContainer", PlateMode.SUBMENU
                ),
                Renderer(
                    Surface.BRIGHTNESS_ACTIONS,
                    "${details}SecBrightnessDetailSceneKt",
                    "BrightBarDetailCommandButtons", PlateMode.ROW
                ),
                Renderer(
                    Surface.SOUNDCRAFT_ACTIONS,
                    "${details}soundcraft.SoundCraftMainKt",
                    "DetailCommandButtons", PlateMode.ROW, null, 2
                ),
                Renderer(
                    Surface.DND_ACTIONS,
                    "${details}DndDetailPageKt\$\$ExternalSyntheticLambda4",
                    "invoke", PlateMode.ROW, 3
                ),
                Renderer(
                    Surface.EDITOR,
                    "${panel}ContextMenuKt", "ContextMenu-", PlateMode.FILL, 9
                ),
                Renderer(
                    Surface.VOLUME_OPTIONS,
                    "com.android.systemui.volume.panel.component.selector.ui.composable.VolumePanelRadioButtonsKt",
                    "VolumePanelRadioButtonBar-cjTkxnM", PlateMode.FILL
                ),
                Renderer(
                    Surface.VOLUME_POPUP,
                    "com.android.systemui.volume.panel.component.popup.ui.composable.VolumePanelPopup",
                    "PopupComposable", PlateMode.ROW, 4, 2
                )
            )
            for (renderer in renderers) {
                runCatching {
                    // The tooltip renderer also needs two Material3 surface methods found; if
                    // either is missing, only this renderer is skipped.
                    if (renderer.surface == Surface.HEADER_TOOLTIP) {
                        val surfaceMethod = type("androidx.compose.material3.SurfaceKt")
                            .declaredMethods.single {
                                it.name == "surface-XO-JAsU"
                            }
                        ModernHook.deoptimize(surfaceMethod)
                        ModernHook.deoptimize(
                            type("androidx.compose.material3.SurfaceKt\$\$ExternalSyntheticLambda0")
                                .getDeclaredMethod(
                                    "invoke", Any::class.java, Any::class.java
                                )
                        )
                    }
                    // A method name ending in '-' matches any mangled variant of it.
                    val method = type(renderer.owner).declaredMethods.single {
                        (it.name == renderer.method
                            || renderer.method.endsWith("-")
                            && it.name.startsWith(renderer.method))
                            && (renderer.parameters == null
                            || it.parameterCount == renderer.parameters)
                    }
                    // Only the detail panel can switch per call to PRIVACY_PANEL.
                    val privacyPanel = if (renderer.surface == Surface.DETAIL_PANEL) {
                        privacyPanelMatcher(method)
                    } else null
                    ModernHook.deoptimize(method)
                    // The previous pass is saved and restored so nested hooked composables each
                    // see their own pass and the outer one resumes intact.
                    installed += ModernHook.aroundMethod(method) { chain ->
                        val previous = renderPasses.get()
                        // Example: a detail panel whose tile spec is "ScreenPrivacy" runs as
                        // PRIVACY_PANEL, with its own profile and a 0.24 fill factor.
                        val surface = if (privacyPanel != null
                            && privacyPanel(chain.args.getOrNull(2))
                        ) Surface.PRIVACY_PANEL else renderer.surface
                        renderPasses.set(RenderPass(renderer, surface))
                        try {
                            chain.proceed()
                        } finally {
                            if (previous == null) renderPasses.remove() else renderPasses.set(previous)
                        }
                    }
                    // FOUND is reported per hooked method, so a surface with two renderers may
                    // report it twice.
                    report(renderer.surface, GlassSurfaceStage.FOUND)
                    if (privacyPanel != null) {
                        report(Surface.PRIVACY_PANEL, GlassSurfaceStage.FOUND)
                    }
                    HookEntry.log(
                        "GLASS_QUICK_PLATE_READY ${renderer.surface.name.lowercase()} ${method.name}"
                    )
                }.onFailure {
                    HookEntry.log(
                        "GLASS_QUICK_PLATE_UNAVAILABLE ${renderer.owner} ${it.javaClass.simpleName}"
                    )
                }
            }
        } catch (error: Throwable) {
            for (handle in installed.asReversed()) handle.unhook()
            throw error
        }
    }

    /**
     * Glazes header icon buttons: the header lambda marks the thread when its captured drawable id
     * matches, and the next size() call made during it gets a circular overlay. size() is hooked
     * first so it is unhooked if the lambda hook fails.
     */
    private fun installHeaderActions(
        loader: ClassLoader,
        resources: Resources,
        modifierClass: Class<*>,
        then: Method,
        overlayModifier: (Surface, Any) -> Any?
    ) {
        fun type(name: String): Class<*> = DexSymbols.findClass(name, false, loader)

        val drawableIds = listOf(
            "tw_ic_ab_edit_mtrl",
            "tw_ic_ab_power_mtrl",
            "tw_ic_ab_setting_mtrl"
        ).mapNotNull {
            // getIdentifier returns 0 for missing names, and those are dropped; if none resolve,
            // check() throws and the constructor only logs it.
            resources.getIdentifier(it, "drawable", "com.android.systemui").takeIf { id -> id != 0 }
        }.toSet()
        check(drawableIds.isNotEmpty())
        val circleShape = type("androidx.compose.foundation.shape.RoundedCornerShapeKt")
            .getField("CircleShape").get(null) ?: error("Required value was null.")
        val sizeMethod = type("androidx.compose.foundation.layout.SizeKt")
            .getDeclaredMethod(
                "size-VpY3zN4", modifierClass,
                Float::class.javaPrimitiveType, Float::class.javaPrimitiveType
            )
        val headerLambdaClass = type(
            "com.android.systemui.samsung.quicksetting.ui.panel.SecQuickSettingHeaderKt\$\$ExternalSyntheticLambda14"
        )
        val headerLambda = headerLambdaClass.getDeclaredMethod(
            "invoke", Any::class.java, Any::class.java
        )
        // Captured drawable id of the header button.
        val headerState = headerLambdaClass.getDeclaredField("f\$9").apply { isAccessible = true }
        val actionSurface = ThreadLocal<Boolean>()
        val actionModifierHook = ModernHook.aroundMethod(sizeMethod) { chain ->
            val result = chain.proceed()
            // The mark is consumed by the first size() call, so each header call gets one overlay
            // even if it sizes several children.
            if (actionSurface.get() != true) return@aroundMethod result
            actionSurface.remove()
            then.invoke(
                result,
                overlayModifier(Surface.HEADER_ACTION, circleShape)
            )
        }
        try {
            ModernHook.deoptimize(headerLambda)
            ModernHook.aroundMethod(headerLambda) { chain ->
                if (headerState.getInt(chain.thisObject) !in drawableIds) return@aroundMethod chain.proceed()
                val previous = actionSurface.get()
                actionSurface.set(true)
                try {
                    chain.proceed()
                } finally {
                    if (previous == null) actionSurface.remove() else actionSurface.set(previous)
                }
            }
        } catch (error: Throwable) {
            actionModifierHook.unhook()
            throw error
        }
    }

    /**
     * Glazes editor buttons: every TileBoxDoneButton call, and RoundedButton calls whose second
     * argument is one of the resolved label ids. The overlay is appended to the first modifier
     * argument, and bits 0xE of the flags argument are cleared.
     */
    private fun installEditorButtons(
        loader: ClassLoader,
        resources: Resources,
        modifierClass: Class<*>,
        then: Method,
        overlayModifier: (Surface, Any) -> Any?
    ) {
        fun type(name: String): Class<*> = DexSymbols.findClass(name, false, loader)

        val headerOwner = type(
            "com.android.systemui.samsung.quicksetting.ui.panel.SecQuickSettingHeaderKt"
        )
        val roundedButton = headerOwner.declaredMethods.single {
            it.name == "RoundedButton"
                && it.parameterCount == 7
                && it.parameterTypes[0] == modifierClass
        }
        val doneButton = type(
            "com.android.systemui.samsung.quicksetting.ui.tilebox.QuickTileBoxSceneMainKt"
        ).declaredMethods.single {
            it.name == "TileBoxDoneButton"
                && it.parameterCount == 5
                && it.parameterTypes[0] == modifierClass
        }
        // Missing label names are dropped without a check; with none resolved, only the done
        // button is glazed.
        val buttonLabels = listOf(
            "qs_customizer_settings",
            "quick_settings_done",
            "sec_quick_settings_done",
            "done"
        ).mapNotNull {
            resources.getIdentifier(it, "string", "com.android.systemui")
                .takeIf { id -> id != 0 }
        }.toSet()
        // The rounded shape with corner size 24 shared by all editor buttons, so they share one
        // cached overlay.
        val shape = type("androidx.compose.foundation.shape.RoundedCornerShapeKt")
            .getDeclaredMethod("RoundedCornerShape-0680j_4", Float::class.javaPrimitiveType)
            .invoke(null, 24f) ?: error("Editor button outline unavailable")
        val installed = mutableListOf<ModernHook.Handle>()
        try {
            // Pairs each method with the index of its Int flags argument: 5 for RoundedButton and
            // 4 for TileBoxDoneButton.
            for ((buttonMethod, flagsArgument) in listOf(roundedButton to 5, doneButton to 4)) {
                ModernHook.deoptimize(buttonMethod)
                installed += ModernHook.aroundMethod(buttonMethod) { chain ->
                    val labelId = chain.args[1] as? Int
                    if (buttonMethod !== roundedButton || labelId in buttonLabels) {
                        val arguments = chain.args.toTypedArray()
                        arguments[0] = then.invoke(
                            arguments[0],
                            overlayModifier(Surface.EDITOR, shape)
                        )
                        val flags = arguments[flagsArgument] as Int
                        arguments[flagsArgument] = flags and 0xE.inv()
                        chain.proceed(arguments)
                    } else {
                        chain.proceed()
                    }
                }
            }
            HookEntry.log("GLASS_QUICK_EDITOR_READY")
        } catch (error: Throwable) {
            for (handle in installed.asReversed()) handle.unhook()
            throw error
        }
    }

    /**
     * In the fill pass, when a screen position is known, the backdrop is tried first, and a true
     * result replaces the material fill. The rim pass always uses the material with fill switched
     * off. Any exception disables the surface.
     */
    private fun drawFrame(
        frame: Frame,
        strength: Int,
        dark: Boolean,
        surface: Surface,
        rim: Boolean
    ) {
        try {
            val geometry = frame.outline
            if (!rim && frame.screenX.isFinite() && frame.screenY.isFinite()
                && backdrop()?.draw(
                    frame.canvas,
                    frame.screenX, frame.screenY,
                    geometry.left, geometry.top, geometry.right, geometry.bottom,
                    geometry.radii, strength, dark, material.tintFactor, strength * 0.01f,
                    outline = geometry.path
                ) == true
            ) {
                // The first successful refraction per surface is logged and reported as REFRACTED.
                if (refractedSurfaces.add(surface)) {
                    HookEntry.log("GLASS_QUICK_REFRACTION ${surface.name.lowercase()}")
                    report(surface, GlassSurfaceStage.REFRACTED)
                }
                return
            }
            material.drawSurface(frame.canvas,
                geometry.left, geometry.top, geometry.right, geometry.bottom,
                geometry.radii, strength, dark, fill = !rim, rim = rim,
                glint = frame.light, profile = surface.profile)
        } catch (error: Exception) {
            disable(surface, error)
        }
    }

    /**
     * Example: SIM_POPUP reports as "quick_compose_sim_popup", while EDITOR uses the fixed scope
     * "quick_panel_editor".
     */
    private fun report(surface: Surface, stage: GlassSurfaceStage) {
        val scope = if (surface == Surface.EDITOR) "quick_panel_editor"
        else "quick_compose_${surface.name.lowercase()}"
        onSurface(scope, stage)
    }

    /**
     * The returned arrays are meant to be passed as previousDraws to the next instance, so its
     * reconnect can rebind the existing proxies.
     */
    fun stateForReload(): Array<Array<Any?>> = callbacks.stateForReload()

    /**
     * Detaches the callbacks first, then invalidates the recorded nodes so they redraw, then drops
     * the cached overlays.
     */
    fun close() {
        callbacks.detach()
        refresh()
        modifiers.clear()
    }

    /**
     * Nodes whose invalidation throws a reflective exception are dropped from the set; other
     * exceptions propagate to the caller.
     */
    fun refresh() {
        invalidateDraw ?: return
        val nodes = drawNodes.keys.iterator()
        while (nodes.hasNext()) {
            try {
                invalidateDraw.invoke(null, nodes.next())
            } catch (_: ReflectiveOperationException) {
                nodes.remove()
            }
        }
    }

}
