/*
 * Decides, for each process the module is loaded into, whether to attach a glass appearance host,
 * and detaches the module when nothing applies. For smart capture, launcher and SystemUI packages,
 * onPackageReady filters by user, support checks and process name. It then hooks
 * Application.attach, waits for unlock, enters a CrashGuard and installs a capture host or an
 * appearance host, sometimes after dex symbol discovery or through a launcher dock contract. Other
 * in-scope apps get an application-level host started from activity lifecycle and input method
 * callbacks. Hot reload packs the live host state into a saved-instance array, closes the hosts,
 * and rebuilds them in the new instance before unhooking the old hooks.
 */
package net.renvezo.galaxyglass

import android.app.Activity
import android.app.Application
import android.content.Context
import android.inputmethodservice.InputMethodService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.os.UserManager
import android.util.Log
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface
import java.lang.ref.WeakReference
import net.renvezo.galaxyglass.compat.DexSymbols
import net.renvezo.galaxyglass.hook.Hooks

/**
 * Per-process module instance; the host fields below describe whichever single host kind this
 * process ended up running and are cleared when a hot reload retires it.
 */
class HookEntry : XposedModule() {
    private lateinit var process: String
    /**
     * Main-looper handler used both to post the crash-guard health mark and as the thread for
     * reload work through MainThreadReload.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * hostApp and hostLoader are set only after a capture or appearance host starts without
     * throwing, and onHotReloading uses their presence to tell whether a host exists.
     */
    private var hostApp: Application? = null
    private var hostLoader: ClassLoader? = null
    private var capture: GlassCaptureHost? = null
    private var appearanceHost: GlassHost? = null
    /**
     * Pending health-mark runnable and its uptimeMillis deadline; the deadline travels through hot
     * reload so the new instance keeps the remaining wait instead of restarting it.
     */
    private var guardMark: Runnable? = null
    private var guardDeadline = 0L
    /**
     * Saved reload array held until restore finishes; a second reload arriving first can pass it
     * on, and the discovery callback compares it by identity to drop a stale restore.
     */
    @Volatile private var reconnectState: Array<Any?>? = null
    /**
     * Application-level host and its app; set together once installApplicationGlass succeeds and
     * cleared together when a hot reload retires them.
     */
    private var applicationGlass: ApplicationGlassHost? = null
    private var applicationGlassApp: Application? = null

    /**
     * Records the process name before anything reads it, since process is lateinit; onHotReloaded
     * calls this again so the new instance is configured the same way.
     */
    override fun onModuleLoaded(param: XposedModuleInterface.ModuleLoadedParam) {
        process = param.processName
        ModernHook.attach(this)
        Hooks.attach(this)
        GlassComposeCallbacks.configure(
            moduleApplicationInfo.sourceDir,
        )
    }

