/*
 * Wraps the modifier argument of selected Compose chrome functions (app bars, navigation bars and
 * rails, tab rows, search bars, bottom sheets, drawers and dropdown menus), so each one draws its
 * content and then passes the View, native canvas, size, surface kind and strength to the supplied
 * paint callback. The init block resolves Compose classes through the app's class loader, picks
 * the matching static methods, builds one drawWithContent overlay per Surface, and installs
 * around-hooks, recording each hooked method in the shared installed set. Draw nodes seen while
 * drawing are held weakly so that refresh and close can invalidate them. stateForReload and the
 * previous argument let a new instance take over callback state from an earlier one.
 */
package net.renvezo.galaxyglass

import android.graphics.Canvas
import android.view.View
import java.lang.reflect.Field
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.WeakHashMap

class ApplicationComposeChrome(
    loader: ClassLoader,
    installed: MutableSet<Method>,
    private val strength: (View) -> Int,
    private val paint: (View, Canvas, Float, Float, Surface, Int) -> Unit,
    previous: Any? = null,
) {
    /**
     * The kind of chrome being drawn, passed unchanged to paint; radius and panel are data for
     * that callback and are not read here.
     */
    enum class Surface(val radius: Int, val panel: Boolean = false) {
        BAR(0),
        SEARCH(24),
        MENU(12, true),
        SHEET(24, true),
        DRAWER(20, true),
    }

    /**
     * A hook target. modifierIndex is the Modifier parameter's position, changedIndex is the Int
     * that holds that parameter's changed bits, defaultIndex is the trailing default mask (null
     * when the method has none), and legacyPanel marks the material Surface overload, whose
     * Surface kind is chosen per call.
     */
    private data class Renderer(
        val method: Method,
        val modifierIndex: Int,
        val changedIndex: Int,
        val defaultIndex: Int?,
        val surface: Surface,
        val legacyPanel: Boolean,
    )

    /**
     * Keys are draw nodes recorded during drawing; the weak map lets nodes that are no longer used
     * drop out without explicit removal.
     */
    private val nodes = WeakHashMap<Any, Unit>()
    private val callbacks = GlassComposeCallbacks()
    private val invalidate: Method

    init {
        fun cls(name: String) = Class.forName(name, false, loader)
        val modifier = cls("androidx.compose.ui.Modifier")
        val composer = cls("androidx.compose.runtime.Composer")
        // Modifier.Companion is the empty modifier. It is the base of every overlay chain and
        // replaces a modifier argument that was left at its default.
        val companion = requireNotNull(modifier.getField("Companion")[null])
        val then = modifier.getMethod("then", modifier)
        // Maps each legacy material panel composable (sheet layout, and the drawer content
        // lambdas) to its Surface. Classes that fail to load add nothing.
        val panelMethods = buildMap {
            fun add(className: String, name: String, surface: Surface) {
                runCatching { cls(className).declaredMethods }.getOrNull().orEmpty().forEach {
                    if (it.name.substringBefore('-') == name && composer in it.parameterTypes) put(it, surface)
                }
            }
            add("androidx.compose.material.ModalBottomSheetKt", "ModalBottomSheetLayout", Surface.SHEET)
            listOf("ModalDrawer", "BottomDrawer").forEach {
                add("androidx.compose.material.DrawerKt\$$it\$1", "invoke", Surface.DRAWER)
            }
        }
        // A material Surface is only targeted when at least one legacy panel method exists,
        // because its hook only ever draws for such panels.
        val targetNames = mapOf(
            "material3.AppBarKt" to setOf("SingleRowTopAppBar", "TwoRowsTopAppBar", "BottomAppBar"),
            "material3.NavigationBarKt" to setOf("NavigationBar", "ShortNavigationBar"),
            "material3.NavigationRailKt" to setOf("NavigationRail"),
            "material3.SearchBarKt" to setOf("SearchBar", "DockedSearchBar"),
            "material3.TabRowKt" to setOf("PrimaryTabRow", "SecondaryTabRow", "TabRow", "ScrollableTabRow"),
            "material3.ModalBottomSheetKt" to setOf("ModalBottomSheet"),
            "material3.ModalBottomSheet_androidKt" to setOf("ModalBottomSheet"),
            "material3.BottomSheetScaffoldKt" to setOf("StandardBottomSheet"),
            "material3.NavigationDrawerKt" to setOf("ModalDrawerSheet", "DismissibleDrawerSheet", "PermanentDrawerSheet"),
            "material3.MenuKt" to setOf("DropdownMenuContent", "DropdownMenuPopupContent"),
            "material.AppBarKt" to setOf("TopAppBar", "BottomAppBar"),
            "material.BottomNavigationKt" to setOf("BottomNavigation"),
            "material.NavigationRailKt" to setOf("NavigationRail"),
            "material.TabRowKt" to setOf("TabRow", "ScrollableTabRow"),
            "material.MenuKt" to setOf("DropdownMenuContent"),
            "material.SurfaceKt" to if (panelMethods.isEmpty()) emptySet() else setOf("Surface"),
        )
        val renderers = targetNames.flatMap { (className, names) ->
            if (names.isEmpty()) return@flatMap emptyList()
            // A missing class yields no renderers for that entry instead of failing the
            // constructor.
            runCatching { cls("androidx.compose.$className").declaredMethods }.getOrNull()
                ?.mapNotNull { method ->
                    val base = method.name.substringBefore('-').substringBefore('$')
                    // Methods already in the shared set are skipped, so a reloaded instance does
                    // not hook them twice.
                    if (method in installed || !Modifier.isStatic(method.modifiers) || base !in names) {
                        return@mapNotNull null
                    }
                    val parameters = method.parameterTypes
                    val fixedSurface = base == "Surface"
                    // Only the Surface overload that starts with (Modifier, Shape) is accepted;
                    // other Surface overloads are left alone.
                    if (fixedSurface && (parameters.getOrNull(0) != modifier ||
                            parameters.getOrNull(1)?.name != SHAPE_CLASS)
                    ) {
                        return@mapNotNull null
                    }
                    val modifierIndex = parameters.indexOf(modifier)
                    val changedIndex = parameters.indexOf(composer)
                    // Requires a Modifier parameter before the Composer and within the first 30
                    // positions, so its bit fits in the single default mask Int.
                    if (modifierIndex !in 0..<30 || changedIndex <= modifierIndex) {
                        return@mapNotNull null
                    }
                    // One changed Int follows the Composer for every ten parameters before it; for
                    // example, a Composer at index 12 needs (12+9)/10 = 2 Ints.
                    val requiredDefaults = (changedIndex + 9) / 10
                    val optional = parameters.drop(changedIndex + 1)
                    // After the Composer there must be exactly the required changed Ints, or one
                    // more that acts as the default mask, and all of them must be Int. With
                    // changedIndex 12, sizes 2 or 3 pass, and size 3 sets defaultIndex to the last
                    // parameter.
                    if (optional.size !in requiredDefaults..requiredDefaults + 1 ||
                        optional.any { it != Integer.TYPE }
                    ) {
                        return@mapNotNull null
                    }
                    // changedIndex picks which changed Int covers the modifier: a modifier at
                    // index 14 with the Composer at 20 uses index 20+1+1 = 22.
                    Renderer(
                        method = method,
                        modifierIndex = modifierIndex,
                        changedIndex = changedIndex + 1 + modifierIndex / 10,
                        defaultIndex = if (optional.size > requiredDefaults) parameters.lastIndex else null,
                        surface = when {
                            // Order matters. A name is checked for sheets, then drawer sheets,
                            // then menus, then search bars, and falls back to BAR.
                            fixedSurface || base.contains("BottomSheet") -> Surface.SHEET
                            base.endsWith("DrawerSheet") -> Surface.DRAWER
                            base.startsWith("DropdownMenu") -> Surface.MENU
                            base.contains("SearchBar") -> Surface.SEARCH
                            else -> Surface.BAR
                        },
                        legacyPanel = fixedSurface,
                    )
                }.orEmpty()
        }
        // The constructor fails when no target method was found at all, unless it takes over a
        // previous instance whose hooks, sharing this set, already cover every target.
        require(renderers.isNotEmpty() || previous != null)

        // Resolves the drawWithContent(Modifier, lambda) overload; its second parameter type is
        // the interface the overlay proxies implement.
        val drawWithContent = cls("androidx.compose.ui.draw.DrawModifierKt").declaredMethods.single {
            it.name == "drawWithContent" && it.parameterCount == 2 && it.parameterTypes[0] == modifier
        }
        val drawListener = drawWithContent.parameterTypes[1]
        // The lambda's single abstract method taking one argument, which receives the draw scope.
        val invokeMethod = drawListener.methods.single { Modifier.isAbstract(it.modifiers) && it.parameterCount == 1 }
        val drawScope = cls("androidx.compose.ui.node.LayoutNodeDrawScope")
        val drawNode = drawScope.getDeclaredField("drawNode").apply { isAccessible = true }
        val requireOwner = cls("androidx.compose.ui.node.DelegatableNodeKt").declaredMethods.single {
            it.name == "requireOwner" && it.parameterCount == 1 && it.parameterTypes[0].isAssignableFrom(drawNode.type)
        }
        val drawContentMethod = drawScope.getMethod("drawContent")
        val size = drawScope.getMethod("getSize-NH-jbRc")
        val getDrawContext = drawScope.getMethod("getDrawContext")
        val getCanvas = getDrawContext.returnType.getMethod("getCanvas")
        val nativeCanvas = cls("androidx.compose.ui.graphics.AndroidCanvas_androidKt")
            .getMethod("getNativeCanvas", getCanvas.returnType)
        // Used by refresh to request a redraw of a recorded node.
        invalidate = cls("androidx.compose.ui.node.DrawModifierNodeKt").getMethod("invalidateDraw", drawNode.type)
        // May be null when kotlin.Unit cannot be loaded; the proxies then return null from the
        // draw call.
        val unit = runCatching { cls("kotlin.Unit").getField("INSTANCE")[null] }.getOrNull()
        // Rebuilds a draw handler from a stored descriptor whose first element names a Surface,
        // matching the arrayOf(surface.name) passed to callbacks.create. Unknown names give null.
        fun handler(descriptor: Array<Any?>) = Surface.entries.firstOrNull { it.name == descriptor.firstOrNull() }
            ?.let {
                drawOverlayHandler(
                    invokeMethod, drawContentMethod, unit, drawNode, requireOwner, nativeCanvas, getCanvas,
                    getDrawContext, size, it,
                )
            }
        callbacks.reconnect(previous, drawContentMethod, unit, ::handler)

        // One overlay modifier per Surface, shared by all renderers, so every hook for the same
        // Surface reuses the same drawWithContent chain.
        val overlays = linkedMapOf<Surface, Any>()
        // The legacy panel method currently composing on this thread, set by the panel hooks
        // installed at the end of init.
        val current = ThreadLocal<Method>()
        // The Surfaces being composed on this thread; a nested call for a Surface that is already
        // active proceeds unchanged, so it gets no second overlay.
        val guard = ThreadLocal<MutableSet<Surface>>()
        renderers.forEach { renderer ->
            val handle = runCatching {
                val overlay = overlayFor(
                    overlays, listener = drawListener, drawContentMethod = drawContentMethod,
                    invokeMethod = invokeMethod, unit = unit, drawWithContent = drawWithContent,
                    modifier = companion, drawNode = drawNode, requireOwner = requireOwner,
                    nativeCanvas = nativeCanvas, getCanvas = getCanvas, getDrawContext = getDrawContext,
                    size = size, surface = renderer.surface,
                )
                // The material Surface hook may draw for any legacy panel, so overlays for all of
                // their Surfaces are created up front.
                if (renderer.legacyPanel) {
                    panelMethods.values.forEach {
                        overlayFor(
                            overlays, listener = drawListener, drawContentMethod = drawContentMethod,
                            invokeMethod = invokeMethod, unit = unit, drawWithContent = drawWithContent,
                            modifier = companion, drawNode = drawNode, requireOwner = requireOwner,
                            nativeCanvas = nativeCanvas, getCanvas = getCanvas, getDrawContext = getDrawContext,
                            size = size, surface = it,
                        )
                    }
                }
                ModernHook.deoptimize(renderer.method)
                ModernHook.aroundMethod(
                    renderer.method,
                    ModernHook.Around {
                        it.run {
                            var surface = renderer.surface
                            if (renderer.legacyPanel) {
                                // Outside a tracked panel, the material Surface is drawn without
                                // an overlay.
                                val panel = current.get() ?: return@run proceed()
                                // Skips hook, reflection and Surface's own frames to find the real
                                // caller. The overlay is applied only when that caller is the
                                // panel recorded in current, not just some code nested inside it.
                                surface = Throwable().stackTrace.firstOrNull {
                                    !it.className.startsWith("net.renvezo.galaxyglass.") &&
                                        !it.className.startsWith("io.github.libxposed.") &&
                                        !it.className.startsWith("org.lsposed.") &&
                                        !it.className.startsWith("java.lang.reflect.") &&
                                        it.className != renderer.method.declaringClass.name
                                }?.takeIf { it.className == panel.declaringClass.name && it.methodName == panel.name }
                                    ?.let { panelMethods.getValue(panel) } ?: return@run proceed()
                            }
                            val active = guard.get()
                            if (active?.contains(surface) == true) return@run proceed()
                            val callArgs = args.toTypedArray()
                            val defaultIndex = renderer.defaultIndex
                            val defaultMask = 1 shl renderer.modifierIndex
                            // When the default mask has the modifier's bit set, the passed value
                            // is a placeholder, so Modifier.Companion stands in for it.
                            val modifierValue = defaultIndex?.let {
                                if (callArgs[it] as Int and defaultMask != 0) companion
                                else callArgs[renderer.modifierIndex]
                            } ?: callArgs[renderer.modifierIndex]
                            // Leaves the call untouched if the resolved value is not a Modifier.
                            if (!modifier.isInstance(modifierValue)) return@run proceed()
                            // Clears the default bit so the callee uses the wrapped modifier
                            // instead of its own default.
                            if (defaultIndex != null) callArgs[defaultIndex] = callArgs[defaultIndex] as Int and defaultMask.inv()
                            // Each changed Int holds three bits per parameter, starting at bit 1.
                            // For modifierIndex 3 this is 7 shl 10, which zeroes bits 10 to 12 so
                            // the new modifier value is not treated as known or unchanged.
                            val changedBits = 7 shl (renderer.modifierIndex % 10 * 3 + 1)
                            callArgs[renderer.changedIndex] = callArgs[renderer.changedIndex] as Int and changedBits.inv()
                            callArgs[renderer.modifierIndex] = then.invoke(
                                modifierValue,
                                if (renderer.legacyPanel) overlays.getValue(surface) else overlay,
                            )
                            // The set is created on first use and removed once empty, so no state
                            // remains in the ThreadLocal after the outermost call returns.
                            val scopeState = guard.get() ?: mutableSetOf<Surface>().also(guard::set)
                            scopeState += surface
                            try {
                                proceed(callArgs)
                            } finally {
                                scopeState -= surface
                                if (scopeState.isEmpty()) guard.remove()
                            }
                        }
                    },
                )
            }
            // Only a hook installed without error is recorded. A failure is logged and that
            // renderer is skipped, leaving the other renderers in place.
            runCatching { handle.getOrThrow() }.onSuccess { installed += renderer.method }
                .onFailure { HookEntry.log("GLASS_APP_COMPOSE_METHOD_UNAVAILABLE ${renderer.method.name}") }
        }
        // Remember which legacy panel is composing so the Surface hook can pick that panel's overlay.
        if (renderers.any { it.legacyPanel && it.method in installed }) {
            // The panel methods are hooked only if a material Surface hook was installed. Each
            // hook records itself in current for the duration of the call and restores the outer
            // value afterwards, so nested panels unwind correctly.
            panelMethods.keys.filter { it !in installed }.forEach { method ->
                runCatching {
                    ModernHook.aroundMethod(method, ModernHook.Around {
                        val previous = current.get()
                        current.set(method)
                        try {
                            it.proceed()
                        } finally {
                            if (previous == null) current.remove() else current.set(previous)
                        }
                    })
                }.onSuccess { installed += method }
                    .onFailure { HookEntry.log("GLASS_APP_COMPOSE_METHOD_UNAVAILABLE ${method.name}") }
            }
        }
    }

    /**
     * Returns the callback state that a later instance receives as previous.
     */
    fun stateForReload(): Array<Array<Any?>> = callbacks.stateForReload()

    /**
     * Detaches the callbacks first, then invalidates the recorded nodes so that they draw again.
     */
    fun close() {
        callbacks.detach()
        refresh()
    }

    /**
     * Requests a redraw of every recorded node, and drops nodes whose invalidation throws a
     * reflective exception.
     */
    fun refresh() {
        val iterator = nodes.keys.iterator()
        while (iterator.hasNext()) {
            try {
                invalidate.invoke(null, iterator.next())
            } catch (e: ReflectiveOperationException) {
                iterator.remove()
            }
        }
    }

    /**
     * Builds the proxy handler for the draw lambda of one Surface.
     */
    private fun drawOverlayHandler(
        invokeMethod: Method,
        drawContentMethod: Method,
        unit: Any?,
        drawNode: Field,
        requireOwner: Method,
        nativeCanvas: Method,
        getCanvas: Method,
        getDrawContext: Method,
        size: Method,
        surface: Surface,
    ): InvocationHandler {
        return InvocationHandler { proxy, method, args ->
            when (method.name) {
                invokeMethod.name -> {
                    val scope = requireNotNull(args?.firstOrNull())
                    // Content is always drawn first. Any failure in the painting steps after it is
                    // swallowed by runCatching, so content is still drawn and the lambda still
                    // returns.
                    drawContentMethod.invoke(scope)
                    runCatching {
                        val node = drawNode.get(scope)
                        if (node != null) {
                            // Records the node so that refresh can invalidate it later.
                            nodes[node] = Unit
                            val view = requireOwner.invoke(null, node) as? View
                            if (view != null) {
                                val level = strength(view)
                                if (level > 0) {
                                    val canvas = nativeCanvas.invoke(null, getCanvas.invoke(getDrawContext.invoke(scope))) as Canvas
                                    // Painting happens only on hardware-accelerated canvases, with
                                    // a positive strength and a finite positive size.
                                    if (canvas.isHardwareAccelerated) {
                                        // The size arrives packed in a Long, with the width's
                                        // float bits in the high 32 bits and the height's float
                                        // bits in the low 32 bits.
                                        val packed = size.invoke(scope) as Long
                                        val width = Float.fromBits((packed ushr 32).toInt())
                                        val height = Float.fromBits(packed.toInt())
                                        if (width.isFinite() && height.isFinite() && width > 0f && height > 0f) {
                                            paint(view, canvas, width, height, surface, level)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    unit
                }

                "equals" -> proxy === args.orEmpty().firstOrNull()
                "hashCode" -> System.identityHashCode(proxy)
                "toString" -> "Application glass chrome"
                else -> null
            }
        }
    }

    /**
     * Returns the cached overlay for a Surface. On first request it creates
     * drawWithContent(Modifier.Companion, proxy), with the proxy registered through callbacks
     * under the Surface's name.
     */
    private fun overlayFor(
        overlays: MutableMap<Surface, Any>,
        listener: Class<*>,
        drawContentMethod: Method,
        invokeMethod: Method,
        unit: Any?,
        drawWithContent: Method,
        modifier: Any,
        drawNode: Field,
        requireOwner: Method,
        nativeCanvas: Method,
        getCanvas: Method,
        getDrawContext: Method,
        size: Method,
        surface: Surface,
    ): Any = overlays.getOrPut(surface) {
        requireNotNull(
            drawWithContent.invoke(
                null,
                modifier,
                callbacks.create(
                    arrayOf(surface.name), listener, drawContentMethod, invokeMethod, unit,
                    drawOverlayHandler(
                        invokeMethod, drawContentMethod, unit, drawNode, requireOwner, nativeCanvas, getCanvas,
                        getDrawContext, size, surface,
                    ),
                ),
            ),
        )
    }

    private companion object {
        const val SHAPE_CLASS = "androidx.compose.ui.graphics.Shape"
    }
}
