/*
 * Computes a visible flag that is true only while three conditions hold. SystemUI's shade window
 * state must show the keyguard, the owner must report interactive, and the reduce-transparency
 * accessibility setting must be off. Showing comes from a hook around the shade controller's apply
 * method, plus a one-time reflective read of the current state posted to the main handler; a hook
 * update seen before that read wins. Whenever visible flips, the changed callback is posted once
 * on the main handler, after any pending post is removed.
 */
package net.renvezo.galaxyglass

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.provider.Settings

import net.renvezo.galaxyglass.compat.DexSymbols

internal class GlassLockScreenState(
    private val context: Context,
    loader: ClassLoader,
    private val main: Handler,
    changed: () -> Unit
) {
    private val resolver = context.contentResolver
    private var showing = false
    private var interactive = false
    /**
     * Read once at construction so visible is correct before the setting first changes.
     */
    private var reduceTransparency =
        Settings.System.getInt(resolver, REDUCE_TRANSPARENCY, 0) != 0
    /**
     * Set by whichever source delivers a state first; it lets the deferred initial read skip
     * itself once a hook update has arrived.
     */
    private var observedWindowState = false
    /**
     * One shared Runnable instance, so removeCallbacks can cancel a pending notification.
     */
    private val dispatchChanged = Runnable { changed() }
    private var transparency: ContentObserver? = null
    init {
        val controllerClass = DexSymbols.findClass(
            "com.android.systemui.shade.NotificationShadeWindowControllerImpl",
            false,
            loader
        )
        val stateClass = DexSymbols.findClass(
            "com.android.systemui.shade.NotificationShadeWindowState",
            false,
            loader
        )
        val keyguardShowing = stateClass.getField("keyguardShowing")
        val statusBarState = stateClass.getField("statusBarState")
        // If any of these boolean fields is true, showing is false: keyguardShowing true with
        // statusBarState KEYGUARD but dozing true still yields false.
        val veto = listOf(
            "keyguardOccluded",
            "bouncerShowing",
            "keyguardNeedsInput",
            "dozing",
            "dreaming",
            "keyguardGoingAway",
            "keyguardFadingAway",
            "qsExpanded",
            "communalVisible",
            "isSwitchingUsers",
            "securedWindow"
        ).map(stateClass::getField)

        // Track the shade window state each time SystemUI applies it.
        val apply = controllerClass.getDeclaredMethod("apply", stateClass)
        // The original apply runs first; the state passed to it is then evaluated, and the
        // original result is returned unchanged. Off the main looper the update is posted, so
        // showing is only written on the main handler's thread.
        ModernHook.aroundMethod(apply) { chain ->
            val result = chain.proceed()
            // A null state throws here, after the original apply has already run.
            val windowState = requireNotNull(chain.args[0])
            val nextShowing = keyguardShowing.getBoolean(windowState) &&
                statusBarState.getInt(windowState) == KEYGUARD &&
                veto.none { it.getBoolean(windowState) }
            if (main.looper.isCurrentThread) observe(nextShowing)
            else main.post { observe(nextShowing) }
            result
        }

        // Read the current state once in case it was applied before the hook was installed;
        // a live update observed first takes precedence.
        main.post {
            // Any reflective failure, such as a missing class, field or method, is caught and only
            // logged.
            if (!observedWindowState) runCatching {
                val dependencyClass = DexSymbols.findClass("com.android.systemui.Dependency", false, loader)
                // A null static instance ends the read without logging, as does the null
                // dependency result below.
                val dependency = dependencyClass.getField("sDependency").get(null) ?: return@runCatching
                val shadeController = DexSymbols.findClass(
                    "com.android.systemui.shade.ShadeController",
                    false,
                    loader
                )
                val dependencyInfrastructure = dependencyClass
                    .getMethod("getDependencyInner", Any::class.java)
                    .invoke(dependency, shadeController)
                    ?: return@runCatching
                val windowController = dependencyInfrastructure.javaClass
                    .getField("mNotificationShadeWindowController")
                    .get(dependencyInfrastructure)
                // Returns without reading if the controller is not the hooked class, or if a hook
                // update has been observed meanwhile.
                if (!controllerClass.isInstance(windowController) || observedWindowState) {
                    return@runCatching
                }
                // Applies the same showing rule as the hook to the controller's current state.
                val current = controllerClass.getField("mCurrentState").get(windowController) ?: return@runCatching
                observe(
                    keyguardShowing.getBoolean(current) &&
                        statusBarState.getInt(current) == KEYGUARD &&
                        veto.none { it.getBoolean(current) }
                )
            }.onFailure {
                HookEntry.log("GLASS_LOCK_SCREEN_INITIAL_STATE_UNAVAILABLE ${it.javaClass.simpleName}")
            }
        }

        // Follow the reduce-transparency accessibility setting.
        val observer = object : ContentObserver(main) {
            // Notifies only when visible actually flips; toggling the setting while the keyguard
            // is hidden changes nothing observable.
            override fun onChange(selfChange: Boolean) {
                val previous = visible
                reduceTransparency = Settings.System.getInt(resolver, REDUCE_TRANSPARENCY, 0) != 0
                if (previous != visible) notifyChanged()
            }
        }
        resolver.registerContentObserver(
            Settings.System.getUriFor(REDUCE_TRANSPARENCY),
            false,
            observer
        )
        transparency = observer
    }

    /**
     * For example, showing true and interactive true with reduce transparency on gives false.
     */
    val visible: Boolean get() = showing && interactive && !reduceTransparency

    /**
     * Clearing the field means a second close finds no observer to unregister.
     */
    fun close() {
        transparency?.let { context.contentResolver.unregisterContentObserver(it) }
        transparency = null
        main.removeCallbacks(dispatchChanged)
    }

    /**
     * Marks that a live state has arrived, so the pending initial read will not overwrite it.
     */
    private fun observe(next: Boolean) {
        observedWindowState = true
        setShowing(next)
    }

    /**
     * interactive starts false, so visible stays false until the owner calls this with true.
     */
    fun setInteractive(value: Boolean) {
        val previous = visible
        interactive = value
        if (previous != visible) notifyChanged()
    }

    private fun setShowing(next: Boolean) {
        val previous = visible
        showing = next
        if (previous != visible) notifyChanged()
    }

    // Coalesces change notifications into a single post on the main handler.
    private fun notifyChanged() {
        // Removing first means several flips before the handler runs produce one callback; for
        // example, interactive going false and back to true while showing gives a single call.
        main.removeCallbacks(dispatchChanged)
        main.post(dispatchChanged)
    }

    private companion object {
        // Status bar state value of the lock screen.
        const val KEYGUARD = 1
        /**
         * A Settings.System key read as an int: any non-zero value counts as on, and a missing key
         * defaults to 0.
         */
        const val REDUCE_TRANSPARENCY = "accessibility_reduce_transparency"
    }
}