    override fun onPackageReady(param: XposedModuleInterface.PackageReadyParam) {
        val pkg = param.packageName
        // Only the first package loaded into a process decides what this instance does.
        if (!param.isFirstPackage) return
        if (pkg !in GlassTargets.HOSTS) {
            // Non-host packages may still get the application-level host; if that hook is not
            // installed, the module detaches from the process.
            if (!attachApplicationGlass(param)) detachUnused()
            return
        }
        // Dividing the uid by 100000 gives the Android user id, so a uid of 1010123 yields user 10
        // and is turned away here, while 10123 yields user 0.
        if (Process.myUid() / 100000 != 0) {
            // Host surfaces only run in the primary user's processes.
            detachUnused()
            return
        }
        val systemGlass = GlassTargets.supportsSystemGlass()
        // Each host package has its own support check; any package other than capture and launcher
        // here is SystemUI, which uses the system check.
        val unsupported = when (pkg) {
            "com.samsung.android.app.smartcapture" ->
                !GlassTargets.supportsCaptureGlass()
            "com.sec.android.app.launcher" ->
                !GlassTargets.canCheckHomeGlass()
            else -> !GlassTargets.canCheckSystemGlass()
        }
        if (unsupported) {
            detachUnused()
            return
        }
        // Accepted processes are the package's main process, SystemUI appearance helper processes,
        // any smart capture process (main or with a ":" suffix), and the launcher's
        // cocktailsettings process.
        val systemUiBootstrap = pkg == "com.android.systemui" &&
            CrashGuard.isSystemUiAppearanceHelper(process)
        val capt = pkg == "com.samsung.android.app.smartcapture" &&
            (process == "com.samsung.android.app.smartcapture" ||
                process.startsWith("com.samsung.android.app.smartcapture:"))
        val homeSettings = pkg == "com.sec.android.app.launcher" &&
            process == "com.sec.android.app.launcher:cocktailsettings"
        if (!systemUiBootstrap && !capt && !homeSettings &&
            process != pkg
        ) {
            detachUnused()
            return
        }
        // The launcher settings process only has a role when system glass is supported.
        if (!systemGlass && homeSettings) {
            detachUnused()
            return
        }
        // Start the host once Application.attach() has completed.
        val attach = Application::class.java
            .getDeclaredMethod("attach", Context::class.java)
        // Running after proceed() means the Application already has its base context; the package
        // check skips any other Application instance created in the same process.
        ModernHook.aroundMethod(attach) { chain ->
            val result = chain.proceed()
            val app = chain.thisObject as Application
            if (app.packageName == pkg) {
                // The callback may receive no activity; later calls drop a destroyed one before
                // passing it on.
                HostStartupGate.whenUnlocked(app) { activity ->
                try {
                    // Launcher below SDK 37 goes straight to the dock contract
                    // without symbol discovery.
                    val internalLauncherGlass =
                        pkg == "com.sec.android.app.launcher" &&
                            Build.VERSION.SDK_INT < 37
                    // Symbol discovery is configured only on the paths that later wait on
                    // DexSymbols.
                    if (!capt && !homeSettings && !internalLauncherGlass) {
                        DexSymbols.configure(app)
                    }
                    // Helper processes (SystemUI helpers, launcher settings, non-main capture
                    // processes) use their own guard variants so their crash state is tracked
                    // apart from the main process.
                    val guard = if (systemUiBootstrap) {
                        CrashGuard.enterSystemUiAppearanceHelper(app, process)
                    } else if (homeSettings || (capt && process != pkg)) {
                        CrashGuard.enterApplicationGlass(app, process)
                    } else {
                        CrashGuard.enter(app)
                    }
                    // A blocked guard reports the feature as CRASH_GUARD under a key chosen by
                    // process kind, and no host starts.
                    if (guard.blocked()) {
                        HostStatus.reportFeature(
                            app,
                            if (capt) {
                                "glass_capture_controls"
                            } else if (homeSettings) {
                                "glass_home_edge_settings"
                            } else if (pkg ==
                                "com.sec.android.app.launcher"
                            ) {
                                "glass_home"
                            } else {
                                "glass_system_surfaces"
                            },
                            "CRASH_GUARD",
                            "",
                            BuildConfig.VERSION_CODE,
                        )
                        return@whenUnlocked
                    }
                    // Health is marked 90 seconds of uptime after start: starting at uptime 5_000
                    // ms posts the mark for 95_000 ms.
                    if (capt) {
                        installCapture(app, param.classLoader, null)
                        scheduleCaptureHealth(
                            guard,
                            SystemClock.uptimeMillis() + 90_000L,
                        )
                    } else if (pkg == "com.android.systemui" ||
                        pkg == "com.sec.android.app.launcher"
                    ) {
                        // Launcher settings attaches immediately; with system glass the host waits
                        // for preparation; launcher below SDK 37 binds the dock contract;
                        // otherwise discovery decides between appearance and dock.
                        if (homeSettings) {
                            attachAppearance(app, param, activity, guard)
                        } else if (systemGlass) {
                            DexSymbols.whenPrepared(app) {
                                attachAppearance(
                                    app,
                                    param,
                                    activity,
                                    guard,
                                )
                            }
                        } else if (internalLauncherGlass) {
                            attachDock(
                                pkg,
                                app,
                                param,
                                activity,
                                guard,
                            )
                        } else {
                            DexSymbols.whenDiscovered(app) {
                                val proven =
                                    DexSymbols.provenTarget(param.classLoader)
                                // A proven target means the discovered symbols are usable for the
                                // full appearance host; otherwise the dock contract is the
                                // fallback.
                                if (proven) {
                                    attachAppearance(
                                        app,
                                        param,
                                        activity,
                                        guard,
                                    )
                                } else {
                                    attachDock(
                                        pkg,
                                        app,
                                        param,
                                        activity,
                                        guard,
                                    )
                                }
                            }
                        }
                    }
                } catch (error: Throwable) {
                    // Any startup failure is only logged, so the host application continues
                    // launching without glass.
                    log(
                        "Glass startup unavailable: ${
                            error.javaClass.simpleName
                        } ${error.message}",
                    )
                }
                }
            }
            // The original attach result is returned unchanged whether or not a host was started.
            result
        }
    }

    /**
     * Installs the appearance host and then arms the 90-second health mark for the given guard.
     */
    private fun attachAppearance(
        app: Application,
        param: XposedModuleInterface.PackageReadyParam,
        activity: Activity?,
        guard: CrashGuard,
        compatibility: GlassDockContract? = null,
    ) {
        val loader = param.classLoader
        installAppearanceHost(
            app,
            loader,
            null,
            activity = activity?.takeUnless { it.isDestroyed },
            dockCompatibility = compatibility,
        )
        scheduleCaptureHealth(guard, SystemClock.uptimeMillis() + 90_000L)
    }

    /**
     * Tries the dock-contract path and reports UNSUPPORTED with "Host contract" when no contract
     * can be bound.
     */
    private fun attachDock(
        pkg: String,
        app: Application,
        param: XposedModuleInterface.PackageReadyParam,
        activity: Activity?,
        guard: CrashGuard,
    ) {
        val compatibility = if (pkg == "com.sec.android.app.launcher") {
            // Only Launcher offers a dock contract; a failed bind means unsupported.
            runCatching { GlassDockContract.bind(param.classLoader) }.getOrNull()
        } else {
            null
        }
        if (compatibility != null) {
            attachAppearance(app, param, activity, guard, compatibility)
        } else {
            HostStatus.reportFeature(
                app,
                if (pkg == "com.sec.android.app.launcher") {
                    "glass_home"
                } else {
                    "glass_system_surfaces"
                },
                "UNSUPPORTED",
                "Host contract",
                BuildConfig.VERSION_CODE,
            )
        }
    }

    /**
     * Returning false refuses the reload and leaves the current hosts running; every branch saves
     * state inside GlassHookDispatch.stop first and closes hosts only if that succeeded.
     */
    override fun onHotReloading(param: XposedModuleInterface.HotReloadingParam): Boolean =
        MainThreadReload.run(main) {
            val appGlass = applicationGlass
            val appGlassApp = applicationGlassApp
            if (appGlass != null && appGlassApp != null) {
                // The application host can veto a reload while it cannot be retired yet.
                if (!appGlass.canRetire()) return@run false
                if (!GlassHookDispatch.stop {
                        param.setSavedInstanceState(
                            arrayOf(appGlassApp, appGlassApp.classLoader, appGlass.stateForReload(), 0L, true),
                        )
                    }
                ) {
                    return@run false
                }
                appGlass.close()
                applicationGlass = null
                applicationGlassApp = null
                return@run true
            }
            val app = hostApp
            val loader = hostLoader
            val cap = capture
            val appearance = appearanceHost
            // Without an installed host, the only thing to hand over is a reconnect state left by
            // an earlier reload that has not finished restoring.
            if (app == null || loader == null || (cap == null && appearance == null)) {
                // No host is installed yet; hand a pending reconnect state on.
                val existing = reconnectState ?: return@run false
                if (!GlassHookDispatch.stop { param.setSavedInstanceState(existing) }) {
                    return@run false
                }
                reconnectState = null
                // The next instance now owns that state, so any preparation queued for it here is
                // cancelled.
                DexSymbols.cancelPendingPreparation()
                return@run true
            }
            // Either host can postpone the reload while it is busy.
            if (cap != null && !cap.readyForHotReload()) return@run false
            if (appearance != null && !appearance.idleForHotReload()) return@run false
            if (!GlassHookDispatch.stop {
                    param.setSavedInstanceState(
                        arrayOf(
                            app,
                            loader,
                            if (appearance != null) appearance.stateForReload() else cap?.exportState(),
                            guardDeadline,
                        ),
                    )
                }
            ) {
                return@run false
            }
            // After closing, all host fields and the pending health mark are cleared; the deadline
            // already sits in the saved array.
            cap?.close()
            appearance?.let {
                it.close()
                DexSymbols.cancelPendingPreparation()
            }
            appearanceHost = null
            guardMark?.let(main::removeCallbacks)
            guardMark = null
            guardDeadline = 0L
            capture = null
            hostApp = null
            hostLoader = null
            true
        }

    override fun onHotReloaded(param: XposedModuleInterface.HotReloadedParam) {
        // Any mismatch in the saved array layout throws here, failing the reload.
        val saved = requireNotNull(param.savedInstanceState as? Array<Any?>)
        val app = requireNotNull(saved.getOrNull(0) as? Application)
        val loader = requireNotNull(saved.getOrNull(1) as? ClassLoader)
        // Index 4 set to true selects the application-level path, which repeats the gating of
        // attachApplicationGlass, including the managed-profile rule for non-primary users.
        if (saved.getOrNull(4) == true) {
            check(GlassTargets.canCheckApplicationGlass())
            check(ApplicationGlassTargets.includes(app.applicationInfo))
            if (Process.myUid() / 100000 != 0) {
                val user = app.getSystemService(UserManager::class.java)
                check(user?.isManagedProfile == true)
            }
            onModuleLoaded(param)
            check(MainThreadReload.run(main) {
                // Publishing the state before installing lets a reload that arrives during restore
                // hand it on.
                reconnectState = saved
                // Rebuild the application host from the saved state before
                // retiring the older hook set.
                val appState = requireNotNull(saved.getOrNull(2) as? Array<Any?>)
                // Index 0 of the application state holds a WeakReference to the last activity,
                // which may already be cleared or destroyed.
                val activity = (appState.firstOrNull() as? WeakReference<*>)
                    ?.get() as? Activity
                installApplicationGlass(
                    app,
                    activity?.takeUnless { it.isDestroyed },
                    appState,
                )
                installInputMethodCreation(app) { service ->
                    applicationGlass?.bindInputMethod(service)
                }
                // The old hook set is unhooked only after the new host is installed, so hooks stay
                // in place across the swap.
                param.oldHookHandles.forEach { it.unhook() }
                reconnectState = null
                reportHotUpdate()
                true
            }) { "System app main thread was unavailable" }
            return
        }
        val capt = app.packageName ==
            "com.samsung.android.app.smartcapture" &&
            (param.processName == "com.samsung.android.app.smartcapture" ||
                param.processName.startsWith("com.samsung.android.app.smartcapture:"))
        // Anything other than a capture or appearance host process fails the reload.
        check(capt || isAppearanceHost(param.processName, app.packageName))
        onModuleLoaded(param)
        reconnectState = saved
        check(MainThreadReload.run(main) {
            // Shared restore steps, run either immediately or after symbol discovery.
            val restore = {
                val guard = if (process == "com.samsung.android.app.smartcapture" ||
                    process == "com.sec.android.app.launcher" ||
                    process == "com.android.systemui"
                ) {
                    // Main host processes resume the standard guard; helper processes resume the
                    // helper variant keyed by process name.
                    CrashGuard.resume(app)
                } else {
                    CrashGuard.resumeAppearanceHelper(app, process)
                }
                check(!guard.blocked()) { "Glass startup protection is active" }
                val guardAt = saved.getOrNull(3) as? Long ?: 0L
                if (capt) {
                    installCapture(app, loader, saved.getOrNull(2))
                } else {
                    val appearanceState = saved.getOrNull(2) as? Array<Any?>
                    // For the launcher, index 7 of the appearance state set to true means the host
                    // was running through the dock contract, so the contract is bound again.
                    val compatibility = if (
                        app.packageName == "com.sec.android.app.launcher" &&
                        appearanceState?.getOrNull(7) == true
                    ) {
                        GlassDockContract.bind(loader)
                    } else {
                        null
                    }
                    installAppearanceHost(
                        app,
                        app.classLoader,
                        appearanceState,
                        onPrepared = { reportHotUpdate() },
                        dockCompatibility = compatibility,
                    )
                }
                if (guardAt > 0L) scheduleCaptureHealth(guard, guardAt)
                param.oldHookHandles.forEach { it.unhook() }
                if (capt) {
                    reportHotUpdate()
                }
                reconnectState = null
            }
            // Same paths that skipped discovery at startup: capture, launcher settings, and
            // launcher below SDK 37.
            if (capt ||
                process == "com.sec.android.app.launcher:cocktailsettings" ||
                (app.packageName == "com.sec.android.app.launcher" &&
                    Build.VERSION.SDK_INT < 37)
            ) {
                // These paths do not depend on symbol discovery.
                restore()
            } else {
                DexSymbols.whenDiscovered(app) {
                    // Skips the restore when the state was handed to a newer reload or already
                    // cleared.
                    if (reconnectState !== saved) return@whenDiscovered
                    // Failures here are logged rather than thrown, because this callback runs
                    // after the reload call has returned.
                    try {
                        restore()
                    } catch (error: Exception) {
                        log(
                            "GLASS_HOT_RELOAD_UNAVAILABLE ${
                                error.javaClass.simpleName
                            }: ${error.message}",
                        )
                    } catch (error: LinkageError) {
                        log(
                            "GLASS_HOT_RELOAD_UNAVAILABLE ${
                                error.javaClass.simpleName
                            }: ${error.message}",
                        )
                    }
                }
            }
            true
        }) { "Glass host main thread was unavailable" }
    }

    /**
     * Log line marking a completed hot update with this module's version and the current pid.
     */
    fun reportHotUpdate() = log(
        "ONEUI_MODS_HOT_RELOAD package=net.renvezo.galaxyglass version=75 pid=${Process.myPid()}",
    )

    /**
     * True for SystemUI's main or appearance-helper processes and for the launcher's main or
     * cocktailsettings process.
     */
    private fun isAppearanceHost(
        process: String,
        packageName: String,
    ): Boolean =
        (packageName == "com.android.systemui" &&
            (process == "com.android.systemui" ||
                CrashGuard.isSystemUiAppearanceHelper(process))) ||
            (packageName == "com.sec.android.app.launcher" &&
                (process == "com.sec.android.app.launcher" ||
                    process ==
                    "com.sec.android.app.launcher:cocktailsettings"))

    /**
     * Builds a GlassHost with process-role flags: "com.android.systemui:edgelighting" gives
     * edgePanel true and systemUiHelper false, and any other non-main SystemUI process is a
     * helper.
     */
    private fun installAppearanceHost(
        app: Application,
        loader: ClassLoader,
        state: Array<Any?>?,
        onPrepared: (() -> Unit)? = null,
        activity: Activity? = null,
        dockCompatibility: GlassDockContract? = null,
    ) {
        GlassHookDispatch.track()
        val process = process
        val edgePanel = process == "com.android.systemui:edgelighting"
        val systemUiHelper = app.packageName == "com.android.systemui" &&
            process != "com.android.systemui" &&
            !edgePanel
        val settings = process ==
            "com.sec.android.app.launcher:cocktailsettings"
        val host = GlassHost(
            app,
            loader,
            activity,
            edgePanel,
            systemUiHelper,
            settings,
            dockCompatibility,
        )
        // Fields are assigned only after start() succeeds, so a failed start leaves this instance
        // looking host-less to onHotReloading.
        try {
            host.start(state, onPrepared)
        } catch (error: Throwable) {
            // Undo a partial start before rethrowing.
            host.close()
            throw error
        }
        appearanceHost = host
        hostApp = app
        hostLoader = loader
    }

    /**
     * Starts the capture host, optionally from exported state, and records it only on success.
     */
    private fun installCapture(
        app: Application,
        loader: ClassLoader,
        state: Any?,
    ) {
        GlassHookDispatch.track()
        val host = GlassCaptureHost(app, loader)
        try {
            host.start(state)
        } catch (error: Throwable) {
            // Undo a partial start before rethrowing.
            host.close()
            throw error
        }
        capture = host
        hostApp = app
        hostLoader = loader
    }

    /**
     * postAtTime uses the uptimeMillis clock, matching how callers compute deadlines; the runnable
     * clears the stored mark and deadline before marking the guard healthy.
     */
    private fun scheduleCaptureHealth(guard: CrashGuard, deadlineAt: Long) {
        // Mark the guard healthy once the process is still running at the deadline.
        val mark = Runnable {
            guardMark = null
            guardDeadline = 0L
            guard.healthy()
        }
        guardMark = mark
        guardDeadline = deadlineAt
        main.postAtTime(mark, deadlineAt)
    }

    /**
     * Returns true only when the attach hook was installed, which is what keeps the module loaded
     * in a non-host package.
     */
    private fun attachApplicationGlass(
        param: XposedModuleInterface.PackageReadyParam,
    ): Boolean {
        // Never applies inside the system server process.
        if (
            !GlassTargets.canCheckApplicationGlass() ||
            process == "system" || process == "system_server"
        ) {
            return false
        }
        val info = param.applicationInfo
        // Requires the app to be listed as a target, apiVersion of at least 102, and the bit with
        // value 2 set in frameworkProperties.
        if (
            !ApplicationGlassTargets.includes(info) ||
            apiVersion < 102 ||
            (frameworkProperties and 2L) == 0L
        ) {
            return false
        }
        val attach = Application::class.java
            .getDeclaredMethod("attach", Context::class.java)
        ModernHook.aroundMethod(attach) { chain ->
            val result = chain.proceed()
            val app = chain.thisObject as Application
            if (app.packageName == param.packageName) {
                // On a non-primary user the host is prepared only inside a managed profile.
                if (Process.myUid() / 100000 != 0) {
                    val user = app.getSystemService(UserManager::class.java)
                    if (user?.isManagedProfile != true) return@aroundMethod result
                }
                prepareApplicationGlass(app)
            }
            result
        }
        return true
    }

    /**
     * Logs the process and unloads the module from it.
     */
    private fun detachUnused() {
        log("GLASS_MODULE_DETACHED process=$process")
        detach()
    }

    /**
     * Starts the application host with this module's "system_app_appearance" remote preferences
     * and records host and app only if start succeeds.
     */
    private fun installApplicationGlass(
        app: Application,
        activity: Activity?,
        state: Array<Any?>? = null,
    ) {
        GlassHookDispatch.track()
        val preferences = getRemotePreferences("system_app_appearance")
        val host = ApplicationGlassHost(app, preferences, process)
        try {
            host.start(activity, state)
        } catch (error: Throwable) {
            // Undo a partial start before rethrowing.
            host.close()
            throw error
        }
        applicationGlass = host
        applicationGlassApp = app
    }

    /**
     * Hooks InputMethodService.onCreate only for packages listed with input method surfaces,
     * calling bind after the original onCreate for services of this package.
     */
    private fun installInputMethodCreation(
        app: Application,
        bind: (InputMethodService) -> Unit,
    ) {
        if (!ApplicationGlassTargets.hasInputMethodSurfaces(app.packageName)) return
        try {
            val create = InputMethodService::class.java.getMethod("onCreate")
            ModernHook.aroundMethod(create) { chain ->
                val result = chain.proceed()
                val service = chain.thisObject as InputMethodService
                if (service.packageName == app.packageName) {
                    bind(service)
                }
                result
            }
        } catch (error: Throwable) {
            // Input method support is optional; log and carry on.
            log(
                "GLASS_APP_INPUT_METHOD_UNAVAILABLE ${
                    app.packageName
                } ${error.javaClass.simpleName}",
            )
        }
    }

    /**
     * Local variables below are shared by the lifecycle callbacks and the input method hook
     * through closures; the host starts lazily from whichever of them fires first.
     */
    private fun prepareApplicationGlass(app: Application) {
        GlassHookDispatch.track()
        var current: WeakReference<Activity> = WeakReference(null)
        var inputMethod: WeakReference<InputMethodService> = WeakReference(null)
        var waitingForUnlock = false
        var failedAttempts = 0
        var unavailable = false
        lateinit var callbacks: Application.ActivityLifecycleCallbacks
        // Starts the host after unlock; at most three attempts are made.
        fun startApplicationGlass() {
            // Stops once a start is pending, a host exists, a start failed with an error, or three
            // attempts have been made.
            if (waitingForUnlock || applicationGlass != null || unavailable ||
                failedAttempts >= 3
            ) {
                return
            }
            // Set before asking the gate so further lifecycle events cannot queue a second start
            // while unlock is pending.
            waitingForUnlock = true
            try {
                HostStartupGate.whenUnlocked(app) { _ ->
                    waitingForUnlock = false
                    // Every unlock callback counts as an attempt, including one that succeeds.
                    failedAttempts++
                    try {
                        val activity = current.get()
                            ?.takeUnless { it.isDestroyed }
                        installApplicationGlass(app, activity)
                        // Once installed, lifecycle tracking is no longer needed.
                        app.unregisterActivityLifecycleCallbacks(callbacks)
                        // An input method created before the host existed is bound now.
                        inputMethod.get()?.let { service ->
                            applicationGlass?.bindInputMethod(service)
                        }
                    } catch (error: Throwable) {
                        unavailable = true
                        // Stop listening once the host cannot be installed.
                        app.unregisterActivityLifecycleCallbacks(callbacks)
                        log(
                            "GLASS_APP_UNAVAILABLE ${app.packageName} ${
                                error.javaClass.simpleName
                            }",
                        )
                    }
                }
            } catch (error: Throwable) {
                // Reached when whenUnlocked itself throws; the attempt is counted and a later
                // lifecycle event may retry, up to the three-attempt limit.
                waitingForUnlock = false
                failedAttempts++
                log(
                    "GLASS_APP_START_UNAVAILABLE ${app.packageName} ${
                        error.javaClass.simpleName
                    }",
                )
            }
        }
        callbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityPreCreated(
                activity: Activity,
                savedInstanceState: Bundle?,
            ) {
                // Records the newest activity before it is created so the host can start with it.
                current = WeakReference(activity)
                startApplicationGlass()
            }

            override fun onActivityCreated(
                activity: Activity,
                savedInstanceState: Bundle?,
            ) = Unit

            override fun onActivityStarted(activity: Activity) = Unit

            override fun onActivityResumed(activity: Activity) = Unit

            // Retries from a resumed activity whenever no host exists and no start is pending.
            override fun onActivityPostResumed(activity: Activity) {
                // Retry from a resumed activity while no host is installed.
                if (applicationGlass == null && !waitingForUnlock) {
                    current = WeakReference(activity)
                    startApplicationGlass()
                }
            }

            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(
                activity: Activity,
                outState: Bundle,
            ) = Unit

            override fun onActivityDestroyed(activity: Activity) = Unit
        }
        app.registerActivityLifecycleCallbacks(callbacks)
        // Remembers the newest input method service; binds it to an existing host, logging a bind
        // failure, or otherwise tries to start the host.
        installInputMethodCreation(app) { service ->
            inputMethod = WeakReference(service)
            applicationGlass?.let { glass ->
                runCatching { glass.bindInputMethod(service) }.onFailure { error ->
                    log(
                        "GLASS_APP_INPUT_METHOD_UNAVAILABLE ${app.packageName} ${
                            error.javaClass.simpleName
                        }",
                    )
                }
            } ?: startApplicationGlass()
        }
        // Logs that application-level glass is armed for this package and process.
        log(
            "GLASS_APP_SCOPE_READY ${app.packageName} process=${
                process
            } build=75",
        )
    }

    companion object {
        /**
         * Writes to logcat under the GalaxyGlassTools tag and to the module framework's log.
         */
        fun log(message: String) {
            Log.i("GalaxyGlassTools", message)
            ModernHook.log(message)
        }
    }

}
