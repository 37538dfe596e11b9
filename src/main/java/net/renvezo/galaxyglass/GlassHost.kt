/*
 * Hosts the glass effect helpers inside one process, either system UI (detected by package name)
 * or a launcher, and connects them to configuration, keyguard, screen and activity events. start()
 * registers listeners on the main looper. read() then fetches the appearance bundle from the
 * config provider on a serial worker, and apply() installs or toggles each feature helper to match
 * it, publishing each feature's state. Helpers read shared fields such as appearance, unlocked,
 * nightMode and screenInteractive through lambdas, so they see the value current at call time.
 * stateForReload() and start(previous) carry helper state across a hot reload by array position,
 * and close() retires the host and releases every helper and registration.
 */
package net.renvezo.galaxyglass

import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.ComponentCallbacks
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.database.ContentObserver
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.Choreographer
import android.view.MotionEvent
import android.view.View
import java.lang.ref.WeakReference
import net.renvezo.galaxyglass.compat.DexSymbols

/**
 * The flags narrow what gets built. In system UI, briefOnly leaves only the notification popups,
 * and systemSurfacesOnly keeps apply() to the system surfaces helper. homeEdgeOnly builds only the
 * launcher edge controls. A non-null dockContract switches the startup gate in start() to the home
 * glass check.
 */
