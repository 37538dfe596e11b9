/*
 * Adds a glass material to SystemUI surfaces by hooking layout inflation, `Dialog.show`, several
 * popup and tooltip `show` methods, the bubble flyout's `onDraw`, notification guts drawing and
 * `ViewGroup` child drawing. Each catalogued root view that is found is given one `Scope`. The
 * scope listens for attach, layout and pre-draw events. On each refresh it works out a visible
 * strength from the lock, unlock, screen and reduce-transparency state, then applies or releases a
 * `GlassSystemSurfaceEffect` on each target view. The scopes share three weak maps: `owners`
 * (which scope claimed a target), `windows` (dialog decor view to window) and `refracting` (view
 * groups that paint the shade backdrop). `observe` and `observeWindow` repost themselves to the
 * main handler, and the draw hooks skip their extra work off the main looper. `close` retires the
 * instance, and `stateForReload` and `reconnect` carry weakly held views and windows across a
 * reload.
 */
package net.renvezo.galaxyglass

import android.app.Application
import android.app.Dialog
import android.database.ContentObserver
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.widget.ListPopupWindow
import android.widget.PopupWindow

import androidx.core.view.OneShotPreDrawListener

import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

import kotlin.math.roundToInt

import net.renvezo.galaxyglass.compat.DexSymbols

