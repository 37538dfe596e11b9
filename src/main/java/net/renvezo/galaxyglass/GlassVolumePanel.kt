/*
 * Puts a glass look on volume dialogs by swapping a chosen view's background for a wrapping
 * drawable. The constructor hooks the dialogs' onStart and onStop (plus an optional AOSP onCreate
 * and, through plugin discovery, the SOUND_ASSISTANT windows), and these calls lead to show and
 * stop. show keeps one Panel per Dialog in a weak map and marks the newest one active. Each Panel
 * picks an anchor view by Role and installs a Plate that draws the backdrop refraction and the
 * material surface. A strength of zero, or the reduce-transparency setting, puts the stock
 * drawables back, and close retires every panel.
 */
package net.renvezo.galaxyglass

import android.app.Dialog
import android.content.Context
import android.content.res.Resources
import android.database.ContentObserver
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Outline
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableWrapper
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.Display
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import java.util.concurrent.Executor
import kotlin.math.abs
import kotlin.math.min
import net.renvezo.galaxyglass.compat.DexRuntimeCache
import net.renvezo.galaxyglass.compat.DexSymbols
import org.luckypray.dexkit.query.enums.StringMatchType

/** Draws glass on the volume panels of SystemUI and SoundAssistant. */
class GlassVolumePanel(
    private val app: Context,
    loader: ClassLoader,
    private val main: Handler,
    worker: Executor,
    private val material: GlassMaterial,
    private val pluginDiscovery: VolumePluginDiscovery?,
    private val strength: () -> Int,
    private val dark: (View) -> Boolean,
    private val refreshUnlock: () -> Unit,
    private val onDrawn: () -> Unit,
) {
    /**
     * Resource ids and radii for one owning package. compact, dual, expanded and stroke must
     * exist, effect may be 0 to mean absent, and either radius may be NaN.
     */
    private data class AnchorIds(
        val compact: Int,
        val dual: Int,
        val expanded: Int,
        val stroke: Int,
        val effect: Int,
        val compactRadius: Float,
        val expandedRadius: Float,
    ) {
        companion object {
            /**
             * Throws when the id is missing, so a package without any required view makes read
             * fail and its caller gives up on that package.
             */
            private fun id(resources: Resources, packageName: String, name: String): Int =
                resources.getIdentifier(name, "id", packageName).also {
                    check(it != 0) { "Missing volume view $name" }
                }

            /**
             * NaN marks a missing dimen. Plate drops non-finite radii later and falls back to half
             * the shorter side.
             */
            private fun radius(resources: Resources, packageName: String, name: String): Float {
                val id = resources.getIdentifier(name, "dimen", packageName)
                return if (id == 0) Float.NaN else resources.getDimension(id)
            }

            /**
             * With prefix "volume_star" this looks up "volume_star_expand_view_background",
             * "volume_star_expand_view_background_stroke" and "volume_star_expand_view_radius".
             * The compact and effect names are the same for every owner.
             */
            fun read(
                resources: Resources,
                owner: String,
                prefix: String,
                dual: String,
            ) = AnchorIds(
                compact = id(resources, owner, "volume_seekbar_background"),
                dual = id(resources, owner, dual),
                expanded = id(resources, owner, "${prefix}_expand_view_background"),
                stroke = id(resources, owner, "${prefix}_expand_view_background_stroke"),
                effect = resources.getIdentifier("effect_render_view", "id", owner),
                compactRadius = radius(resources, owner, "volume_seekbar_radius"),
                expandedRadius = radius(resources, owner, "${prefix}_expand_view_radius"),
            )
        }
    }

    /**
     * The kind of anchor a Plate sits on. It picks the fallback radius, whether the stock
     * background is drawn underneath, and whether refraction is tried.
     */
    private enum class Role { COMPACT, EFFECT, DUAL, EXPANDED, AOSP }

    private val density = app.resources.displayMetrics.density
    /**
     * Built on first use. invalidatePanels is handed over as the callback, so each backdrop change
     * redraws every current plate.
     */
    private val backdrop by lazy {
        GlassPanelBackdrop(main, worker, density, ::invalidatePanels, GlassPanelBackdrop.VOLUME_WINDOW_TYPE, true, true)
    }
    private val nativeIds: AnchorIds
    /**
     * Keys are weak, so a dialog that is never stopped can still be collected along with its
     * entry.
     */
    private val panels = WeakHashMap<Dialog, Panel>()
    /**
     * Together with refracted, remembers which roles were already logged, so each log line appears
     * once per role.
     */
    private val drawn = linkedSetOf<Role>()
    private val refracted = linkedSetOf<Role>()
    /**
     * Window class names already logged as attached, so each class is reported once.
     */
    private val reportedWindows = linkedSetOf<String>()
    private var reduceTransparency = false
    private var transparency: ContentObserver? = null
    /**
     * The most recently shown panel. Only it feeds the backdrop, and clearing it also clears the
     * backdrop.
     */
    private var active: Panel? = null
    /**
     * Set by close. The content observer, posted attaches and late hook installs check it and do
     * nothing afterwards.
     */
    private var retired = false

    init {
        val resources = app.resources
        val packageName = app.packageName
        // SystemUI's own ids. A missing one throws from the constructor before any hook is
        // installed.
        nativeIds = AnchorIds.read(resources, packageName, "volume_panel", "volume_panel_dual_view_background")
        reduceTransparency = reducedTransparency(app)
        // Collects the required hooks, so a later failure can undo them.
        val handles = mutableListOf<ModernHook.Handle>()
        try {
            listOf(
                "standard.VolumePanelWindow" to false,
                "expand.VolumePanelExpandWindow" to true,
            ).forEach { (name, expanded) ->
                val type = DexSymbols.findClass(
                    "com.android.systemui.volume.view.$name",
                    false,
                    loader,
                ).asSubclass(Dialog::class.java)
                // Looked up before either hook is added, so a missing onStop fails before the
                // onStart hook exists for this type.
                val onStop = type.getDeclaredMethod("onStop")
                handles += watchStart(type, expanded, nativeIds)
                // stop runs before the dialog's own onStop proceeds. The panel is torn down and
                // the stock background restored first.
                handles += ModernHook.aroundMethod(onStop) { chain ->
                    safely { stop(chain.thisObject as Dialog) }
                    chain.proceed()
                }
            }
            // The AOSP dialog is optional: any failure here is only logged and the other hooks
            // stay in place.
            runCatching {
                val aosp = app.resources.getIdentifier("volume_dialog_background", "id", app.packageName)
                watchAospDialog(loader, aosp)
            }.onFailure {
                HookEntry.log("GLASS_VOLUME_AOSP_UNAVAILABLE ${it.javaClass.simpleName}")
            }
            // The DexKit lookup runs on the worker executor, away from the thread that reports the
            // plugin.
            pluginDiscovery?.observe { context, pluginLoader ->
                worker.execute { prepareSoundAssistant(context, pluginLoader) }
            }
            // Callbacks arrive through main. The setting is read again on each change, then all
            // panels refresh.
            val observer = object : ContentObserver(main) {
                override fun onChange(selfChange: Boolean) {
                    if (retired) return
                    reduceTransparency = reducedTransparency(app)
                    refresh()
                }
            }
            app.contentResolver.registerContentObserver(
                Settings.System.getUriFor(REDUCE_TRANSPARENCY), false, observer,
            )
            transparency = observer
        } catch (error: Throwable) {
            // Removes hooks in reverse order of install, then rethrows so the caller sees the
            // original error.
            handles.asReversed().forEach { it.unhook() }
            throw error
        }
    }

    /**
     * Returns the handle so callers can undo the hook. show runs only after chain.proceed()
     * returns, and the original result is passed back unchanged.
     */
    private fun watchStart(
        type: Class<out Dialog>,
        expanded: Boolean,
        ids: AnchorIds,
    ): ModernHook.Handle {
        val start = type.getDeclaredMethod("onStart")
        ModernHook.deoptimize(start)
        return ModernHook.aroundMethod(start) { chain ->
            val result = chain.proceed()
            safely { show(chain.thisObject as Dialog, expanded, ids) }
            result
        }
    }

    /**
     * Hooks onCreate rather than onStart. The root id is passed on as aospRoot, so findAnchor uses
     * that view with Role.AOSP.
     */
    private fun watchAospDialog(loader: ClassLoader, root: Int) {
        check(root != 0)
        val type = DexSymbols.findClass(
            "com.android.systemui.volume.dialog.VolumeDialog",
            false,
            loader,
        ).asSubclass(Dialog::class.java)
        val create = type.getDeclaredMethod("onCreate", Bundle::class.java)
        ModernHook.deoptimize(create)
        ModernHook.aroundMethod(create) { chain ->
            val result = chain.proceed()
            safely { show(chain.thisObject as Dialog, false, nativeIds, root) }
            result
        }
        HookEntry.log("GLASS_VOLUME_AOSP_READY")
    }

    /**
     * Resolves the SOUND_ASSISTANT window classes, then installs hooks on the main thread. Every
     * failure is caught and logged, and nothing is left half hooked.
     */
    private fun prepareSoundAssistant(context: Context, loader: ClassLoader) {
        runCatching {
            val resources = context.resources
            val ids = AnchorIds.read(
                resources,
                SOUND_ASSISTANT,
                "volume_star",
                "volume_star_dual_view",
            )
            val layout = resources.getIdentifier(
                "volume_star_expand_view",
                "layout",
                SOUND_ASSISTANT,
            )
            val id = resources.getIdentifier("volume_star_expand_view", "id", SOUND_ASSISTANT)
            // Both the layout and the view id must resolve, since the expanded class is matched by
            // those two numbers.
            check(layout != 0 && id != 0)
            val sourcePath = context.applicationInfo.sourceDir
            // Finds the obfuscated window classes with DexKit and caches the result.
            val names = DexRuntimeCache.query(sourcePath, "volumestar-glass-v2") { bridge ->
                val standard = bridge.findClass {
                    matcher {
                        superClass(Dialog::class.java.name)
                        // single() throws unless exactly one class matches, which sends the whole
                        // preparation to onFailure.
                        addUsingString("VolumeStarStandardWindow", StringMatchType.Equals)
                    }
                }.single().name
                val expanded = bridge.findClass {
                    matcher {
                        superClass(Dialog::class.java.name)
                        addMethod {
                            name("<init>")
                            // The expanded window is the Dialog subclass whose constructor uses
                            // both the layout id and the view id as constants.
                            usingNumbers(layout, id)
                        }
                    }
                }.single().name
                mapOf("standard" to standard, "expanded" to expanded)
            }
            // The names come from the cached map. requireNotNull fails if an entry is missing, and
            // the classes load without being initialized.
            val standardType = Class.forName(requireNotNull(names["standard"]), false, loader)
                .asSubclass(Dialog::class.java)
            val expandedType = Class.forName(requireNotNull(names["expanded"]), false, loader)
                .asSubclass(Dialog::class.java)
            // One class matching both queries would make the two hooks clash, so that case is
            // refused.
            check(standardType != expandedType)
            // Hooks go in on main, and not at all if close has run in the meantime.
            main.post {
                if (retired) return@post
                runCatching {
                    val standardHook = watchStart(standardType, false, ids)
                    // If the expanded hook fails, the standard one is removed, so the windows are
                    // hooked either both together or not at all.
                    try {
                        watchStart(expandedType, true, ids)
                    } catch (error: Throwable) {
                        standardHook.unhook()
                        throw error
                    }
                    // The effect hook is only needed when the package has the effect_render_view
                    // id.
                    if (ids.effect != 0) watchSoundAssistantEffect(loader)
                    HookEntry.log("GLASS_SOUND_ASSISTANT_READY")
                }.onFailure {
                    HookEntry.log("GLASS_SOUND_ASSISTANT_UNAVAILABLE ${it.javaClass.simpleName}: ${it.message}")
                }
            }
        }.onFailure {
            HookEntry.log("GLASS_SOUND_ASSISTANT_UNAVAILABLE ${it.javaClass.simpleName}: ${it.message}")
        }
    }

    /**
     * After the view's own onDraw, the active panel draws its EFFECT plate on top. This does
     * nothing when no panel is active or its plate belongs to another view.
     */
    private fun watchSoundAssistantEffect(loader: ClassLoader) {
        runCatching {
            val type = Class.forName(
                "com.samsung.systemui.volumestar.extension.variation.effectbar.row.EffectRenderView",
                false,
                loader,
            ).asSubclass(View::class.java)
            val draw = type.getDeclaredMethod("onDraw", Canvas::class.java)
            ModernHook.deoptimize(draw)
            ModernHook.aroundMethod(draw) { chain ->
                val result = chain.proceed()
                active?.drawEffect(chain.thisObject as View, chain.args[0] as Canvas)
                result
            }
        }.onFailure {
            HookEntry.log("GLASS_VOLUME_EFFECT_UNAVAILABLE ${it.javaClass.simpleName}")
        }
    }

    /**
     * aospRoot stays 0 for the volume_panel windows. A non-zero value makes the panel anchor on
     * that view.
     */
    private fun show(
        dialog: Dialog,
        expanded: Boolean,
        ids: AnchorIds,
        aospRoot: Int = 0,
    ) {
        val window = dialog.window ?: return
        // Only volume overlay windows without FLAG_SECURE are handled.
        if (window.attributes.type != GlassPanelBackdrop.VOLUME_WINDOW_TYPE ||
            window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
        ) return
        // A second start of a dialog that is already tracked only refreshes its existing panel.
        panels[dialog]?.let { current ->
            current.update()
            return
        }
        val decor = window.decorView
        // The detach callback holds the dialog weakly. A strong reference from the map's value
        // would keep its own WeakHashMap key alive.
        val reference = WeakReference(dialog)
        val panel = Panel(decor, expanded, ids, aospRoot) {
            reference.get()?.let { stop(it) }
        }
        panels[dialog] = panel
        // The newest dialog takes over the backdrop even before its deferred start runs.
        active = panel
        // Attaches after the show, and only while the same panel is still the active one.
        main.post {
            if (retired || panels[dialog] != panel || !dialog.isShowing) return@post
            safely {
                refreshUnlock()
                val name = dialog.javaClass.name
                if (reportedWindows.add(name)) {
                    HookEntry.log("GLASS_VOLUME_WINDOW_ATTACHED $name")
                }
                panel.start(decor)
                panel.update()
            }
        }
    }

    /**
     * Clears the backdrop only when the stopped panel is the active one, so stopping an older
     * dialog leaves the current one's backdrop alone.
     */
    private fun stop(dialog: Dialog) {
        val panel = panels.remove(dialog) ?: return
        if (active === panel) {
            active = null
            backdrop.clear()
        }
        panel.stop()
    }

    /**
     * True when no tracked dialog is showing, including when none are tracked.
     */
    fun idleForHotReload(): Boolean =
        panels.keys.none { it.isShowing }

    /**
     * Marks the object retired first, so no posted work or observer callback starts anything new.
     * The finally block stops every panel even if unregistering throws, and it works on a copy
     * because stop removes entries from the map.
     */
    fun close() {
        retired = true
        try {
            transparency?.let { app.contentResolver.unregisterContentObserver(it) }
        } finally {
            transparency = null
            panels.keys.toList().forEach(::stop)
        }
    }

    /**
     * With strength at zero the backdrop is dropped at once. Each panel then updates on its own,
     * so one failure doesn't skip the rest.
     */
    fun refresh() {
        if (active != null && currentStrength() <= 0) backdrop.clear()
        panels.values.toList().forEach { panel -> safely { panel.update() } }
    }

    private fun invalidatePanels() {
        panels.values.forEach { it.invalidate() }
    }

    /**
     * The reduce-transparency setting overrides the user strength and forces 0, which makes every
     * Plate draw only its stock drawable.
     */
    private fun currentStrength(): Int =
        if (reduceTransparency) 0 else strength()

    private fun reducedTransparency(app: Context): Boolean =
        Settings.System.getInt(app.contentResolver, REDUCE_TRANSPARENCY, 0) != 0

    /**
     * Catches Exception only; Errors still propagate to the hooked method.
     */
    private fun safely(action: () -> Unit) {
        try {
            action()
        } catch (error: Exception) {
            HookEntry.log("GLASS_VOLUME_PANEL_ERROR ${error.javaClass.simpleName}")
        }
    }

    /**
     * Ties one dialog's decor view to at most one Plate, and rebuilds or removes that Plate on
     * each layout pass.
     */
    private inner class Panel(
        decor: View,
        private val expanded: Boolean,
        private val ids: AnchorIds,
        private val aospRoot: Int,
        onDetach: () -> Unit,
    ) {
        /**
         * Held weakly so the panel doesn't keep a dismissed window's views alive.
         */
        private val decorView = WeakReference(decor)
        private var observer: ViewTreeObserver? = null
        private var plate: Plate? = null
        /**
         * Runs update on every layout pass, because the anchor can change as the panel switches
         * between compact, dual and effect views.
         */
        private val layout = ViewTreeObserver.OnGlobalLayoutListener {
            safely { update() }
        }
        private val attach = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {}

            // Detaching calls stop for the owning dialog, which removes this panel from the map.
            override fun onViewDetachedFromWindow(view: View) = onDetach()
        }

        /**
         * Keeps the tree it registered on, so stop removes the listener from that same observer.
         */
        fun start(decor: View) {
            val tree = decor.viewTreeObserver
            tree.addOnGlobalLayoutListener(layout)
            observer = tree
            // The panel is discarded once it is detached from the window.
            decor.addOnAttachStateChangeListener(attach)
        }

        fun update() {
            val decor = decorView.get() ?: return
            // Anything other than the default display counts as not shown, as does a detached
            // decor or zero strength. Stock backgrounds are restored.
            if (currentStrength() <= 0 || !decor.isAttachedToWindow || decor.display?.displayId != Display.DEFAULT_DISPLAY) {
                restore()
                if (active === this) backdrop.clear()
                return
            }
            val (anchor, role) = findAnchor(decor)
            if (anchor == null || !anchor.isShown) {
                restore()
                if (active === this) backdrop.clear()
                return
            }
            // A plate is rebuilt when the anchor or its role changed, or when something else
            // replaced the view's background.
            if (plate?.matches(anchor, role) != true) {
                restore()
                // The EFFECT plate wraps nothing and is never set as a background. It is drawn
                // from the onDraw hook instead.
                val current = if (role == Role.EFFECT) null else anchor.background
                val fallbackRadius = when (role) {
                    Role.COMPACT -> ids.compactRadius
                    Role.EFFECT -> Float.NaN
                    // AOSP has no radius dimen, so 24 dp is used. At density 3 that gives 72 px.
                    Role.AOSP -> 24f * density
                    else -> ids.expandedRadius
                }
                val replacement = Plate(anchor, current, role, fallbackRadius)
                plate = replacement
                if (role != Role.EFFECT) {
                    anchor.background = replacement
                    // Replacing a View's background clears the old drawable's callback. Pointing
                    // it back at the wrapper keeps the stock drawable's invalidations redrawing
                    // the plate.
                    current?.callback = replacement
                }
            }
            // Only the active panel, and never an AOSP one, asks the backdrop to track its anchor.
            if (active === this && role != Role.AOSP) {
                backdrop.observe(anchor, true)
            }
            invalidate()
        }

        /**
         * Checked in this order: AOSP root, expanded stroke, dual stroke when shown, effect view
         * when shown, and the compact seekbar otherwise.
         */
        private fun findAnchor(decor: View): Pair<View?, Role> {
            if (aospRoot != 0) {
                return decor.findViewById<View>(aospRoot) to Role.AOSP
            }
            if (expanded) {
                val background = decor.findViewById<View>(ids.expanded)
                // The stroke view inside the expanded background is the anchor. If the background
                // is missing this yields null, and update restores.
                return background?.findViewById<View>(ids.stroke) to Role.EXPANDED
            }
            val dual = decor.findViewById<View>(ids.dual)
            if (dual?.isShown == true) {
                return dual.findViewById<View>(ids.stroke) to Role.DUAL
            }
            if (ids.effect != 0) {
                val effect = decor.findViewById<View>(ids.effect)
                if (effect?.isShown == true) return effect to Role.EFFECT
            }
            return decor.findViewById<View>(ids.compact) to Role.COMPACT
        }

        fun invalidate() {
            plate?.invalidatePlate()
        }

        /**
         * Bounds follow the effect view's current size on every draw, because this plate is not a
         * background that the view sizes.
         */
        fun drawEffect(target: View, canvas: Canvas) {
            val current = plate?.takeIf { it.matches(target, Role.EFFECT) } ?: return
            current.setBounds(0, 0, target.width, target.height)
            current.draw(canvas)
        }

        fun stop() {
            // A ViewTreeObserver that is no longer alive throws on removal, so only a live one is
            // touched.
            observer?.takeIf { it.isAlive }?.removeOnGlobalLayoutListener(layout)
            observer = null
            decorView.get()?.removeOnAttachStateChangeListener(attach)
            restore()
        }

        /**
         * Puts the stock drawable back and forgets the plate, so the next update builds a fresh
         * one.
         */
        private fun restore() {
            plate?.restore()
            plate = null
        }
    }

    /**
     * Wraps the stock background, so the stock drawing is kept and its outline stays readable.
     */
    private inner class Plate(
        view: View,
        private val stock: Drawable?,
        private val role: Role,
        private val fallbackRadius: Float,
    ) : DrawableWrapper(stock) {
        private val view = WeakReference(view)
        private val radii = FloatArray(8)
        private val outline = Outline()
        private val visibleBounds = Rect()
        private val localToScreen = Matrix()
        private val screenToLocal = Matrix()

        /**
         * An EFFECT plate only has to match view and role. Any other plate must also still be the
         * view's background.
         */
        fun matches(target: View, role: Role): Boolean =
            view.get() === target && this.role == role &&
                (role == Role.EFFECT || target.background === this)

        /**
         * An EFFECT plate has no drawable callback, so it redraws its view directly.
         */
        fun invalidatePlate() {
            if (role == Role.EFFECT) view.get()?.postInvalidateOnAnimation()
            else invalidateSelf()
        }

        /**
         * The stock drawable is put back only if the view still shows this plate, so a background
         * set by someone else is left alone.
         */
        fun restore() {
            val current = view.get()
            if (current?.background === this) current.background = stock
        }

        /**
         * Falls back to the stock drawing when the view is gone, strength is zero or less, the
         * canvas is not hardware accelerated, or the bounds are empty.
         */
        override fun draw(canvas: Canvas) {
            val target = view.get()
            val alpha = currentStrength()
            if (target == null || alpha <= 0 ||
                !canvas.isHardwareAccelerated || bounds.isEmpty
            ) {
                super.draw(canvas)
                return
            }
            // Compact and AOSP keep their stock background underneath. The other roles draw glass
            // only.
            if (role == Role.COMPACT || role == Role.AOSP) {
                super.draw(canvas)
            }
            outline.setEmpty()
            stock?.getOutline(outline)
            // Uses the stock outline's rectangle when it has one, and the drawable bounds
            // otherwise.
            if (!outline.getRect(visibleBounds) || visibleBounds.isEmpty) visibleBounds.set(bounds)
            val maximum = min(visibleBounds.width(), visibleBounds.height()) / 2f
            val outlineRadius = outline.radius
            // A positive outline radius wins, and zero is accepted except for AOSP. Otherwise
            // fallbackRadius is used. NaN and infinite values become null, so on a 300x120 rect a
            // NaN fallback gives 60, and a fallback of 80 is capped at 60.
            val radius = (outlineRadius.takeIf { it > 0f || (it == 0f && role != Role.AOSP) }
                ?: fallbackRadius).takeIf { abs(it) <= Float.MAX_VALUE }
                ?.coerceAtMost(maximum) ?: maximum
            radii.fill(radius)
            val dark = dark(target)
            val local = visibleBounds
            val left = local.left.toFloat()
            val top = local.top.toFloat()
            val right = local.right.toFloat()
            val bottom = local.bottom.toFloat()
            // Maps the view into screen space. Its inverse lets the backdrop map screen samples
            // back. A non-invertible matrix skips refraction.
            localToScreen.reset()
            target.transformMatrixToGlobal(localToScreen)
            // The AOSP panel gets the surface only, with no refraction.
            val refractionDrawn = role != Role.AOSP && localToScreen.invert(screenToLocal) &&
                backdrop.draw(
                    canvas = canvas,
                    screenX = 0f,
                    screenY = 0f,
                    left = left,
                    top = top,
                    right = right,
                    bottom = bottom,
                    radii = radii,
                    strength = alpha,
                    dark = dark,
                    tint = material.tintFactor,
                    opacity = alpha * 0.014f,
                    screenToLocal = screenToLocal,
                )
            // Draws the surface as a solid fill only when refraction was not drawn. Strength 50
            // gives a backdrop opacity of 0.7 above.
            material.drawSurface(
                canvas = canvas,
                left = left,
                top = top,
                right = right,
                bottom = bottom,
                radii = radii,
                strength = alpha,
                dark = dark,
                fill = !refractionDrawn,
                rim = true,
                profile = GlassMaterial.Profile.VOLUME,
            )
            // The first draw of each role is logged, and so is the first refracted one.
            if (drawn.add(role)) HookEntry.log("GLASS_VOLUME_PANEL_DRAWN ${role.name}")
            if (refractionDrawn && refracted.add(role)) {
                HookEntry.log("GLASS_VOLUME_PANEL_REFRACTION ${role.name}")
            }
            // Called after every glass draw, but not on the stock-only fallback.
            onDrawn()
        }
    }

    private companion object {
        /**
         * The plugin package that owns the volume_star resources and window classes.
         */
        const val SOUND_ASSISTANT = "com.samsung.android.soundassistant"
        /**
         * Settings.System key read as an int, where any non-zero value forces strength to 0.
         */
        const val REDUCE_TRANSPARENCY = "accessibility_reduce_transparency"
    }
}