internal class GlassHost(
    private val app: Application,
    private val loader: ClassLoader,
    activity: Activity?,
    private val briefOnly: Boolean = false,
    private val systemSurfacesOnly: Boolean = false,
    private val homeEdgeOnly: Boolean = false,
    private val dockContract: GlassDockContract? = null,
) {
    /**
     * All helper fields are created and changed from callbacks posted to this handler; worker
     * results are posted back here before they touch state.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A serial executor for provider calls and status reports; idleForHotReload() inspects its
     * active count and queue, and close() shuts it down.
     */
    private val worker = BackgroundExecutors.serial("OneUiGlassConfig")
    private val systemUi = app.packageName == "com.android.systemui"
    private val material = GlassMaterial(app.resources.displayMetrics.density)
    internal val keyguard = app.getSystemService(KeyguardManager::class.java)
    private val power = app.getSystemService(PowerManager::class.java)
    private var volumePlugin: VolumePluginDiscovery? = null
    /**
     * Replaced as a whole in apply() rather than mutated; volatile so a read on another thread
     * sees the latest instance.
     */
    @Volatile private var appearance = GlassAppearance()
    /**
     * Becomes true after the first successful read(); until then failed reads are retried, counted
     * by configurationAttempts.
     */
    private var configured = false
    private var configurationAttempts = 0
    internal var nightMode = app.resources.configuration.isNightModeActive
    /**
     * Weak so the host never keeps a finished launcher activity alive; replaced on resume and
     * cleared on destroy by trackHomeActivity().
     */
    internal var homeActivity: WeakReference<Activity> = WeakReference(activity)
    internal var popups: GlassNotificationPopups? = null
    private var quick: GlassQuickTiles? = null
    internal var volume: GlassVolumePanel? = null
    internal var panelBackdrop: GlassPanelBackdrop? = null
    internal var notificationShade: GlassNotificationShade? = null
    internal var systemSurfaces: GlassSystemSurfaces? = null
    private var lockScreenState: GlassLockScreenState? = null
    /**
     * Written by the screen receiver, the shade touch hook, refreshPopupUnlock() and start(); a
     * null KeyguardManager always leaves it false.
     */
    @Volatile internal var unlocked = false
    /**
     * Bumped on every screen broadcast so the asynchronous startup query in trackKeyguard() can
     * tell that its answer is stale.
     */
    internal var screenEventGeneration = 0
    @Volatile private var screenInteractive = false
    internal var cards: GlassNotificationCards? = null
    internal var dock: GlassHomeSurfaces? = null
    private var edgeSettings: GlassLauncherControls? = null
    /**
     * Reload state parked by start() until apply() installs the matching helper, which consumes it
     * and nulls the field.
     */
    private var reconnectHomeControls: Any? = null
    private var reconnectQuickDraws: Any? = null
    private var onReady: (() -> Unit)? = null
    /**
     * Unregister actions added as registrations happen; close() runs them newest first after the
     * helpers.
     */
    private val cleanup = ArrayList<() -> Unit>()
    private var retired = false
    /**
     * Coalesces touch-light requests so at most one frame callback is pending at a time.
     */
    private var drawScheduled = false
    private var shadeTouchInstalled = false
    private val shadeFrame = Choreographer.FrameCallback {
        drawScheduled = false
        if (!retired) refreshPanelSurfaces()
    }
    /**
     * Each touch-light change asks for a redraw, but only on the next frame and only while the
     * host is live.
     */
    internal val shadeLight = GlassTouchLight {
        if (!drawScheduled && !retired) {
            drawScheduled = true
            Choreographer.getInstance().postFrameCallback(shadeFrame)
        }
    }
    /**
     * Features whose install failed; they are reported as UNSUPPORTED and never installed again.
     */
    private val unavailable = LinkedHashSet<String>()
    /**
     * Features that reported a draw since they were last turned off; markDrawn() publishes only
     * the first entry.
     */
    private val drawn = LinkedHashSet<String>()
    /**
     * Last state published per feature, used by publish() to drop repeats.
     */
    private val reported = LinkedHashMap<String, String>()
    /**
     * Highest stage seen per surface name; reportSurface() only moves a surface forward.
     */
    private val surfaceStages = LinkedHashMap<String, GlassSurfaceStage>()

    /**
     * True only after the first configuration, before retirement, with the worker idle and its
     * queue empty, every existing helper idle and no frame pending; absent helpers count as idle.
     */
    fun idleForHotReload(): Boolean =
        configured &&
            !retired &&
            worker.activeCount == 0 &&
            worker.queue.isEmpty() &&
            (popups?.idleForHotReload() ?: true) &&
            (dock?.idleForHotReload() ?: true) &&
            (volume?.idleForHotReload() ?: true) &&
            !drawScheduled

    /**
     * Positions are fixed: 0 system surfaces, 1 edge controls, 2 home activity, 3 dock, 4 quick
     * tiles, 5 volume plugin, 6 appearance bundle, 7 whether a dock contract exists. start() reads
     * 0 to 6 by these same indexes, so both places must change together.
     */
    fun stateForReload(): Array<Any?> =
        arrayOf(
            systemSurfaces?.stateForReload(),
            edgeSettings?.stateForReload(),
            homeActivity,
            dock?.stateForReload(),
            quick?.stateForReload(),
            volumePlugin?.stateForReload(),
            appearance.stateForReload(),
            dockContract != null,
        )

    fun close() {
        // Set first so that posted blocks, frame callbacks and read() replies that arrive later do
        // nothing.
        retired = true
        onReady = null
        // Passing null drops every pending post, including the delayed configuration retries.
        main.removeCallbacksAndMessages(null)
        if (drawScheduled) Choreographer.getInstance().removeFrameCallback(shadeFrame)
        // A helper's redraw requests stop here, since shadeFrame is also removed above when
        // pending.
        shadeLight.clear()
        (listOf<() -> Unit>(
            { popups?.close() },
            { systemSurfaces?.close() },
            { edgeSettings?.close() },
            { dock?.close() },
            { cards?.close() },
            { quick?.close() },
            { volume?.close() },
            { volumePlugin?.close() },
            { lockScreenState?.close() },
            { panelBackdrop?.clear() },
        ) + cleanup.asReversed()).forEach { release ->
            runCatching { release() }.onFailure {
                // Each release runs in its own runCatching, so a helper that throws is only logged
                // and the rest are still released.
                HookEntry.log("GLASS_HELPER_RETIRE ${it.javaClass.simpleName}")
            }
        }
        cleanup.clear()
        // shutdownNow also discards queued status reports and reads that have not started.
        worker.shutdownNow()
    }

    /**
     * ready is invoked once, by read(), the first time a configuration is applied; previous is the
     * array from stateForReload() of the host being replaced.
     */
    fun start(
        previous: Array<Any?>? = null,
        ready: (() -> Unit)? = null,
    ) {
        onReady = ready
        // Leaves before registering anything when the target check fails; onReady stays stored but
        // is never called.
        if (if (dockContract != null) !GlassTargets.canCheckHomeGlass() else !GlassTargets.canCheckSystemGlass()) return
        GlassLightingRuntime.start(app)
        // Edge controls get a level only when home glass is on and the keyguard is known to be
        // unlocked; a missing KeyguardManager yields level 0.
        if (homeEdgeOnly) {
            edgeSettings = GlassLauncherControls(
                context = app,
                loader = loader,
                level = { if (appearance.home && keyguard?.isKeyguardLocked == false) appearance.strength else 0 },
                dark = ::isNight,
                material = material,
                onDrawn = {},
                onSurface = ::reportSurface,
                edgeSettingsOnly = true,
            )
        }
        if (briefOnly) popups = createPopups()
        edgeSettings?.reconnect(previous?.getOrNull(1))
        (previous?.getOrNull(2) as? WeakReference<*>)?.get()?.let { preserved ->
            (preserved as? Activity)?.takeUnless { it.isDestroyed }?.let {
                // A preserved launcher activity is reused only if it has not been destroyed;
                // otherwise the constructor's activity is kept.
                homeActivity = WeakReference(it)
            }
        }
        reconnectHomeControls = previous?.getOrNull(3)
        reconnectQuickDraws = previous?.getOrNull(4)
        // The volume plugin discovery runs only in the full system UI host; a failure is logged
        // and volume then works without a plugin.
        if (systemUi && !briefOnly && !systemSurfacesOnly) {
            volumePlugin = runCatching { VolumePluginDiscovery(loader) }.onFailure {
                HookEntry.log("GLASS_VOLUME_PLUGIN_UNAVAILABLE ${it.javaClass.simpleName}")
            }.getOrNull()
            volumePlugin?.reconnect(previous?.getOrNull(5))
        }
        // When already on the main looper the system helper is built at once; the posted call
        // below is then a no-op because systemSurfaces is set or the feature is marked
        // unavailable.
        if (systemUi && !briefOnly && Looper.myLooper() == main.looper) prepareSystemHelper()
        // The remaining registration runs on the main looper, after the caller returns.
        main.post {
            if (retired) return@post
            if (systemUi && !briefOnly) prepareSystemHelper()
            systemSurfaces?.reconnect(previous?.getOrNull(0))
            // Read again here because the mode may have changed between construction and this
            // post.
            nightMode = app.resources.configuration.isNightModeActive
            val callbacks = object : ComponentCallbacks {
                override fun onConfigurationChanged(configuration: Configuration) {
                    val activeNight = configuration.isNightModeActive
                    // Only a real day/night change triggers a refresh; every other configuration
                    // change is ignored.
                    if (nightMode == activeNight) return
                    nightMode = activeNight
                    refreshSurfaces()
                }

                override fun onLowMemory() = Unit
            }
            app.registerComponentCallbacks(callbacks)
            cleanup.add { app.unregisterComponentCallbacks(callbacks) }
            // Seeds the unlock state once; trackKeyguard() and the touch hook keep it current
            // afterwards.
            unlocked = keyguard?.isKeyguardLocked == false
            if (systemUi) {
                if (!briefOnly && !systemSurfacesOnly) {
                    lockScreenState = runCatching {
                        GlassLockScreenState(app, loader, main, ::refreshLockScreen)
                    }.onFailure {
                        HookEntry.log("GLASS_LOCK_SCREEN_STATE_UNAVAILABLE ${it.javaClass.simpleName}")
                    }.getOrNull()
                }
                trackKeyguard()
            } else if (!homeEdgeOnly) {
                // A launcher host that is not edge-only follows the launcher activity instead of
                // the keyguard.
                trackHomeActivity()
            }
            // The provider URI must be non-null here; requireNotNull throws otherwise.
            val uri = requireNotNull(ConfigProvider.URI)
            val resolver = app.contentResolver
            val observer = object : ContentObserver(main) {
                // Every change notification starts a fresh asynchronous read().
                override fun onChange(selfChange: Boolean) = read()
            }
            resolver.registerContentObserver(uri, false, observer)
            cleanup.add { resolver.unregisterContentObserver(observer) }
            (previous?.getOrNull(6) as? Bundle)?.let { preserved ->
                refreshPopupUnlock()
                // A preserved appearance is applied at once, after refreshing the unlock state, so
                // surfaces return before the provider answers; read() below still replaces it.
                apply(GlassAppearance.read(preserved))
            }
            read()
        }
    }

    private fun trackKeyguard() {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Increments before anything else, so a startup query captured earlier is
                // discarded.
                screenEventGeneration++
                setScreenInteractive(intent.action != Intent.ACTION_SCREEN_OFF)
                // USER_PRESENT means unlocked and SCREEN_OFF means locked; SCREEN_ON asks the
                // keyguard, and a missing KeyguardManager counts as locked.
                unlocked = when (intent.action) {
                    Intent.ACTION_USER_PRESENT -> true
                    Intent.ACTION_SCREEN_OFF -> false
                    else -> keyguard?.isKeyguardLocked == false
                }
                // While locked, touch light and the captured shade backdrop are dropped so nothing
                // from the unlocked shade stays drawn.
                if (!unlocked) {
                    shadeLight.clear()
                    panelBackdrop?.clear()
                }
                cards?.refresh()
                popups?.refresh()
                volume?.refresh()
                systemSurfaces?.refresh()
                notificationShade?.refresh()
            }
        }
        app.registerReceiver(
            receiver,
            IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_USER_PRESENT)
            },
            Context.RECEIVER_NOT_EXPORTED,
        )
        cleanup.add { app.unregisterReceiver(receiver) }
        // Example: generation 0 is captured; if SCREEN_ON arrives before the worker replies, the
        // counter becomes 1 and the stale reply is ignored.
        val generation = screenEventGeneration
        worker.execute {
            // A failed call or missing PowerManager counts as not interactive.
            val interactive = runCatching { power?.isInteractive == true }.getOrDefault(false)
            main.post {
                // A newer screen broadcast already set the state.
                if (generation != screenEventGeneration) return@post
                setScreenInteractive(interactive)
                systemSurfaces?.refresh()
            }
        }
    }

    internal fun setScreenInteractive(interactive: Boolean) {
        // Also forwarded to the lock screen state helper, if it was created, so its visibility
        // tracks the screen.
        screenInteractive = interactive
        lockScreenState?.setInteractive(interactive)
    }

    internal fun refreshLockScreen() {
        // Callback from the lock screen state helper; ignored while lock screen glass is off.
        if (!appearance.lockScreen) return
        cards?.refresh()
        systemSurfaces?.refresh()
    }

    /**
     * False when the lock screen state helper could not be created.
     */
    internal fun lockScreenVisible(): Boolean = lockScreenState?.visible == true

    private fun trackHomeActivity() {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    Intent.ACTION_USER_PRESENT -> dock?.refresh()
                    Intent.ACTION_WALLPAPER_CHANGED -> dock?.wallpaperChanged()
                    Intent.ACTION_SCREEN_OFF -> dock?.clearDockBackdrops()
                }
            }
        }
        app.registerReceiver(
            receiver,
            IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_USER_PRESENT)
                addAction(Intent.ACTION_WALLPAPER_CHANGED)
            },
            Context.RECEIVER_NOT_EXPORTED,
        )
        cleanup.add { app.unregisterReceiver(receiver) }
        val callbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                // Only the two launcher activity classes listed in HOME_ACTIVITY_NAMES are
                // adopted; the dock searches the new decor view and then redraws.
                if (activity.javaClass.name in HOME_ACTIVITY_NAMES) {
                    homeActivity = WeakReference(activity)
                    dock?.find(activity.window.decorView)
                    dock?.refresh()
                }
            }
            override fun onActivityStopped(activity: Activity) {
                // Only the tracked launcher activity clears dock backdrops; other activities
                // stopping are ignored.
                if (homeActivity.get() === activity) dock?.clearDockBackdrops(true)
            }
            override fun onActivityDestroyed(activity: Activity) {
                if (homeActivity.get() === activity) homeActivity.clear()
            }
            override fun onActivityCreated(activity: Activity, state: Bundle?) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
        }
        app.registerActivityLifecycleCallbacks(callbacks)
        cleanup.add { app.unregisterActivityLifecycleCallbacks(callbacks) }
    }

    /**
     * The provider call and bundle parsing run on the worker; the result is applied on the main
     * looper.
     */
    internal fun read() {
        if (retired) return
        worker.execute {
            val result = runCatching {
                app.contentResolver.call(ConfigProvider.URI, "config", null, null)
            }
            // A thrown call, a null reply or a non-Bundle reply all give null, which counts as a
            // failed attempt.
            val next = (result.getOrNull() as? Bundle)?.let(GlassAppearance::read)
            main.post {
                if (!retired && next != null) {
                    configurationAttempts = 0
                    apply(next)
                    if (!configured) {
                        configured = true
                        // onReady fires once and is then dropped, so later reads only apply
                        // changes.
                        onReady?.invoke()
                        onReady = null
                    }
                } else if (!retired && !configured && configurationAttempts < 5) {
                    // Retries only before the first success, at 250 ms shifted by the attempt
                    // count: 250, 500, 1000, 2000 and 4000 ms, then it stops until the observer
                    // fires; after configuration a failed read keeps the old appearance.
                    main.postDelayed({ read() }, 250L shl configurationAttempts++)
                }
            }
        }
    }

    private fun apply(next: GlassAppearance) {
        // Data-class style equality; an unchanged appearance still runs the install checks below
        // but skips the final full refresh.
        val changed = appearance != next
        appearance = next
        // The tint goes into the shared material before any helper is installed or refreshed.
        material.tint = next.tint
        // This host only manages system surfaces; it builds them on demand and refreshes them when
        // the appearance changed.
        if (systemSurfacesOnly) {
            if (next.systemSurfaces) prepareSystemHelper()
            if (changed) systemSurfaces?.refresh()
            return
        }
        if (systemUi && !briefOnly) {
            // Shade touch and the panel backdrop are needed only when some shade feature is on at
            // non-zero strength; otherwise their drawn state is cleared.
            if (next.strength > 0 && (next.quick || next.notifications || next.systemSurfaces)) {
                if (!shadeTouchInstalled) installShadeTouch()
                installPanelBackdrop()
            } else {
                shadeLight.clear()
                panelBackdrop?.clear()
            }
            // update() installs a helper at most once; turning a feature off leaves the helper in
            // place, and its level lambda returns 0.
            update("glass_quick", next.quick, quick != null) {
                installQuickSurfaces()
            }
            update(
                "glass_notifications",
                next.notifications,
                cards != null,
            ) { installNotificationCards() }
            update(
                "glass_lock_screen",
                next.lockScreen,
                lockScreenState != null && systemSurfaces != null && cards != null,
            ) {
                // If the lock screen state helper failed to build, this throws
                // IllegalStateException, which update() catches and reports as UNSUPPORTED.
                checkNotNull(lockScreenState)
                if (systemSurfaces == null) installSystemSurfaces()
                if (cards == null) installNotificationCards()
            }
            // Volume strength is non-zero only while unlocked and with volume glass on.
            update("glass_volume", next.volume, volume != null) {
                volume = GlassVolumePanel(
                    app, loader, main, worker, material, volumePlugin,
                    strength = { if (unlocked && appearance.volume) appearance.strength else 0 },
                    dark = { view ->
                        when (appearance.volumeTheme) {
                            // volumeTheme 1 forces light, 2 forces dark, and any other value
                            // follows the view's own night mode.
                            1 -> false
                            2 -> true
                            else -> view.resources.configuration.isNightModeActive
                        }
                    },
                    refreshUnlock = ::refreshPopupUnlock,
                    onDrawn = { markDrawn("glass_volume") },
                )
            }
            update(
                "glass_system_surfaces",
                next.systemSurfaces,
                systemSurfaces != null,
            ) { installSystemSurfaces() }
            // Quick tiles are built whenever missing, even with quick glass off, because their
            // edit and volume levels are used too; a failure is only logged, and the next apply()
            // tries again.
            if (quick == null) {
                runCatching { installQuickSurfaces() }
                    .onFailure {
                        HookEntry.log("GLASS_COMPOSE_PLATES_UNAVAILABLE ${it.javaClass.simpleName}")
                    }
            }
        } else if (!systemUi && !homeEdgeOnly) {
            // Launcher host: the dock finds the current launcher window if still alive and takes
            // the parked reload state once.
            update("glass_home", next.home, dock != null) {
                dock = GlassHomeSurfaces(
                    app, loader, main, worker,
                    level = { if (appearance.home) appearance.strength else 0 },
                    dark = ::isNight,
                    material = material,
                    onDrawn = { markDrawn("glass_home") },
                    onSurface = ::reportSurface,
                    dockContract = dockContract,
                )
                homeActivity.get()?.takeUnless(Activity::isDestroyed)?.let { activity ->
                    dock?.find(activity.window.decorView)
                }
                dock?.reconnect(reconnectHomeControls)
                reconnectHomeControls = null
            }
        }
        // Helpers that already existed pick up the new appearance only through this refresh.
        if (changed) refreshSurfaces()
    }

    private fun installNotificationCards() {
        // Reuses popups created at start for briefOnly hosts, so a single popup helper exists.
        val sharedPopups = popups ?: createPopups().also { popups = it }
        cards = GlassNotificationCards(
            loader = loader,
            appearance = { appearance },
            unlocked = { unlocked },
            lockScreenVisible = ::lockScreenVisible,
            dark = ::isNight,
            pointer = { shadeLight.pointer },
            material = material,
            backdrop = { panelBackdrop },
            popups = sharedPopups,
            onDrawn = {
                markDrawn("glass_notifications")
            },
            onLockDrawn = {
                reportSurface("lockscreen_notification_card", GlassSurfaceStage.DRAWN)
                markDrawn("glass_lock_screen")
            },
            onShelfDrawn = {
                reportSurface("notification_shelf", GlassSurfaceStage.DRAWN)
                markDrawn("glass_notifications")
            },
        )
    }

    private fun prepareSystemHelper() {
        // Tries once; a failure is recorded under the same key update() uses, so the feature is
        // later reported as UNSUPPORTED and never retried.
        if (systemSurfaces == null && "glass_system_surfaces" !in unavailable) {
            try {
                installSystemSurfaces()
            } catch (exception: Exception) {
                unavailable.add("glass_system_surfaces")
                HookEntry.log(
                    "GLASS_SYSTEM_HELPER_UNAVAILABLE ${exception.javaClass.simpleName}",
                )
            }
        }
    }

    private fun installSystemSurfaces() {
        systemSurfaces = GlassSystemSurfaces(
            app = app,
            loader = loader,
            main = main,
            strength = {
                if (appearance.systemSurfaces) appearance.strength else 0
            },
            lockStrength = {
                if (appearance.lockScreen) appearance.strength else 0
            },
            lockScreenVisible = ::lockScreenVisible,
            unlocked = { unlocked },
            refreshUnlock = ::refreshPopupUnlock,
            screenOn = { screenInteractive },
            material = material,
            panelBackdrop = { panelBackdrop },
            canUseShadeBackdrop = !systemSurfacesOnly,
            onTransparencyChanged = { quick?.refresh() },
            onDrawn = {
                markDrawn("glass_system_surfaces")
            },
            onLockDrawn = {
                markDrawn("glass_lock_screen")
            },
            onSurface = ::reportSurface,
        )
    }

    private fun installQuickSurfaces() {
        val density = app.resources.displayMetrics.density
        quick = GlassQuickTiles(
            loader = loader,
            resources = app.resources,
            level = { if (appearance.quick) appearance.strength else 0 },
            editLevel = {
                if (appearance.systemSurfaces && systemSurfaces?.allowsEditorGlass() == true) {
                    appearance.strength
                } else {
                    0
                }
            },
            volumeLevel = {
                if (appearance.volume) appearance.strength else 0
            },
            dark = ::isNight,
            unlocked = { unlocked },
            pointer = { shadeLight.pointer },
            material = material,
            density = density,
            backdrop = { panelBackdrop },
            onDrawn = {
                markDrawn("glass_quick")
            },
            onEditorDrawn = {
                markDrawn("glass_system_surfaces")
            },
            onVolumeDrawn = {
                markDrawn("glass_volume")
            },
            onSurface = ::reportSurface,
            previousDraws = reconnectQuickDraws,
        )
        // Reload draw state is handed over once.
        reconnectQuickDraws = null
    }

    /**
     * Full redraw of every helper that exists; absent helpers are skipped.
     */
    internal fun refreshSurfaces() {
        quick?.refresh()
        cards?.refresh()
        popups?.refresh()
        notificationShade?.refresh()
        volume?.refresh()
        systemSurfaces?.refresh()
        dock?.refresh()
        edgeSettings?.refresh()
    }

    /**
     * While locked, popups receive a default appearance instead of the configured one.
     */
    private fun createPopups(): GlassNotificationPopups =
        GlassNotificationPopups(
            loader = loader,
            main = main,
            worker = worker,
            density = app.resources.displayMetrics.density,
            appearance = { if (unlocked) appearance else GlassAppearance() },
            refreshUnlock = ::refreshPopupUnlock,
            dark = ::isNight,
            material = material,
            briefOnly = briefOnly,
        )

    internal fun refreshPopupUnlock() {
        // Needs both an interactive screen and an unlocked keyguard; a missing service counts as
        // locked.
        unlocked = power?.isInteractive == true && keyguard?.isKeyguardLocked == false
    }

    private fun installPanelBackdrop() {
        // Built once; its capture work runs on its own serial executor, and invalidations redraw
        // only backdrop-dependent surfaces.
        if (panelBackdrop != null) return
        val density = app.resources.displayMetrics.density
        val captureWorker = BackgroundExecutors.serial("OneUiGlassShadeCapture")
        val backdrop = GlassPanelBackdrop(
            main = main,
            worker = captureWorker,
            density = density,
            invalidate = { refreshPanelSurfaces(backdropOnly = true) },
            live = true,
        )
        panelBackdrop = backdrop
        // Allows one unlock re-check per shade attach: set when the shade opens while the state
        // says locked, with no lock screen and effects active; reset on detach.
        var refreshedForLockedShade = false
        notificationShade = runCatching {
            GlassNotificationShade(
                loader = loader,
                level = { if (unlocked && appearance.notifications) appearance.strength else 0 },
                tintFactor = { material.tintFactor },
                dark = ::isNight,
                density = density,
                onExpansion = { root, attached ->
                    if (!attached) {
                        refreshedForLockedShade = false
                    } else if (
                        !unlocked &&
                        !lockScreenVisible() &&
                        hasShadeEffects() &&
                        !refreshedForLockedShade
                    ) {
                        refreshedForLockedShade = true
                        refreshPopupUnlock()
                    }
                    root?.let { backdrop.observe(it, attached && canCaptureShade()) }
                },
                needsCaptureObservation = { canCaptureShade() && backdrop.needsObservation() },
                onDrawn = { markDrawn("glass_notifications") },
            )
        }.onFailure {
            HookEntry.log(
                "GLASS_NOTIFICATION_SHADE_UNAVAILABLE " +
                    "${it.javaClass.simpleName}: ${it.message}",
            )
        }.getOrNull()
    }

    /**
     * Capture is allowed only when unlocked, off the lock screen, and with a shade effect active.
     */
    private fun canCaptureShade(): Boolean =
        unlocked && !lockScreenVisible() && hasShadeEffects()

    private fun hasShadeEffects(): Boolean =
        appearance.strength > 0 &&
            (appearance.quick || appearance.notifications || appearance.systemSurfaces)

    /**
     * Backdrop invalidations pass backdropOnly so cards only redraw their backdrop; touch-light
     * frames redraw cards fully.
     */
    private fun refreshPanelSurfaces(backdropOnly: Boolean = false) {
        if (appearance.quick || appearance.systemSurfaces) quick?.refresh()
        if (appearance.notifications) {
            if (backdropOnly) cards?.backdropChanged() else cards?.refresh()
        }
        if (appearance.systemSurfaces) systemSurfaces?.backdropChanged()
    }

    private fun installShadeTouch() {
        // Set before the attempt so a failed hook lookup is not retried on later apply() calls.
        shadeTouchInstalled = true
        try {
            val method = DexSymbols.findClass(
                "com.android.systemui.shade.NotificationShadeWindowView",
                false,
                loader,
            ).asSubclass(View::class.java).getDeclaredMethod(
                "dispatchTouchEvent",
                MotionEvent::class.java,
            )
            // Wraps the shade window's touch dispatch: on each ACTION_DOWN the unlock state is
            // re-read from the keyguard, and light follows touches only while unlocked; proceed()
            // always runs, so the touch is still delivered.
            ModernHook.aroundMethod(method) { chain ->
                if (appearance.strength > 0 && (appearance.quick || appearance.notifications)) {
                    val event = chain.args[0] as MotionEvent
                    if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                        val previous = unlocked
                        unlocked = keyguard?.isKeyguardLocked == false
                        if (unlocked != previous) notificationShade?.refresh()
                    }
                    if (unlocked) {
                        shadeLight.touch(chain.thisObject as View, event)
                    }
                }
                chain.proceed()
            }
        } catch (exception: Exception) {
            HookEntry.log("GLASS_SHADE_TOUCH_UNAVAILABLE ${exception.javaClass.simpleName}")
        }
    }

    private fun update(
        feature: String,
        enabled: Boolean,
        installed: Boolean,
        install: () -> Unit,
    ) {
        var detail = ""
        // Checked in order: off, unsupported, drawn, already installed, then install. Example: a
        // disabled feature reports OFF and leaves drawn, so enabling it later can publish DRAWN
        // again.
        val state = when {
            !enabled || appearance.strength == 0 -> "OFF".also { drawn.remove(feature) }
            feature in unavailable -> "UNSUPPORTED"
            feature in drawn -> "DRAWN"
            installed -> "READY"
            else -> try {
                install()
                "READY"
            } catch (exception: Exception) {
                detail = "${exception.javaClass.simpleName}: ${exception.message.orEmpty()}"
                unsupported(feature, detail)
            } catch (error: LinkageError) {
                detail = error.javaClass.simpleName
                unsupported(feature, detail)
            }
        }
        publish(feature, state, detail)
    }

    private fun unsupported(feature: String, detail: String): String {
        unavailable.add(feature)
        HookEntry.log("GLASS_UNSUPPORTED $feature $detail")
        return "UNSUPPORTED"
    }

    private fun markDrawn(feature: String) {
        // Publishes only on the first draw after the feature was last turned off.
        if (drawn.add(feature)) publish(feature, "DRAWN")
    }

    private fun publish(feature: String, state: String, detail: String = "") {
        // put returns the previous state, so publishing the same state again does nothing.
        if (reported.put(feature, state) == state) return
        // OFF is still reported to HostStatus but is not logged.
        if (state != "OFF") HookEntry.log("GLASS_$state $feature build=75")
        worker.execute {
            HostStatus.reportFeature(app, feature, state, detail, BuildConfig.VERSION_CODE)
        }
    }

    internal fun reportSurface(name: String, stage: GlassSurfaceStage) {
        // Stages only move forward by GlassSurfaceStage ordering; an equal or lower stage for a
        // known surface is dropped.
        if (surfaceStages[name]?.let { it >= stage } == true) return
        surfaceStages[name] = stage
        HookEntry.log("GLASS_SURFACE ${stage.name} $name")
        worker.execute {
            HostStatus.reportFeature(app, "glass_surface_$name", stage.name, "", BuildConfig.VERSION_CODE)
        }
    }

    /**
     * Reflects the last night mode seen by start() or the configuration callback.
     */
    internal fun isNight(): Boolean = nightMode

    private companion object {
        val HOME_ACTIVITY_NAMES = setOf(
            "com.sec.android.app.launcher.Launcher",
            "com.sec.android.app.launcher.activities.LauncherActivity",
        )
    }
}