internal class GlassSystemSurfaces(
    private val app: Application,
    loader: ClassLoader,
    private val main: Handler,
    private val strength: () -> Int,
    private val lockStrength: () -> Int,
    private val lockScreenVisible: () -> Boolean,
    private val unlocked: () -> Boolean,
    private val refreshUnlock: () -> Unit,
    private val screenOn: () -> Boolean,
    private val material: GlassMaterial,
    private val panelBackdrop: () -> GlassPanelBackdrop?,
    private val canUseShadeBackdrop: Boolean,
    private val onTransparencyChanged: () -> Unit,
    private val onDrawn: () -> Unit,
    private val onLockDrawn: () -> Unit,
    private val onSurface: (String, GlassSurfaceStage) -> Unit,
) {
    /**
     * Set only by `close`. `observe`, `observeWindow`, the transparency observer and the PiP
     * pre-draw path check it, so work already queued on the handler does nothing after retirement.
     */
    @Volatile
    private var retired = false
    /**
     * Assigned only if the Samsung tooltip install succeeds; `refresh` and `close` reach it
     * through null-safe calls.
     */
    private var tips: GlassSamsungTips? = null
    /**
     * Map from layout resource id to surface spec. The inflate hook looks up the inflated id here,
     * and `reconnect` and `observeExistingShade` match specs by name.
     */
    private val catalog = GlassSystemCatalog.resolve(app.resources)
    /**
     * One `Scope` per observed root view, with weak keys so views that are garbage-collected drop
     * out. `observe` checks this map so a view never gets a second scope.
     */
    private val scopes = WeakHashMap<View, Scope>()
    /**
     * Records the scope that claimed each target view. `apply` refuses a target already held by a
     * different scope, so two surfaces never stack effects on one view.
     */
    private val owners = WeakHashMap<View, Scope>()
    /**
     * Dialog decor view to its window. An entry is stored only when an attached dialog scope lives
     * under that decor view, and `Scope.refresh` reads it for native blur.
     */
    private val windows = WeakHashMap<View, WeakReference<Window>>()
    /**
     * Concurrent because `safely` and `reportDrawn` can run on whatever thread inflation happens
     * on. It holds surface names for the first draw, plus names prefixed with "error:" for the
     * first failure, so each is logged once.
     */
    private val loggedSurfaces = ConcurrentHashMap.newKeySet<String>()
    private val loggedRefractions = linkedSetOf<String>()
    /**
     * View groups whose drawing should include the shade backdrop. `Scope.apply` adds
     * shade-backdrop targets here and `release` removes them; the child-draw hooks take a fast
     * path while it is empty.
     */
    private val refracting = WeakHashMap<ViewGroup, Refraction>()
    /**
     * Used as a weak set of attached notification plates so `backdropChanged` can invalidate the
     * ones that are shown.
     */
    private val notificationPlates = WeakHashMap<View, Unit>()
    /**
     * `getIdentifier` yields 0 when the resource does not exist.
     */
    private val artworkId = app.resources.getIdentifier("sec_album_art", "id", app.packageName)
    private val parentPanelId = app.resources.getIdentifier("parentPanel", "id", "android")
    private val samsungParentPanelId = app.resources.getIdentifier("parentPanel", "id", app.packageName)
    /**
     * Cached copy of the accessibility setting, read on draw paths. Only the content observer
     * updates it after construction.
     */
    @Volatile
    private var reduceTransparency = reducedTransparency()
    /**
     * The PiP helpers exist only when shade backdrops are allowed. A construction failure is
     * logged and leaves the helper null, so every caller uses `?.`.
     */
    private val pipControls = if (canUseShadeBackdrop) {
        runCatching { GlassPipControls() }
            .onFailure { HookEntry.log("GLASS_PIP_FEEDBACK_UNAVAILABLE ${it.javaClass.simpleName}") }
            .getOrNull()
    } else {
        null
    }
    private val pipSeekInput = if (canUseShadeBackdrop) GlassPipSeekInput(loader) else null
    private val hiddenPipMenu = if (canUseShadeBackdrop) {
        runCatching { HiddenPipMenuSurface(loader) }
            .onFailure { HookEntry.log("GLASS_PIP_EMPTY_MENU_UNAVAILABLE ${it.javaClass.simpleName}") }
            .getOrNull()
    } else {
        null
    }
    /**
     * Reflective handle on the window's blur-radius field. When it cannot be found,
     * `DialogBlur.apply` always returns false.
     */
    private val blurRadiusField: Field? = runCatching {
        DexSymbols.findClass("com.android.internal.policy.PhoneWindow")
            .getDeclaredField("mBackgroundBlurRadius")
            .apply { isAccessible = true }
    }.getOrNull()
    /**
     * Kept so `close` can unregister the observer.
     */
    private var transparency: ContentObserver? = null

    /**
     * Order: fail fast on an empty catalog, install the inflate and dialog hooks as a pair,
     * install each optional popup or shade hook in isolation, register the setting observer, then
     * scan windows already on screen.
     */
    init {
        check(catalog.isNotEmpty()) { "No SystemUI glass anchors resolved" }
        val inflateId = LayoutInflater::class.java.getMethod(
            "inflate",
            Int::class.javaPrimitiveType,
            ViewGroup::class.java,
            Boolean::class.javaPrimitiveType,
        )
        val showDialog = Dialog::class.java.getMethod("show")
        // When the result is the parent itself, the layout was attached into it, so only the
        // children added since `before` are new. For example, a parent holding 3 children that
        // gains 2 has indices 3 and 4 observed.
        val inflateHook = ModernHook.aroundMethod(inflateId) { frame ->
            val surface = catalog[frame.args[0] as Int] ?: return@aroundMethod frame.proceed()
            val parent = frame.args[1] as? ViewGroup
            val before = parent?.childCount ?: 0
            frame.proceed().also { result ->
                safely(surface.name) {
                    if (parent != null && result === parent) {
                        for (index in before until parent.childCount) observe(parent.getChildAt(index), surface)
                    } else if (result is View) {
                        observe(result, surface)
                    }
                }
            }
        }
        // If the dialog hook cannot be installed, the inflate hook is removed before rethrowing,
        // so a failed constructor does not leave it active.
        try {
            ModernHook.aroundMethod(showDialog) { frame ->
                frame.proceed().also {
                    // Runs after the stock `show`, so the window's decor view can already be
                    // peeked.
                    safely("dialog") { observeWindow((frame.thisObject as Dialog).window) }
                }
            }
        } catch (error: Throwable) {
            inflateHook.unhook()
            throw error
        }
        // Each install below goes through `installPopup`, so a missing class or member only logs
        // and the remaining hooks still install.
        installNativePopups()
        // Tooltip strength falls to 0 whenever `allowsEditorGlass` is false.
        installPopup(SAMSUNG_TOOLTIP) {
            tips = GlassSamsungTips(
                strength = {
                    if (allowsEditorGlass()) strength() else 0
                },
                onDrawn = { reportDrawn(SAMSUNG_TOOLTIP) },
            )
        }
        installPopup(GlassSystemCatalog.BUBBLE_FLYOUT) {
            installBubbleFlyout()
        }
        // Both shade-dependent hook sets install only when shade backdrops are allowed, and each
        // failure is logged independently.
        if (canUseShadeBackdrop) {
            runCatching { installShadeRefraction() }.onFailure {
                HookEntry.log("GLASS_SYSTEM_BACKDROP_UNAVAILABLE ${it.javaClass.simpleName}")
            }
        }
        if (canUseShadeBackdrop) {
            runCatching { installNotificationControls() }.onFailure {
                HookEntry.log("GLASS_NOTIFICATION_CONTROLS_UNAVAILABLE ${it.javaClass.simpleName}")
            }
        }
        // Runs on the main handler. It re-reads the setting, refreshes tooltips and every scope,
        // and then notifies the owner.
        val observer = object : ContentObserver(main) {
            override fun onChange(selfChange: Boolean) {
                if (retired) return
                reduceTransparency = reducedTransparency()
                refresh()
                onTransparencyChanged()
            }
        }
        app.contentResolver.registerContentObserver(
            Settings.System.getUriFor(REDUCE_TRANSPARENCY),
            false,
            observer,
        )
        transparency = observer
        // Picks up views that were inflated before these hooks existed by scanning the live window
        // roots.
        observeExistingShade()
        HookEntry.log("GLASS_SYSTEM_CATALOG_READY layouts=${catalog.size}")
    }

    /**
     * Returns two arrays: pairs of a weak view reference and a surface name, and the weak window
     * references from `windows`. Nothing in it holds a view or window strongly.
     */
    fun stateForReload(): Array<Any?> = arrayOf(
        scopes.map { (view, scope) -> arrayOf<Any?>(WeakReference(view), scope.spec.name) }.toTypedArray(),
        windows.values.toTypedArray(),
    )

    /**
     * Expects the shape produced by `stateForReload`. Malformed entries, collected references and
     * names absent from this catalog are skipped, and views are re-observed through the normal
     * path.
     */
    fun reconnect(saved: Any?) {
        val state = saved as? Array<*> ?: return
        val specs = catalog.values.associateBy(GlassSystemCatalog.Surface::name)
        for (entry in state.getOrNull(0) as? Array<*> ?: emptyArray<Any?>()) {
            val record = entry as? Array<*> ?: continue
            val view = (record.getOrNull(0) as? WeakReference<*>)?.get() as? View ?: continue
            specs[record.getOrNull(1)]?.let { observe(view, it) }
        }
        for (reference in state.getOrNull(1) as? Array<*> ?: emptyArray<Any?>()) {
            // The `continue` inside the argument skips null or collected windows.
            observeWindow((reference as? WeakReference<*>)?.get() as? Window ?: continue)
        }
    }

    /**
     * `retired` is set first so posted `observe` calls and observer callbacks bail out. Each scope
     * then runs its detach handler to restore its effects before the maps are cleared, and each
     * step is wrapped so one failure does not stop the rest.
     */
    fun close() {
        retired = true
        transparency?.let { runCatching { app.contentResolver.unregisterContentObserver(it) } }
        transparency = null
        runCatching { tips?.close() }
        runCatching { hiddenPipMenu?.close() }
        // Works on a snapshot of the map. The listener is removed before the detach handler runs,
        // so a later real detach does not reach the scope again.
        scopes.toList().forEach { (view, scope) ->
            runCatching {
                view.removeOnAttachStateChangeListener(scope)
                scope.onViewDetachedFromWindow(view)
            }.onFailure { HookEntry.log("GLASS_SYSTEM_SCOPE_RETIRE ${it.javaClass.simpleName}") }
        }
        scopes.clear()
        owners.clear()
        windows.clear()
        refracting.clear()
        notificationPlates.clear()
    }

    /**
     * Refreshes a snapshot of the scopes, so a refresh that changes the maps does not disturb the
     * iteration.
     */
    fun refresh() {
        tips?.refresh()
        scopes.values.toList().forEach(Scope::refresh)
    }

    /**
     * Invalidation makes the refraction hooks and the guts `onDraw` hook repaint with the current
     * backdrop; plates are invalidated only when shown.
     */
    fun backdropChanged() {
        refracting.keys.toList().forEach(View::invalidate)
        notificationPlates.keys.toList().filter(View::isShown).forEach(View::invalidate)
    }

    /**
     * Gate for the tooltip and bubble flyout. Unlike `drawShadeBackdrop`, it does not consult
     * `lockScreenVisible`.
     */
    fun allowsEditorGlass(): Boolean =
        !reduceTransparency && unlocked() && screenOn()

    /**
     * The first draw per name reports DRAWN and calls `onDrawn`; later draws are ignored.
     */
    private fun reportDrawn(name: String) {
        if (loggedSurfaces.add(name)) {
            onSurface(name, GlassSurfaceStage.DRAWN)
            onDrawn()
        }
    }

    /**
     * Hooks the flyout's `onDraw` and reads its private fields by reflection. Any missing member
     * throws here, and `installPopup` catches it.
     */
    internal fun installBubbleFlyout() {
        val className = "com.android.wm.shell.bubbles.BubbleFlyoutView"
        val view = DexSymbols.findClass(className, initialize = false, loader = app.classLoader)
        val still = view.getDeclaredField("mPercentStillFlyout").apply { isAccessible = true }
        val dot = view.getDeclaredField("mPercentTransitionedToDot").apply { isAccessible = true }
        val background = view.getDeclaredField("mFloatingBackgroundColor").apply { isAccessible = true }
        val rect = view.getDeclaredField("mBgRect").apply { isAccessible = true }
        val offsetX = view.getDeclaredField("mBgTranslationX").apply { isAccessible = true }
        val offsetY = view.getDeclaredField("mBgTranslationY").apply { isAccessible = true }
        val flyoutRadius = view.getDeclaredField("mCornerRadius").apply { isAccessible = true }
        val dotRadius = view.getDeclaredField("mNewDotRadius").apply { isAccessible = true }
        val draw = view.getDeclaredMethod("onDraw", Canvas::class.java)
        ModernHook.aroundMethod(draw) { frame ->
            val owner = frame.thisObject as View
            val canvas = frame.args[0] as Canvas
            val opacity = strength()
            val window = owner.rootView.layoutParams as? WindowManager.LayoutParams
            // Anything that fails these checks gets only the stock draw: no strength, the editor
            // gate closed, off the main looper, a software canvas, no window params, or a secure
            // window.
            if (
                opacity <= 0 ||
                !allowsEditorGlass() ||
                Looper.myLooper() != main.looper ||
                !canvas.isHardwareAccelerated ||
                window == null ||
                (window.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0
            ) return@aroundMethod frame.proceed()
            // Maps the still fraction from 0.18–0.88 onto 0–1 and then smooths it. For example,
            // still 0.53 gives 0.5, which smooths to 0.5, and with opacity 80 the alpha is 40.
            val visible = ((still.getFloat(owner) - 0.18f) / 0.7f).coerceIn(0f, 1f)
            val presentation = visible * visible * (3f - 2f * visible)
            val alpha = (opacity * presentation).roundToInt()
            val stock = background.getInt(owner)
            // Stops when the glass alpha rounds to 0 or the stock fill is fully transparent.
            val layer = alpha.takeIf { it > 0 && stock ushr 24 != 0 }
                ?: return@aroundMethod frame.proceed()
            // The stock alpha drops by at most 46%, scaled by presentation and opacity. With base
            // 255, presentation 1 and opacity 100 it becomes 138; the `finally` puts the original
            // colour back even if the stock draw throws.
            val base = stock ushr 24
            // Thin the stock fill for the stock draw, then put it back.
            background.setInt(
                owner,
                ((base * (1f - presentation * 0.46f * opacity / 100f)).roundToInt() shl 24) or (0xffffff and stock),
            )
            val result = try {
                frame.proceed()
            } finally {
                background.setInt(owner, stock)
            }
            // The glass is painted after the stock draw, over the thinned fill. The background
            // rect is shifted by its translation.
            safely(GlassSystemCatalog.BUBBLE_FLYOUT) {
                val area = rect.get(owner) as RectF
                if (area.isEmpty) return@safely
                val x = offsetX.getFloat(owner)
                val y = offsetY.getFloat(owner)
                val radiusFraction = dot.getFloat(owner).coerceIn(0f, 1f)
                // Interpolates the corner radius toward the dot as it transitions. For example,
                // corner 20, dot 8 and fraction 0.25 give 15 + 2 = 17.
                val radius = flyoutRadius.getFloat(owner) * (1f - radiusFraction) +
                    dotRadius.getFloat(owner) * radiusFraction
                material.draw(
                    canvas,
                    area.left + x,
                    area.top + y,
                    area.right + x,
                    area.bottom + y,
                    radius,
                    radius,
                    layer,
                    owner.resources.configuration.isNightModeActive,
                    profile = GlassMaterial.Profile.SYSTEM_SURFACE,
                )
                reportDrawn(GlassSystemCatalog.BUBBLE_FLYOUT)
            }
            result
        }
    }

    /**
     * Each entry maps a host class name to a surface name. `asSubclass` throws unless the host
     * extends `ListPopupWindow`, which `installPopup` logs.
     */
    private fun installNativePopups() {
        for ((hostName, surfaceName) in GlassSystemCatalog.popupMenus) installPopup(surfaceName) {
            val host = DexSymbols.findClass(hostName, initialize = false, loader = app.classLoader)
                .asSubclass(ListPopupWindow::class.java)
            // For the edit popup, the list view itself is glassed and keeps its fill. Other popups
            // climb to the first ancestor with a visible background, falling back to the list.
            val exact = surfaceName == "quick_panel_edit_popup"
            val show = host.getDeclaredMethod("show")
            ModernHook.aroundMethod(show) { frame ->
                frame.proceed().also {
                    safely(surfaceName) {
                        val popup = frame.thisObject as ListPopupWindow
                        val list = popup.listView ?: return@safely
                        val target = if (exact) list else findPopupPlate(list) ?: list
                        observePopup(target, surfaceName, keepFill = exact)
                    }
                }
            }
        }
        // The tooltip window is read after `showToolTip` returns and handled only if it is
        // actually showing and has a plate.
        installPopup(GlassSystemCatalog.QS_TOOLTIP) {
            val host = DexSymbols.findClass(
                "com.android.systemui.qs.buttons.QSTooltipWindow",
                initialize = false,
                loader = app.classLoader,
            )
            val tip = host.getDeclaredField("mTipWindow").apply { isAccessible = true }
            val show = host.getDeclaredMethod(
                "showToolTip",
                View::class.java,
                Int::class.javaPrimitiveType,
            )
            ModernHook.aroundMethod(show) { frame ->
                frame.proceed().also {
                    safely(GlassSystemCatalog.QS_TOOLTIP) {
                        val popup = tip.get(frame.thisObject) as? PopupWindow ?: return@safely
                        if (!popup.isShowing) return@safely
                        val target = popup.contentView?.let(::findPopupPlate) ?: return@safely
                        observePopup(target, GlassSystemCatalog.QS_TOOLTIP)
                    }
                }
            }
        }
    }

    /**
     * Runs `install` immediately; any throwable, including missing classes, is logged with the
     * surface name.
     */
    private fun installPopup(name: String, install: () -> Unit) {
        runCatching(install).onFailure {
            HookEntry.log("GLASS_SYSTEM_POPUP_UNAVAILABLE $name ${it.javaClass.simpleName}")
        }
    }

    /**
     * Checks the view itself first, then its ancestors. A `ColorDrawable` with zero alpha counts
     * as no fill, and null is returned if nothing qualifies.
     */
    private fun findPopupPlate(content: View): View? =
        generateSequence(content) { it.parent as? View }.firstOrNull { view ->
            val fill = view.background
            fill != null && !(fill is ColorDrawable && fill.color ushr 24 == 0)
        }

    /**
     * Builds a one-off spec with a single target whose id 0 means the observed view itself, using
     * a 22dp corner.
     */
    private fun observePopup(view: View, name: String, keepFill: Boolean = false) {
        observe(
            view,
            GlassSystemCatalog.Surface(
                name,
                listOf(GlassSystemCatalog.Target(id = 0, cornerDp = 22, keepFill = keepFill)),
                false,
                false,
                null,
            ),
        )
    }

    /**
     * Hooks `NotificationGuts.onDraw` after the stock draw, only for views whose scope is a PLATE.
     * The glass is drawn into the visible clip band, and the resulting stage is also reported for
     * shown child scopes marked CONTENT.
     */
    private fun installNotificationControls() {
        val guts = DexSymbols.findClass(
            "com.android.systemui.statusbar.notification.row.NotificationGuts",
            initialize = false,
            loader = app.classLoader,
        )
        val draw = guts.getDeclaredMethod("onDraw", Canvas::class.java)
        val background = guts.getDeclaredField("mBackground").apply { isAccessible = true }
        val actualHeight = guts.getDeclaredField("mActualHeight").apply { isAccessible = true }
        val clipTop = guts.getDeclaredField("mClipTopAmount").apply { isAccessible = true }
        val clipBottom = guts.getDeclaredField("mClipBottomAmount").apply { isAccessible = true }
        val plate = Rect()
        ModernHook.aroundMethod(draw) { frame ->
            frame.proceed().also {
                if (Looper.myLooper() != main.looper) return@aroundMethod it
                val owner = frame.thisObject as ViewGroup
                val scope = scopes[owner] ?: return@aroundMethod it
                if (scope.spec.notificationControls != GlassSystemCatalog.NotificationControls.PLATE) {
                    return@aroundMethod it
                }
                safely(scope.spec.name) {
                    val level = scope.visibleStrength(owner)
                    if (level <= 0) return@safely
                    val stock = background.get(owner) as? Drawable ?: return@safely
                    // The band runs from the clip top to the actual height minus the clip bottom.
                    // For example, clipTop 10, actualHeight 300, clipBottom 20, width 400 and
                    // height 250 give 0,10,400,280, which the intersect cuts to 0,10,400,250.
                    plate.set(
                        0,
                        clipTop.getInt(owner).coerceAtLeast(0),
                        owner.width,
                        actualHeight.getInt(owner) - clipBottom.getInt(owner).coerceAtLeast(0),
                    )
                    // `intersect` returns false when the band lies outside the view, and nothing
                    // is drawn.
                    if (!plate.intersect(0, 0, owner.width, owner.height)) return@safely
                    val canvas = frame.args[0] as Canvas
                    val stage = scope.drawNotificationControls(owner, canvas, plate, stock, level)
                    for (index in 0 until owner.childCount) {
                        val child = owner.getChildAt(index)
                        val childScope = scopes[child] ?: continue
                        if (
                            child.isShown &&
                            childScope.spec.notificationControls ==
                            GlassSystemCatalog.NotificationControls.CONTENT
                        ) onSurface(childScope.spec.name, stage)
                    }
                }
            }
        }
    }

    /**
     * Two hooks on every `ViewGroup`. `dispatchDraw` paints the backdrop beneath all children for
     * non-media plates, or for media plates without visible artwork. `drawChild` paints it right
     * after the artwork child for media plates, so it lands above the art but below later
     * children.
     */
    private fun installShadeRefraction() {
        val childDraw = ViewGroup::class.java.getDeclaredMethod(
            "dispatchDraw",
            Canvas::class.java,
        )
        val childLayer = ViewGroup::class.java.getDeclaredMethod(
            "drawChild",
            Canvas::class.java,
            View::class.java,
            Long::class.javaPrimitiveType,
        )
        val childDrawHook = ModernHook.aroundMethod(childDraw) { frame ->
            if (Looper.myLooper() == main.looper && refracting.isNotEmpty()) {
                val owner = frame.thisObject as ViewGroup
                val plate = refracting[owner]
                if (plate != null && (!plate.media || owner.findViewById<View>(artworkId)?.isShown != true)) {
                    owner.drawShadeBackdrop(frame.args[0] as Canvas, plate)
                }
                frame.proceed()
            } else {
                frame.proceed()
            }
        }
        // Same rollback as the constructor: if the second hook fails, the first is removed before
        // rethrowing.
        try {
            ModernHook.aroundMethod(childLayer) { frame ->
                if (Looper.myLooper() != main.looper || refracting.isEmpty()) return@aroundMethod frame.proceed()
                val owner = frame.thisObject as ViewGroup
                val plate = refracting[owner]
                frame.proceed().also {
                    if (
                        plate?.media == true &&
                        (frame.args[1] as View).id == artworkId
                    ) owner.drawShadeBackdrop(frame.args[0] as Canvas, plate)
                }
            }
        } catch (error: Throwable) {
            childDrawHook.unhook()
            throw error
        }
    }

    /**
     * Gates beyond the plate itself: a panel backdrop must exist, the device must be unlocked with
     * the lock screen hidden and the screen on, transparency must not be reduced, and the window
     * must not be secure. Media plates pass a lower factor. Only the first successful refraction
     * per name is logged and reported.
     */
    private fun ViewGroup.drawShadeBackdrop(canvas: Canvas, plate: Refraction) = safely(plate.name) {
        val panel = panelBackdrop() ?: return@safely
        if (!unlocked() || lockScreenVisible() || !screenOn() || reduceTransparency) return@safely
        val window = rootView.layoutParams as? WindowManager.LayoutParams ?: return@safely
        if ((window.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0) return@safely
        if (plate.effect.drawBackdrop(this, canvas, panel, if (plate.media) 0.46f else 0.78f) &&
            loggedRefractions.add(plate.name)
        ) {
            HookEntry.log("GLASS_SYSTEM_SURFACE_REFRACTION ${plate.name}")
            onSurface(plate.name, GlassSurfaceStage.REFRACTED)
        }
    }

    /**
     * Safe to call twice for one view. Calls from other threads are reposted to the main handler.
     * If the view is already attached, the attach handler runs at once, since the listener would
     * only fire on a later attach.
     */
    private fun observe(view: View, spec: GlassSystemCatalog.Surface) {
        if (retired) return
        if (Looper.myLooper() != main.looper) {
            main.post { safely(spec.name) { observe(view, spec) } }
            return
        }
        if (scopes.containsKey(view)) return
        onSurface(spec.name, GlassSurfaceStage.FOUND)
        Scope(view, spec).also { observer ->
            scopes[view] = observer
            view.addOnAttachStateChangeListener(observer)
            if (view.isAttachedToWindow) observer.onViewAttachedToWindow(view)
        }
    }

    /**
     * A window is recorded only when an attached dialog scope shares its decor view; those scopes
     * are then refreshed so blur can be applied.
     */
    private fun observeWindow(window: Window?) {
        if (retired) return
        if (Looper.myLooper() != main.looper) {
            main.post { safely("dialog") { observeWindow(window) } }
            return
        }
        if (window == null) return
        val root = window.peekDecorView() ?: return
        val dialogs = scopes.values.filter { scope ->
            scope.spec.dialog && scope.view.get()?.let { it.isAttachedToWindow && it.rootView == root } == true
        }
        if (dialogs.isEmpty()) return
        windows[root] = WeakReference(window)
        dialogs.forEach(Scope::refresh)
    }

    /**
     * Reads the live root views through `WindowManagerGlobal` by reflection. Chips are searched in
     * every root, while the lock screen, panel plate, detail, media and footer views are searched
     * only under the shade root.
     */
    private fun observeExistingShade() = safely("existing shade") {
        val specs = catalog.values.associateBy(GlassSystemCatalog.Surface::name)
        val globalClass = DexSymbols.findClass("android.view.WindowManagerGlobal")
        val global = globalClass.getMethod("getInstance").invoke(null)
        val views = globalClass.getMethod("getWindowViews").invoke(global) as? List<*> ?: return@safely
        for (root in views.filterIsInstance<View>()) {
            for (name in EXISTING_CHIPS) {
                specs[name]?.let { spec ->
                    root.findViewById<View>(spec.targets.single().id)?.let { observe(it, spec) }
                }
            }
            if (root.javaClass.name != SHADE_ROOT) continue
            for ((name, idName) in EXISTING_LOCKSCREEN) {
                specs[name]?.let { spec -> root.findShadeView(idName)?.let { observe(it, spec) } }
            }
            for ((name, idName) in EXISTING_PANEL_PLATES) {
                specs[name]?.let { spec -> root.findShadeView(idName)?.let { observe(it, spec) } }
            }
            root.findShadeView("qs_detail_container")?.let { view ->
                specs["sec_qs_detail_container"]?.let { observe(view, it) }
            }
            root.findShadeView("sec_qs_media_controls")?.let { view ->
                val name = if (root.findShadeView("sec_qs_media_drag_and_drop") != null) {
                    "oneui_90_sec_media_view"
                } else {
                    "sec_media_view"
                }
                specs[name]?.let { observe(view, it) }
            }
            // The footer is found by walking up from its dismiss text to the first ancestor of the
            // footer class.
            root.findShadeView("dismiss_text")?.let { text ->
                generateSequence(text) { it.parent as? View }
                    .firstOrNull { it.javaClass.name == SHADE_FOOTER }
            }?.let { footer -> specs["notification_2025_footer"]?.let { observe(footer, it) } }
        }
    }

    /**
     * Resolves the id by name in the app package; an unknown name returns null rather than
     * searching for id 0.
     */
    private fun View.findShadeView(name: String): View? =
        app.resources.getIdentifier(name, "id", app.packageName)
            .takeIf { it != 0 }
            ?.let { findViewById<View>(it) }

    /**
     * A missing setting reads as 0, which means off.
     */
    private fun reducedTransparency(): Boolean =
        Settings.System.getInt(app.contentResolver, REDUCE_TRANSPARENCY, 0) != 0

    /**
     * Catches only `Exception`, so errors still propagate. The first failure per name is logged,
     * because of the "error:" key in `loggedSurfaces`.
     */
    private fun safely(name: String, work: () -> Unit) {
        try {
            work()
        } catch (error: Exception) {
            if (loggedSurfaces.add("error:$name")) {
                HookEntry.log("GLASS_SYSTEM_SURFACE_UNAVAILABLE $name ${error.javaClass.simpleName}")
            }
        }
    }

    /**
     * Tracks one observed root: it keeps a per-target effect map and a dialog blur, and acts as
     * the listener for attach, layout, pre-draw and global layout events on that root.
     */
    private inner class Scope(
        root: View,
        val spec: GlassSystemCatalog.Surface,
    ) : View.OnAttachStateChangeListener,
        View.OnLayoutChangeListener,
        ViewTreeObserver.OnPreDrawListener,
        ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * Weak reference because `scopes` holds this scope strongly as a value of a `WeakHashMap`;
         * a strong reference back to its key would keep the view alive.
         */
        val view = WeakReference(root)
        private val effects = WeakHashMap<View, GlassSystemSurfaceEffect>()
        private val blur = DialogBlur()
        /**
         * Created only when a PLATE scope first draws notification controls.
         */
        private val notificationEffect by lazy {
            GlassSystemSurfaceEffect(material, powerActionIcon = false)
        }
        /**
         * Highest stage reported so far. Stages compare by enum order, so each upgrade is reported
         * once.
         */
        private var notificationStage = GlassSurfaceStage.FOUND
        private var firstDraw: OneShotPreDrawListener? = null
        private var panelObserver: ViewTreeObserver? = null
        /**
         * -1 means unknown, so the first global layout always triggers a refresh.
         */
        private var panelStrength = -1
        private val hasPipButtons = spec.targets.any(GlassSystemCatalog.Target::pipButton)
        private val isPipMenu = spec.name == "pip_menu" || spec.name == "sem_pip_menu"
        private var checkedPipUnlock = false
        private var pipProgress: GlassPipProgress? = null
        private var pipProgressAttempts = 0

        /**
         * Also registers a pre-draw listener for PiP menus and panel plates. The tree observer is
         * saved so the same one is unregistered on detach, and a one-shot pre-draw refresh
         * replaces any pending one.
         */
        override fun onViewAttachedToWindow(view: View) {
            if (spec.notificationControls == GlassSystemCatalog.NotificationControls.PLATE) {
                notificationPlates[view] = Unit
            }
            view.addOnLayoutChangeListener(this)
            view.viewTreeObserver.let { observer ->
                observer.addOnGlobalLayoutListener(this)
                if (isPipMenu || spec.name in EXISTING_PANEL_PLATES) observer.addOnPreDrawListener(this)
                panelObserver = observer
            }
            firstDraw?.removeListener()
            firstDraw = OneShotPreDrawListener.add(view) { refresh() }
        }

        /**
         * Undoes the attach registrations and resets the PiP state so the next attach retries from
         * scratch, then releases every effect and the blur.
         */
        override fun onViewDetachedFromWindow(view: View) {
            firstDraw?.removeListener()
            firstDraw = null
            if (spec.notificationControls == GlassSystemCatalog.NotificationControls.PLATE) {
                notificationPlates.remove(view)
            }
            view.removeOnLayoutChangeListener(this)
            // Removing listeners from a dead `ViewTreeObserver` throws, hence the `isAlive` check.
            panelObserver?.takeIf(ViewTreeObserver::isAlive)?.let { observer ->
                observer.removeOnGlobalLayoutListener(this)
                if (isPipMenu || spec.name in EXISTING_PANEL_PLATES) observer.removeOnPreDrawListener(this)
            }
            panelObserver = null
            panelStrength = -1
            pipProgress?.close()
            pipProgress = null
            pipProgressAttempts = 0
            checkedPipUnlock = false
            restore()
        }

        /**
         * Panel plates re-check their strength every frame. PiP menus try to attach progress on up
         * to 30 frames while visible, log once when that limit is reached, and refresh artwork for
         * current targets. Returning true never cancels a draw.
         */
        override fun onPreDraw(): Boolean {
            if (spec.name in EXISTING_PANEL_PLATES) onGlobalLayout()
            if (isPipMenu && !retired) {
                val root = view.get()
                if (
                    pipProgress == null &&
                    pipProgressAttempts < MAX_PIP_PROGRESS_ATTEMPTS &&
                    root != null &&
                    visibleStrength(root) > 0
                ) {
                    pipProgressAttempts++
                    pipProgress = GlassPipProgress.attach(root, pipSeekInput) {
                        !retired && visibleStrength(root) > 0
                    }
                    if (pipProgress == null && pipProgressAttempts == MAX_PIP_PROGRESS_ATTEMPTS) {
                        HookEntry.log("GLASS_PIP_PROGRESS_NOT_ATTACHED")
                    }
                }
                pipProgress?.updateVisibility()
                for (target in effects.keys) pipControls?.refreshArtwork(target)
            }
            return true
        }

        /**
         * Refreshes only when the strength changed or, for visible PiP buttons, when target
         * visibility no longer matches which targets hold effects.
         */
        override fun onGlobalLayout() {
            val root = view.get() ?: return
            val state = visibleStrength(root)
            if (
                state != panelStrength ||
                (hasPipButtons && state > 0 && pipTargetsChanged(root))
            ) refresh()
        }

        /**
         * True when any present target's visibility (shown, with a nonzero size) differs from
         * whether it currently has an effect. Targets missing from the tree are skipped.
         */
        private fun pipTargetsChanged(root: View): Boolean {
            val targets = spec.targets
            if (targets.isEmpty()) return false
            for (target in targets) {
                val candidate = if (target.id == 0) {
                    root
                } else {
                    root.findViewById<View>(target.id) ?: continue
                }
                val visible = candidate.isShown && candidate.width > 0 && candidate.height > 0
                if (visible != effects.containsKey(candidate)) return true
            }
            return false
        }

        override fun onLayoutChange(
            v: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int,
        ) {
            refresh()
        }

        /**
         * Lock-screen specs, and media layouts nested in the lock media container while locked,
         * use the lock strength only while locked. Everything else is 0 while locked or not
         * unlocked. The result is then forced to 0 unless transparency is normal, the screen is
         * on, the root is attached and shown, and its window params exist and are not secure.
         */
        fun visibleStrength(root: View): Int {
            val locked = lockScreenVisible()
            val useLockStrength = spec.lockScreen ||
                (
                    locked &&
                    spec.name in MEDIA_LAYOUTS &&
                    generateSequence(root.parent as? View) { it.parent as? View }
                        .any { it.javaClass.name == LOCK_MEDIA_CONTAINER }
                    )
            val level = when {
                useLockStrength -> if (locked) lockStrength() else 0
                locked || !unlocked() -> 0
                else -> strength()
            }
            return level.takeIf {
                it > 0 &&
                    !reduceTransparency &&
                    screenOn() &&
                    root.isAttachedToWindow &&
                    root.isShown &&
                    ((root.rootView.layoutParams as? WindowManager.LayoutParams)
                        ?.flags?.and(WindowManager.LayoutParams.FLAG_SECURE) == 0)
            } ?: 0
        }

        /**
         * Reports REFRACTED when the effect drew with a panel backdrop, otherwise DRAWN. Only an
         * upgrade over the stored stage notifies the owner.
         */
        fun drawNotificationControls(
            root: ViewGroup,
            canvas: Canvas,
            bounds: Rect,
            stock: Drawable,
            level: Int,
        ): GlassSurfaceStage {
            val stage = if (
                notificationEffect.drawNotificationControls(
                    root,
                    canvas,
                    bounds,
                    stock,
                    level,
                    panelBackdrop(),
                )
            ) GlassSurfaceStage.REFRACTED else GlassSurfaceStage.DRAWN
            if (stage > notificationStage) {
                notificationStage = stage
                onSurface(spec.name, stage)
                onDrawn()
            }
            return stage
        }

        /**
         * For PiP button specs that look locked while the lock screen is hidden, the unlock state
         * is re-queried once per attach.
         */
        fun refresh() = safely(spec.name) {
            val root = view.get() ?: return@safely
            if (hasPipButtons && !checkedPipUnlock && !unlocked() && !lockScreenVisible() &&
                root.width > 0 && root.isShown && screenOn()
            ) {
                checkedPipUnlock = true
                refreshUnlock()
            }
            val level = visibleStrength(root)
            panelStrength = level
            // Notification control scopes are painted by the guts draw hook, so here PLATE roots
            // are only invalidated and no effects are applied.
            if (spec.notificationControls != null) {
                if (spec.notificationControls == GlassSystemCatalog.NotificationControls.PLATE) {
                    root.invalidate()
                }
                return@safely
            }
            if (level <= 0) {
                restore()
                return@safely
            }
            // `touched` collects the targets this pass claimed; `drawn` is true once any target is
            // applied.
            val touched = linkedSetOf<View>()
            var drawn = false
            for (target in spec.targets) drawn = apply(
                target = if (target.id == 0) root else root.findViewById<View>(target.id) ?: continue,
                level = level,
                corner = target.cornerDp,
                kept = touched,
                keepFill = target.keepFill,
                powerActionIcon = target.powerActionIcon,
                shadeBackdrop = target.shadeBackdrop,
                pipButton = target.pipButton,
            ) || drawn

            // Dialog fallback chain when no target drew: first the platform or Samsung parent
            // panel with square corners; then, for floating windows, the decor view; then the
            // panel again with a 24dp corner. Native blur is used only when something drew and the
            // decor view itself is not glassed.
            if (spec.dialog) {
                val dialogView = root.rootView
                val window = windows[dialogView]?.get()
                if (!drawn) {
                    val panel = dialogView.findViewById<View>(parentPanelId)
                        ?: dialogView.findViewById<View>(samsungParentPanelId)
                    if (panel != null) drawn = apply(panel, level, 0, touched)
                    if (!drawn && window?.isFloating == true) {
                        drawn = apply(dialogView, level, 0, touched)
                        if (!drawn && panel != null) drawn = apply(panel, level, 24, touched)
                    }
                }
                if (drawn && window != null && dialogView !in touched) {
                    if (blur.apply(window, level)) {
                        onSurface(spec.name, GlassSurfaceStage.NATIVE_BLUR)
                    }
                } else {
                    blur.restore()
                }
            }
            // Targets from earlier passes that were not claimed this time are released.
            effects.keys.filter { it !in touched }.forEach(::release)
        }

        /**
         * Returns false when another scope owns the target or the effect declines the update. A
         * non-root target gets this scope's layout listener the first time it is claimed.
         */
        private fun apply(
            target: View,
            level: Int,
            corner: Int,
            kept: MutableSet<View>,
            keepFill: Boolean = false,
            powerActionIcon: Boolean = false,
            shadeBackdrop: Boolean = false,
            pipButton: Boolean = false,
        ): Boolean {
            owners[target]?.takeIf { it != this }?.let { return false }
            val effect = effects.getOrPut(target) {
                GlassSystemSurfaceEffect(
                    material,
                    powerActionIcon,
                    pipButton,
                    onDrawn = {
                        if (loggedSurfaces.add(spec.name)) {
                            HookEntry.log("GLASS_SYSTEM_SURFACE_DRAWN ${spec.name}")
                            onSurface(spec.name, GlassSurfaceStage.DRAWN)
                        }
                        (if (lockScreenVisible()) onLockDrawn else onDrawn)()
                    },
                )
            }
            // Only rounded targets are bounded plates, whose compatible stock fill fades under the
            // glass. Corner 0 panels and decor views keep their fill unless their outline is native.
            if (!effect.update(target, level, corner, keepFill, boundedPlate = corner > 0)) return false
            if (pipButton) pipControls?.attach(target, effect)
            if (shadeBackdrop && canUseShadeBackdrop && target is ViewGroup) {
                refracting[target] = Refraction(spec.name, effect, spec.name in MEDIA_LAYOUTS)
            }
            kept += target
            // The root already has the layout listener from the attach handler.
            if (target != view.get() && owners[target] != this) target.addOnLayoutChangeListener(this)
            owners[target] = this
            return true
        }

        private fun restore() {
            effects.keys.toList().forEach(::release)
            blur.restore()
        }

        /**
         * Reverses `apply`: detaches PiP controls, restores the view, drops the layout listener
         * from non-root targets, removes any refraction entry, and clears ownership only if this
         * scope holds it.
         */
        private fun release(target: View) {
            pipControls?.detach(target)
            effects.remove(target)?.restore(target)
            if (target != view.get()) target.removeOnLayoutChangeListener(this)
            (target as? ViewGroup)?.let(refracting::remove)
            if (owners[target] == this) owners.remove(target)
        }
    }

    private data class Refraction(
        val name: String,
        val effect: GlassSystemSurfaceEffect,
        val media: Boolean,
    )

    /**
     * Tracks the one window whose blur radius it set, and clears that radius only if the window
     * still shows the same value.
     */
    private inner class DialogBlur {
        private var owner = WeakReference<Window>(null)
        private var appliedRadius = 0

        /**
         * The radius is (strength × 0.12 + 5) dp; for example, strength 50 at density 2.75 gives
         * 11 × 2.75 = 30.25, which rounds to 30. It backs off when cross-window blur is disabled
         * or a different nonzero radius was set elsewhere, and it returns whether the field now
         * holds its radius.
         */
        fun apply(window: Window, strength: Int): Boolean {
            val radiusField = blurRadiusField ?: return false
            if (owner.get() != window) restore()
            val manager = window.context.getSystemService(WindowManager::class.java)
            val current = radiusField.getInt(window)
            if (manager == null || !manager.isCrossWindowBlurEnabled || (current != 0 && current != appliedRadius)) {
                restore()
                return false
            }
            if (!window.supportsBlur()) return false
            val density = window.context.resources.displayMetrics.density
            val radius = ((strength * 0.12f + 5f) * density).roundToInt()
            if (radius != current) window.setBackgroundBlurRadius(radius)
            owner = WeakReference(window)
            appliedRadius = radius
            return radiusField.getInt(window) == radius
        }

        /**
         * Blur is used only on floating windows whose theme resolves `windowIsTranslucent` to a
         * true boolean.
         */
        private fun Window.supportsBlur(): Boolean {
            val value = TypedValue()
            return isFloating &&
                context.theme.resolveAttribute(android.R.attr.windowIsTranslucent, value, true) &&
                value.type == TypedValue.TYPE_INT_BOOLEAN &&
                value.data != 0
        }

        /**
         * Forgets the window either way, resetting the radius to 0 only if it still equals the
         * radius set here.
         */
        fun restore() {
            val window = owner.get()
            owner.clear()
            if (window != null && appliedRadius > 0) {
                val radiusField = blurRadiusField
                if (radiusField?.getInt(window) == appliedRadius) window.setBackgroundBlurRadius(0)
            }
            appliedRadius = 0
        }
    }

    private companion object {
        const val SHADE_ROOT = "com.android.systemui.shade.NotificationShadeWindowView"
        const val SHADE_FOOTER =
            "com.android.systemui.statusbar.notification.footer.ui.view.FooterView"
        const val REDUCE_TRANSPARENCY = "accessibility_reduce_transparency"
        const val LOCK_MEDIA_CONTAINER =
            "com.android.systemui.statusbar.notification.stack.MediaContainerView"
        val MEDIA_LAYOUTS = setOf("oneui_90_sec_media_view", "sec_media_view")
        const val MAX_PIP_PROGRESS_ATTEMPTS = 30
        val EXISTING_CHIPS = listOf(
            "ongoing_activity_chip_content",
            "sec_ongoing_activity_chip_item",
            "samsung_ongoing_call_chip",
            "samsung_ongoing_cast_chip",
        )
        /**
         * Keys are catalog surface names; values are view id names looked up under the shade root.
         */
        val EXISTING_LOCKSCREEN = mapOf(
            "keyguard_sec_affordance_view_left" to "left_shortcut_area",
            "keyguard_sec_affordance_view_right" to "right_shortcut_area",
            "ongoing_nowbar_view" to "ongoing_activity_nowbar_view",
        )
        val EXISTING_PANEL_PLATES = mapOf(
            "status_bar_notification_dnd_status" to "notification_dnd_status_text_icon_container",
            "qs_panel_multi_sim_preffered_slot" to "qs_multi_sim_preffered_slot",
            "sec_status_bar_notification_shelf" to "notification_shelf_text_area",
        )
    }
}
