/*
 * Hooks the window shell's picture-in-picture menu so that, on the default display, the menu's
 * surface is set to alpha 0 while the menu is closed and shows nothing. Its surface goes back to
 * alpha 1 when the menu opens, detaches or the feature shuts down. The constructor resolves the
 * needed members by reflection, adopts a menu view already attached as a windowless root, and
 * hooks the controller's attach to pick up new ones. watch adds an attach listener, which adds
 * layout and pre-draw listeners, each calling update. The retired flag stops all work after close,
 * and any exception inside safely triggers close.
 */
package net.renvezo.galaxyglass

import android.view.Display
import android.view.SurfaceControl
import android.view.View
import android.view.ViewTreeObserver
import java.lang.ref.WeakReference
import net.renvezo.galaxyglass.compat.DexSymbols

@Suppress("PrivateApi")
internal class HiddenPipMenuSurface(loader: ClassLoader) :
    ViewTreeObserver.OnGlobalLayoutListener,
    ViewTreeObserver.OnPreDrawListener,
    View.OnAttachStateChangeListener {

    /**
     * Every reflective lookup below runs during construction, so a missing class or member throws
     * from the constructor instead of going through safely.
     */
    private val controller = DexSymbols.findClass(
        "com.android.wm.shell.pip2.phone.PhonePipMenuController",
        loader,
    )
    private val menuField = controller.getDeclaredField("mPipMenuView").apply { isAccessible = true }
    private val menuType = menuField.type.asSubclass(View::class.java)
    private val menuState = menuType.getDeclaredField("mMenuState").apply { isAccessible = true }
    private val pendingState =
        menuType.getDeclaredField("mPendingMenuState").apply { isAccessible = true }
    private val settingsButton =
        menuType.getDeclaredField("mSettingsButton").apply { isAccessible = true }
    private val menuController = menuType.getDeclaredField("mController").apply { isAccessible = true }
    private val systemWindows =
        controller.getDeclaredField("mSystemWindows").apply { isAccessible = true }
    private val menuSurface = systemWindows.type
        .getDeclaredMethod("getViewSurface", View::class.java)
        .apply { isAccessible = true }
    private val viewRoot = View::class.java.getMethod("getViewRootImpl")

    /**
     * Weak references let a discarded menu view or observer be collected; a cleared reference
     * reads as null, and update then returns early.
     */
    private var menu = WeakReference<View?>(null)
    private var observer = WeakReference<ViewTreeObserver?>(null)
    /**
     * The surface currently held at alpha 0, or null; restore sets it back to 1 and clears it.
     */
    private var suppressed: SurfaceControl? = null
    /**
     * Keeps the exclusion log line to once per instance.
     */
    private var reported = false
    private var retired = false

    init {
        // Pick up a menu view that is already attached as a windowless root.
        val manager = DexSymbols.findClass("android.view.WindowManagerGlobal")
        val global = manager.getMethod("getInstance").invoke(null)
        val roots = manager.getDeclaredField("mWindowlessRoots").apply { isAccessible = true }
        val lock = checkNotNull(
            manager.getDeclaredField("mLock").apply { isAccessible = true }.get(global),
        )
        val getView = viewRoot.returnType.getMethod("getView")
        // The list is copied under the manager's lock and scanned outside it; only a root whose
        // view class is exactly the menu type matches, not a subclass.
        val existing = synchronized(lock) { (roots.get(global) as List<*>).toList() }
            .asSequence()
            .mapNotNull { getView.invoke(it) as? View }
            .firstOrNull { it.javaClass == menuType }

        ModernHook.aroundMethod(
            controller.getDeclaredMethod("attach", SurfaceControl::class.java),
        ) { chain ->
            chain.proceed().also {
                if (!retired) {
                    safely { watch(menuField.get(chain.thisObject) as? View) }
                }
            }
        }
        if (!retired) {
            safely { watch(existing) }
        }
        HookEntry.log("GLASS_PIP_EMPTY_MENU_READY attached=${existing?.isAttachedToWindow == true}")
    }

    private fun watch(view: View?) {
        // Re-watching the same view does nothing; switching views first removes the old listeners
        // and restores the old surface.
        if (menu.get() === view) return
        unwatch()
        if (view?.javaClass != menuType) return
        menu = WeakReference(view)
        view.addOnAttachStateChangeListener(this)
        // The listener only reports later attachments, so an already attached view is handled here
        // directly.
        if (view.isAttachedToWindow) onViewAttachedToWindow(view)
    }

    override fun onViewAttachedToWindow(view: View) {
        if (retired) return
        safely {
            // The observer can differ between attachments, so listeners move only when it changes.
            if (observer.get() !== view.viewTreeObserver) {
                removeObserver()
                view.viewTreeObserver.also {
                    it.addOnGlobalLayoutListener(this)
                    it.addOnPreDrawListener(this)
                    observer = WeakReference(it)
                }
            }
            update()
        }
    }

    override fun onViewDetachedFromWindow(view: View) {
        if (retired) return
        safely {
            removeObserver()
            restore()
        }
    }

    override fun onGlobalLayout() {
        if (retired) return
        safely { update() }
    }

    override fun onPreDraw(): Boolean {
        if (retired) return true
        safely { update() }
        // Returning true lets the frame draw.
        return true
    }

    // Makes the menu surface transparent on the default display while the menu is closed and shows nothing.
    private fun update() {
        val view = menu.get() ?: return
        if (view.display?.displayId != Display.DEFAULT_DISPLAY) return

        // Example: both states 0, view visible, settings button alpha 0.0 gives hidden; the same
        // with alpha 1.0 restores the surface.
        val hidden = menuState.getInt(view) == 0 && pendingState.getInt(view) == 0 &&
            (view.visibility != View.VISIBLE || (settingsButton.get(view) as View).alpha <= 0f)
        if (!hidden) return restore()
        // A valid suppressed surface is left alone, so no transaction is sent on every frame.
        if (suppressed?.isValid == true) return

        val manager = menuController.get(view) ?: return
        val surface = menuSurface.invoke(systemWindows.get(manager), view) as? SurfaceControl ?: return
        if (!surface.isValid) return
        // Here suppressed is null or no longer valid, so this only clears it before the new
        // surface is recorded.
        restore()
        setAlpha(surface, 0f)
        suppressed = surface
        if (!reported) {
            reported = true
            HookEntry.log("GLASS_PIP_EMPTY_MENU_EXCLUDED")
        }
    }

    private fun restore() {
        val surface = suppressed ?: return
        if (surface.isValid) setAlpha(surface, 1f)
        suppressed = null
    }

    private fun setAlpha(surface: SurfaceControl, alpha: Float) {
        // The transaction is applied at once and closed by use.
        SurfaceControl.Transaction().use { it.setAlpha(surface, alpha).apply() }
    }

    private fun removeObserver() {
        // Removing listeners from an observer that is no longer alive throws, so a dead observer
        // is skipped.
        observer.get()?.takeIf { it.isAlive }?.apply {
            removeOnGlobalLayoutListener(this@HiddenPipMenuSurface)
            removeOnPreDrawListener(this@HiddenPipMenuSurface)
        }
        observer.clear()
    }

    private fun unwatch() {
        removeObserver()
        menu.get()?.removeOnAttachStateChangeListener(this)
        menu.clear()
        restore()
    }

    fun close() {
        // Set first so every callback and safely return early while unwatch restores the alpha.
        retired = true
        unwatch()
    }

    // On any failure, log once and shut the feature down.
    private fun safely(work: () -> Unit) {
        if (retired) return
        try {
            work()
        } catch (e: Exception) {
            HookEntry.log("GLASS_PIP_EMPTY_MENU_UNAVAILABLE ${e.javaClass.simpleName}")
            // Wrapped so a failure while closing cannot escape the catch handler.
            runCatching { close() }
        }
    }
}
