/*
 * Applies a translucent glass material to the host app's own windows from inside its process.
 * Hooks on dialog, popup, layout-inflation, window-add and input-method calls, plus activity
 * lifecycle callbacks, give each eligible window root one WindowBinding. A binding scans its view
 * tree in frame-sized batches and swaps matched views' backgrounds for a Plate drawable, or adds
 * the Plate as an overlay. It also paints bands under the system bars. Shared host state gates
 * every draw: the preference-backed config, the reduce-transparency setting, screen interactivity
 * and the crash-guard block flag. A change to any of them refreshes all bindings and Compose
 * renderers. start must run before anything is observed, close retires everything, and
 * stateForReload feeds start(previous) so a later instance can adopt live bindings.
 */
package net.renvezo.galaxyglass

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Resources
import android.database.ContentObserver
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Insets
import android.graphics.Matrix
import android.graphics.Outline
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableWrapper
import android.inputmethodservice.InputMethodService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.os.Trace
import android.provider.Settings
import android.text.InputType
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.PopupWindow
import android.widget.Toolbar
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.util.WeakHashMap
import kotlin.collections.ArrayDeque
import kotlin.math.max
import kotlin.math.min

/**
 * One instance serves one app process. The hooks below touch the maps and flags only on the main
 * looper, either by returning early elsewhere or by posting to main.
 */
internal class ApplicationGlassHost(
    private val app: Application,
    private val prefs: SharedPreferences,
    private val process: String,
) : Application.ActivityLifecycleCallbacks {
    /**
     * Used to coalesce preference reloads, to run the crash-guard health deadline and to move
     * layout-hook work onto the main thread; close clears everything queued on it.
     */
    private val main = Handler(Looper.getMainLooper())
    private val keyguard = app.getSystemService(KeyguardManager::class.java)
    private val power = app.getSystemService(PowerManager::class.java)
    /**
     * Resource entry name to corner role for the app's own plates plus the sheet plates. corner()
     * reuses it to match ids from foreign Resources objects by entry name.
     */
    private val plateNames =
        ApplicationGlassTargets.plates(app.packageName) + ApplicationGlassTargets.sheetPlates
    private val inputMethodPlateNames =
        ApplicationGlassTargets.inputMethodPlates(app.packageName)
    /**
     * Id-to-role maps resolved once against the app's resources. Names the app does not define
     * resolve to 0 and are dropped, so these hold only real ids.
     */
    private val namedPlates = resolvePlates(plateNames)
    private val inputPlateIds = resolvePlates(inputMethodPlateNames)
    /**
     * 0 when the app has no such id; the dialog hook checks for 0 before calling findViewById.
     */
    private val sheetPanelId = app.resources.getIdentifier("design_bottom_sheet", "id", app.packageName)
    /**
     * Framework and app ids named parentPanel. Unresolved ids are dropped and distinct removes a
     * repeat, so dialogPanel and the uninstall blur try each real id once.
     */
    private val panelIds = listOf("android", app.packageName)
        .map { packageName -> app.resources.getIdentifier("parentPanel", "id", packageName) }
        .filter { id -> id != 0 }.distinct()
    /**
     * Window root to its binding. Weak keys let a discarded root release its binding; observe
     * allows only one binding per root and stop removes it.
     */
    private val views = WeakHashMap<View, WindowBinding>()
    /**
     * Filled by the uninstall fragment's onCreateDialog hook and read by the Dialog.show hook to
     * route that dialog down the uninstall-prompt path.
     */
    private val uninstallDialogs = WeakHashMap<Dialog, WeakReference<Activity>>()
    /**
     * Reflective handle to Window's private blur radius field, or null when the field is missing.
     * With null, updateSystemDialogBlur reports 0 and the uninstall prompt falls back to the view
     * blur.
     */
    private val windowBlurRadius by lazy {
        runCatching { Window::class.java.getDeclaredField("mBackgroundBlurRadius").apply { isAccessible = true } }.getOrNull()
    }
    /**
     * The view-blur helper is built on first use. If its constructor throws it stays null, and
     * updateUninstallViewBlur then returns without doing anything.
     */
    private val samsungViewBlur by lazy { runCatching { SamsungViewBlur() }.getOrNull() }
    private val activityWindows = WeakHashMap<Activity, WeakReference<View>>()
    /**
     * Per-class role found by walking the class hierarchy against COMMON_WIDGETS, so the walk is
     * not repeated for each view of a cached class.
     */
    private val rolesByType = mutableMapOf<Class<*>, Int?>()
    /**
     * Per-class answer to whether getBackground is declared to return exactly Drawable; bind needs
     * this for non-overlay plates.
     */
    private val acceptsWrappedBackground = mutableMapOf<Class<*>, Boolean>()
    /**
     * Views inflated from a role-carrying layout, keyed weakly so they drop out once collected.
     * corner() checks this before id lookups.
     */
    private val inflatedPlates = WeakHashMap<View, Int>()
    /**
     * For views whose Resources differ from the app's own, such as another package's or a split's,
     * each id is looked up by entry name once. The result, including null for "no role", is stored
     * per Resources object.
     */
    private val splitPlates = WeakHashMap<Resources, MutableMap<Int, Int?>>()
    private val material by lazy { GlassMaterial(app.resources.displayMetrics.density) }
    /**
     * Replaced as a whole on every preference change by readSettings. strength <= 0 disables all
     * drawing.
     */
    private var config = ApplicationGlassConfig.read(prefs)
    private var reduced = reduceTransparency()
    private var interactive = false
    private var resumed = WeakReference<Activity?>(null)
    private var transparencyObserver: ContentObserver? = null
    private var screenReceiver: BroadcastReceiver? = null
    /**
     * Crash-guard state. guardStarted is set on the first ensureGuard call, and blocked then
     * vetoes all glass. healthyDeadline is the uptime at which the guard is told the process
     * survived, or 0 when nothing is pending; all three are carried through stateForReload.
     */
    private var guardStarted = false
    private var blocked = false
    private var healthyDeadline = 0L
    /**
     * One-shot latches so the first draw and the first UI failure are logged once per host.
     */
    private var hasDrawn = false
    private var failureLogged = false
    /**
     * Set first thing in close. safely, observe, prepareCompose and both system listeners check it
     * so late callbacks do nothing.
     */
    private var retired = false
    /**
     * Reused by drawCompose on every call to avoid allocating; all eight entries always hold the
     * same radius.
     */
    private val composeCorners = FloatArray(8)
    /**
     * Renderers by class loader. composeLoaders also records loaders whose renderer failed to
     * build, so prepareCompose tries each loader at most once. composeMethods is one set shared by
     * every renderer.
     */
    private val composeRenderers = linkedMapOf<ClassLoader, ApplicationComposeChrome>()
    private val composeLoaders = linkedSetOf<ClassLoader>()
    private val composeMethods = linkedSetOf<Method>()
    /**
     * The input method service of this process, if any. While it is set, dialogs and popups with
     * no owning activity are skipped.
     */
    private var inputMethod = WeakReference<InputMethodService?>(null)
    /**
     * Reloads the config and repaints. The material tint is only updated from the config while
     * strength is positive. updateWindows re-checks eligibility, and invalidate forces plates that
     * stay bound to redraw with the new values.
     */
    private val readSettings = Runnable {
        safely {
            config = ApplicationGlassConfig.read(prefs)
            if (config.strength > 0) material.tint = config.tint
            updateWindows()
            views.values.toList().forEach(WindowBinding::invalidate)
        }
    }
    /**
     * A burst of preference writes becomes one reload, because each change cancels the queued
     * reload before posting a new one.
     */
    private val readListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            main.removeCallbacks(readSettings)
            main.post(readSettings)
        }

    /**
     * Retirement is refused while the keyboard view is shown or any uninstall-prompt binding's
     * root is still on screen.
     */
    fun canRetire(): Boolean =
        (inputMethod.get()?.isInputViewShown != true) && views.values.none(WindowBinding::isOpenUninstallPrompt)

    /**
     * Index layout read back by start and restore: 0 resumed activity, 1 input method, 2 [loader,
     * renderer state] pairs, 3 binding states, 4 guardStarted, 5 blocked, 6 healthyDeadline, 7
     * [weak view, role] for inflated plates. Changing the order here requires the same change in
     * both readers.
     */
    fun stateForReload(): Array<Any?> = arrayOf(
        resumed,
        inputMethod,
        composeRenderers.map { arrayOf<Any?>(it.key, it.value.stateForReload()) }.toTypedArray(),
        views.values.map(WindowBinding::stateForReload).toTypedArray(),
        guardStarted,
        blocked,
        healthyDeadline,
        inflatedPlates.map { arrayOf<Any?>(WeakReference(it.key), it.value) }.toTypedArray(),
    )

    /**
     * Each unregister step runs in its own runCatching so one failure does not skip the rest. The
     * pending health callback is dropped, but healthyDeadline keeps its value, so state read after
     * close still carries it.
     */
    fun close() {
        retired = true
        main.removeCallbacksAndMessages(null)
        listOf(
            { prefs.unregisterOnSharedPreferenceChangeListener(readListener) },
            { app.unregisterActivityLifecycleCallbacks(this) },
            { transparencyObserver?.let(app.contentResolver::unregisterContentObserver) },
            { screenReceiver?.let(app::unregisterReceiver) },
        ).forEach { action -> runCatching(action).onFailure { HookEntry.log("GLASS_APP_RETIRE ${app.packageName} ${it.javaClass.simpleName}") } }
        composeRenderers.values.forEach { renderer -> runCatching(renderer::close).onFailure { HookEntry.log("GLASS_APP_RETIRE ${app.packageName} ${it.javaClass.simpleName}") } }
        // stop removes its own entry from views, so iteration uses a snapshot; clear then drops
        // any entries left over.
        views.values.toList().forEach { binding -> runCatching(binding::stop).onFailure { HookEntry.log("GLASS_APP_WINDOW_RETIRE ${it.javaClass.simpleName}") } }
        views.clear()
    }

    /**
     * Order matters. Hooks go in first. Renderers saved in previous are rebuilt before the first
     * activity's loader, and because prepareCompose ignores a loader it has already seen, a
     * restored loader keeps its saved state. restore runs after the listeners are registered.
     */
    fun start(firstActivity: Activity?, previous: Array<Any?>? = null) {
        GlassLightingRuntime.start(app)
        installWindowHooks()
        if (app.packageName == ApplicationGlassTargets.PACKAGE_INSTALLER) installUninstallPromptHook()
        installLayoutPlates()
        if (inputMethodPlateNames.isNotEmpty()) installInputMethodHooks()
        (previous?.getOrNull(2) as? Array<Any?>)?.forEach { saved ->
            val state = saved as? Array<Any?> ?: return@forEach
            prepareCompose(state.firstOrNull() as? ClassLoader ?: return@forEach, state.getOrNull(1))
        }
        prepareCompose(firstActivity?.classLoader ?: app.classLoader, null)
        app.registerActivityLifecycleCallbacks(this)
        resumed = WeakReference(firstActivity)
        prefs.registerOnSharedPreferenceChangeListener(readListener)
        // Re-reads the system reduce-transparency flag whenever it changes and refreshes every
        // window.
        val observer =
            object : ContentObserver(main) {
                override fun onChange(changed: Boolean) {
                    if (retired) return
                    reduced = reduceTransparency()
                    updateWindows()
                }
            }
        app.contentResolver.registerContentObserver(
            Settings.System.getUriFor(REDUCE_TRANSPARENCY),
            false,
            observer,
        )
        transparencyObserver = observer
        // On screen off, interactive drops to false and every binding strips its plates at once.
        // On user present, updateWindows recomputes interactive from the power and keyguard state
        // and rebinds.
        val receiver =
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    if (retired) return
                    if (intent.action == Intent.ACTION_SCREEN_OFF) {
                        interactive = false
                        views.values.toList().forEach(WindowBinding::restore)
                        composeRenderers.values.forEach(ApplicationComposeChrome::refresh)
                    } else updateWindows()
                }
            }
        // RECEIVER_NOT_EXPORTED still receives these system broadcasts; only third-party senders
        // are excluded.
        app.registerReceiver(
            receiver,
            IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_USER_PRESENT)
            },
            Context.RECEIVER_NOT_EXPORTED,
        )
        screenReceiver = receiver
        previous?.let(::restore)
        // If the first activity is already resumed and attached, its post-resumed callback has
        // already passed, so it is invoked by hand.
        firstActivity?.let { activity ->
            if (activity.window?.peekDecorView()?.isAttachedToWindow == true) onActivityPostResumed(activity)
        }
        HookEntry.log("GLASS_APP_READY ${app.packageName} process=$process build=75")
    }

    /**
     * Adopts state from a previous host. The crash guard is resumed only when it had started, was
     * not blocked and still had a pending deadline. In every other case the saved flags are taken
     * as they are.
     */
    private fun restore(saved: Array<Any?>) {
        guardStarted = saved.getOrNull(4) == true
        blocked = saved.getOrNull(5) == true
        // The deadline is in uptime milliseconds. If it has already passed, postAtTime runs the
        // health callback at once.
        val deadline = saved.getOrNull(6) as? Long ?: 0L
        if (guardStarted && !blocked && deadline > 0L) {
            val guard = CrashGuard.resumeApplicationGlass(app, process)
            blocked = guard.blocked()
            if (!blocked) scheduleHealthy(guard, deadline)
        }
        (saved.getOrNull(7) as? Array<Any?>)?.forEach { value ->
            val entry = value as? Array<Any?> ?: return@forEach
            // Entries whose view has been collected or is no longer a View are skipped.
            val view = entry.restoreReference(0) as? View ?: return@forEach
            entry.getOrNull(1)?.let { id -> (id as? Int)?.let { inflatedPlates[view] = it } }
        }
        ((saved.getOrNull(1) as? WeakReference<*>)?.get() as? InputMethodService)?.let(::bindInputMethod)

        (saved.getOrNull(3) as? Array<Any?>)?.forEach { item ->
            val state = item as? Array<Any?> ?: return@forEach
            val root = state.restoreReference(0) as? View ?: return@forEach
            val owner = state.restoreReference(1) as? Activity
            val dialog = state.restoreReference(2) as? Window
            val panel = state.restoreReference(3) as? View
            // Only roots still attached get a binding again; a detached window is picked up by the
            // hooks if it is shown later.
            if (root.isAttachedToWindow) observe(root, owner, dialog, panel, state.getOrNull(4) == true, state.getOrNull(5) == true)
        }
    }

    /**
     * Null for a missing index, a value that is not a WeakReference, or a cleared reference.
     */
    private fun Array<Any?>.restoreReference(index: Int): Any? = (getOrNull(index) as? WeakReference<*>)?.get()

    /**
     * Posted against the uptime clock. When it fires, the deadline is zeroed before the guard is
     * told the process is healthy, so a later stateForReload does not reschedule it.
     */
    private fun scheduleHealthy(guard: CrashGuard, deadline: Long) {
        healthyDeadline = deadline
        main.postAtTime({ healthyDeadline = 0L; guard.healthy() }, deadline)
    }

    /**
     * Example: {"toolbar" to 0, "missing" to 24} becomes {R.id.toolbar to 0} when only toolbar
     * exists, because getIdentifier returns 0 for unknown names.
     */
    private fun resolvePlates(spec: Map<String, Int>, type: String = "id") =
        spec.mapNotNull { (name, role) ->
            app.resources.getIdentifier(name, type, app.packageName).takeIf { it != 0 }?.to(role)
        }.toMap()

    /**
     * Hooks the three-argument inflate so views from role-carrying layouts are tagged with that
     * role. Without such layouts, no hook is installed.
     */
    private fun installLayoutPlates() {
        val layouts = resolvePlates(ApplicationGlassTargets.layoutPlates(app.packageName), "layout")
        if (layouts.isEmpty()) return
        runCatching {
            ModernHook.aroundMethod(LayoutInflater::class.java.getMethod(
                "inflate",
                Int::class.javaPrimitiveType,
                ViewGroup::class.java,
                Boolean::class.javaPrimitiveType,
            )) { chain ->
                val role = layouts[chain.args[0] as Int]
                    ?: return@aroundMethod chain.proceed()
                val parent = chain.args[1] as? ViewGroup
                // The child count before inflating lets the new children be found afterwards.
                // Example: a parent with 3 children that gains 2 yields indices 3 and 4.
                val start = parent?.childCount ?: 0
                val result = chain.proceed()
                // When attached to the parent, inflate returns the parent itself, so the new
                // children are taken by index instead of using the result.
                val inflated = if (parent != null && result === parent) {
                    (start until parent.childCount).map(parent::getChildAt)
                } else listOfNotNull(result as? View)
                // Tags only views of this app. A view not yet attached has its own subtree top as
                // rootView, so no binding is found and the tag is used when a later scan reaches
                // it.
                val apply = {
                    inflated.filter { it.belongsToApp() }.forEach { view ->
                        inflatedPlates[view] = role
                        views[view.rootView]?.refresh()
                    }
                }
                // Inflation on a worker thread defers the tagging to main, where inflatedPlates
                // and the bindings are used.
                if (main.looper.isCurrentThread) apply() else main.post(apply)
                result
            }
        }.onFailure {
            HookEntry.log("GLASS_APP_LAYOUT_UNAVAILABLE ${app.packageName} ${it.javaClass.simpleName}")
        }
    }

    /**
     * Builds at most one renderer per loader. When no saved state is given, a constructor failure
     * is swallowed and the loader is not retried. When restoring, the failure is rethrown to
     * start's caller.
     */
    private fun prepareCompose(loader: ClassLoader, previous: Any?) {
        if (retired) return
        if (!composeLoaders.add(loader)) return
        runCatching {
            ApplicationComposeChrome(
                loader,
                composeMethods,
                ::composeStrength,
                ::drawCompose,
                previous,
            )
        }.onSuccess { composeRenderers[loader] = it }
            .onFailure { if (previous != null) throw it }
    }

    /**
     * Records the service; if its window already has a decor view, that window is observed right
     * away instead of waiting for the addView hook.
     */
    fun bindInputMethod(service: InputMethodService) {
        inputMethod = WeakReference(service)
        service.window?.window?.let { window ->
            window.peekDecorView()?.let { root -> observeInputMethod(root, window.attributes) }
        }
    }

    private fun installInputMethodHooks() {
        runCatching {
            // single throws unless exactly one addView(View, LayoutParams) overload exists; that
            // failure is logged and the input window hook is skipped.
            val method = Class.forName("android.view.WindowManagerGlobal").declaredMethods.single {
                it.name == "addView" &&
                    it.parameterTypes.getOrNull(0) == View::class.java &&
                    it.parameterTypes.getOrNull(1) == ViewGroup.LayoutParams::class.java
            }
            ModernHook.aroundMethod(method) { chain ->
                val result = chain.proceed()
                if (main.looper.isCurrentThread) safely {
                    val params =
                        chain.args[1] as? WindowManager.LayoutParams ?: return@safely
                    // Only input method windows pass on; every other window added through this
                    // path is ignored.
                    if (params.isInputMethodWindow()) {
                        observeInputMethod(chain.args[0] as View, params)
                    }
                }
                result
            }
        }.onFailure {
            HookEntry.log("GLASS_APP_INPUT_WINDOW_UNAVAILABLE ${app.packageName} ${it.javaClass.simpleName}")
        }
        // Eligibility of the keyboard window depends on the current editor's options. Each new
        // input connection to the bound service therefore refreshes and repaints the bindings.
        runCatching {
            ModernHook.aroundMethod(InputMethodService::class.java.getMethod(
                "onStartInput",
                EditorInfo::class.java,
                Boolean::class.javaPrimitiveType,
            )) { chain ->
                val result = chain.proceed()
                if (main.looper.isCurrentThread && chain.thisObject === inputMethod.get()) safely {
                    updateWindows()
                    views.values.forEach(WindowBinding::invalidate)
                }
                result
            }
        }.onFailure {
            HookEntry.log("GLASS_APP_INPUT_EDITOR_UNAVAILABLE ${app.packageName} ${it.javaClass.simpleName}")
        }
    }

    /**
     * The binding has no owner, window or panel, so enabled() reads the root's own layout params
     * and applies the editor check.
     */
    private fun observeInputMethod(root: View, params: WindowManager.LayoutParams) {
        if (!params.isInputMethodWindow() || params.secure() || !root.belongsToApp()) return
        observe(root, null, null, null, ime = true)
    }

    /**
     * Dialogs and popups are observed right after they are shown, when the decor view exists and
     * the window params are final.
     */
    private fun installWindowHooks() {
        runCatching {
            ModernHook.aroundMethod(Dialog::class.java.getMethod("show")) { chain ->
                val result = chain.proceed()
                if (main.looper.isCurrentThread) safely {
                    val dialog = chain.thisObject as Dialog
                    val window = dialog.window
                    // peekDecorView does not create a decor view, so a dialog without one is left
                    // alone.
                    val root = window?.peekDecorView()
                    if (window == null || root == null || !root.belongsToApp()) return@safely
                    if (!window.attributes.permitted()) return@safely
                    // Dialogs recorded by the uninstall hook return here before the class-name
                    // check, which would otherwise reject them since "packageinstaller" is in
                    // SENSITIVE. The panel is the root itself when the root has a visible
                    // background, otherwise the dialog's parentPanel.
                    val uninstallOwner = uninstallDialogs[dialog]?.get()
                    if (uninstallOwner != null) {
                        if (uninstallOwner.isUninstallConfirmation()) {
                            val appDialog = if (root.hasVisibleBackground()) root else null
                            val panel = appDialog ?: root.dialogPanel()
                            if (panel != null) {
                                observe(root, uninstallOwner, window, panel, uninstallPrompt = true)
                            }
                        }
                        return@safely
                    }
                    if (dialog.javaClass.name.isSensitive()) return@safely
                    val owner = dialog.context.activity()
                    // activity() falls back to the resumed activity, so owner is null only when
                    // none is resumed. In a process with an input method, such owner-less dialogs
                    // are skipped.
                    if (owner == null && inputMethod.get() != null) {
                        return@safely
                    }
                    // Bottom sheet dialogs get no panel, so their whole tree is scanned and the
                    // sheet's own plates are matched by id.
                    val sheet = sheetPanelId != 0 && root.findViewById<View>(sheetPanelId) != null
                    val panel = if (window.isFloating && !sheet) root.dialogPanel() else null
                    observe(root, owner, window, panel)
                }
                result
            }
        }.onFailure {
            HookEntry.log("GLASS_APP_DIALOG_UNAVAILABLE ${app.packageName} ${it.javaClass.simpleName}")
        }
        // Both show overloads take (View, int, int, int); each is hooked separately and a missing
        // one is logged by name.
        listOf("showAtLocation", "showAsDropDown").forEach { method ->
            runCatching {
                ModernHook.aroundMethod(PopupWindow::class.java.getMethod(
                    method,
                    View::class.java,
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                )) { chain ->
                    val result = chain.proceed()
                    if (main.looper.isCurrentThread) safely {
                        val popup = chain.thisObject as PopupWindow
                        val content = popup.contentView
                        // isShowing is checked after the call, because a popup can decline to
                        // show.
                        if (!popup.isShowing || content == null || !content.belongsToApp()) {
                            return@safely
                        }
                        if (popup.javaClass.name.isSensitive() || content.javaClass.name.isSensitive()) return@safely
                        val root = content.rootView
                        val params = root.layoutParams as? WindowManager.LayoutParams ?: return@safely
                        if (!params.permitted()) return@safely
                        val owner = content.context.activity()
                        if (owner == null && inputMethod.get() != null) {
                            return@safely
                        }
                        // The nearest view from the content upward with a visible background
                        // becomes the panel; if none has one, the content itself is used.
                        val panel = generateSequence(content) { it.parent as? View }
                            .firstOrNull { it.hasVisibleBackground() }
                        observe(root, owner, null, panel ?: content)
                    }
                    result
                }
            }.onFailure { HookEntry.log("GLASS_APP_POPUP_UNAVAILABLE ${app.packageName} $method ${it.javaClass.simpleName}") }
        }
    }
    /**
     * The first parentPanel id found in this tree, otherwise this view when it has a visible
     * background, otherwise null.
     */
    private fun View.dialogPanel(): View? =
        panelIds.firstNotNullOfOrNull { findViewById<View>(it) }
            ?: takeIf { it.hasVisibleBackground() }

    private fun Activity.isUninstallConfirmation() =
        ApplicationGlassTargets.isUninstallConfirmation(
            app.packageName,
            javaClass.name,
            intent?.action,
        )

    /**
     * Only runs in the package installer. Loading the class without initialising it avoids running
     * its static setup, and the return-type check makes the hook fail into the log if the method's
     * signature differs.
     */
    private fun installUninstallPromptHook() = runCatching {
        val fragment = Class.forName(
            "com.android.packageinstaller.v2.ui.fragments.UninstallationFragment",
            false,
            app.classLoader,
        )
        val onCreateDialog = fragment.getDeclaredMethod("onCreateDialog")
        val requireActivity = fragment.getMethod("requireActivity")
        check(onCreateDialog.returnType == Dialog::class.java)
        ModernHook.aroundMethod(onCreateDialog) { chain ->
            val result = chain.proceed()
            // Dialogs created for other activities are not recorded and later go through the
            // normal dialog path.
            if (result is Dialog && main.looper.isCurrentThread) safely {
                val owner = requireActivity.invoke(chain.thisObject) as? Activity
                    ?: return@safely
                if (owner.isUninstallConfirmation()) {
                    uninstallDialogs[result] = WeakReference(owner)
                }
            }
            result
        }
    }.onFailure {
        HookEntry.log("GLASS_APP_UNINSTALL_UNAVAILABLE ${it.javaClass.simpleName}: ${it.message}")
    }

    override fun onActivityCreated(activity: Activity, state: Bundle?) {
    }

    /**
     * Renderers are prepared before the activity's content is created, so the activity's loader
     * has one before the first frame is drawn.
     */
    override fun onActivityPreCreated(activity: Activity, state: Bundle?) {
        prepareCompose(activity.classLoader, null)
    }

    override fun onActivityStarted(activity: Activity) {
    }

    /**
     * resumed is updated before the eligibility checks, because enabled() checks the resumed
     * activity's name even for windows it does not own.
     */
    override fun onActivityPostResumed(activity: Activity) = safely {
        prepareCompose(activity.classLoader, null)
        resumed = WeakReference(activity)
        updateInteractive()
        val window = activity.window
        if (window == null || !window.attributes.permitted() || activity.javaClass.name.isSensitive()) return@safely
        val root = window.peekDecorView() ?: return@safely
        // Recorded so onActivityStopped can find and stop this activity's binding.
        activityWindows[activity] = WeakReference(root)
        observe(root, activity, window, null)
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    /**
     * Stopping removes the binding from views, so the next post-resume observes the root afresh.
     * resumed is cleared only if it still points at this activity.
     */
    override fun onActivityStopped(activity: Activity) {
        activityWindows.remove(activity)?.get()?.let { views[it]?.stop() }
        if (resumed.get() === activity) resumed.clear()
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) = onActivityStopped(activity)

    /**
     * At most one binding per root; a second call for the same root is ignored. When the root is
     * already attached, the attach callback is invoked directly so the first scan runs now.
     */
    private fun observe(
        root: View,
        owner: Activity?,
        window: Window?,
        panel: View?,
        ime: Boolean = false,
        uninstallPrompt: Boolean = false,
    ) {
        if (retired) return
        // Uninstall prompts skip the sensitivity check because their owner's class name matches
        // SENSITIVE.
        if (!uninstallPrompt && (owner?.javaClass?.name?.isSensitive() == true)) return
        if (views.containsKey(root)) return
        val binding = WindowBinding(root, owner, window, panel, ime, uninstallPrompt)
        views[root] = binding
        root.addOnAttachStateChangeListener(binding)
        if (root.isAttachedToWindow) binding.onViewAttachedToWindow(root)
    }

    /**
     * True only when the screen is on and a keyguard service exists that is neither locked nor
     * device-locked; a missing power or keyguard service counts as not interactive.
     */
    private fun updateInteractive() {
        interactive = power?.isInteractive == true &&
            keyguard != null &&
            !keyguard.isKeyguardLocked &&
            !keyguard.isDeviceLocked
    }

    private fun updateWindows() = safely {
        updateInteractive()
        views.values.toList().forEach(WindowBinding::refresh)
        composeRenderers.values.forEach(ApplicationComposeChrome::refresh)
    }

    /**
     * Returns 0 to suppress Compose glass, otherwise the configured strength. ensureGuard runs
     * last, so the crash guard is entered only when there is something to draw.
     */
    internal fun composeStrength(view: View): Int {
        if (config.strength <= 0 || !interactive || reduced || blocked ||
            !view.belongsToApp() || !view.isShown
        ) return 0
        // activity() may return the resumed activity for a view without its own, so a sensitive
        // resumed activity also suppresses glass here.
        view.context.activity()?.takeIf { it.javaClass.name.isSensitive() }
            ?.let { return 0 }
        val attributes = view.rootView.layoutParams as? WindowManager.LayoutParams
            ?: return 0
        if (!attributes.permitted() || !ensureGuard()) return 0
        return config.strength
    }

    /**
     * Non-panel surfaces larger than the limit on both sides are skipped. Example: density 2,
     * radius 0 gives a limit of 432 px, so a 300x500 surface is drawn because its shorter side of
     * 300 is under 432.
     */
    internal fun drawCompose(
        view: View,
        canvas: Canvas,
        width: Float,
        height: Float,
        surface: ApplicationComposeChrome.Surface,
        level: Int,
    ) {
        val density = view.resources.displayMetrics.density
        val maximumDp = if (surface.radius == 0) 216F else 144F
        if (!surface.panel && min(width, height) > maximumDp * density) return
        // The corner is converted to pixels and capped at half the shorter side. Example: radius
        // 16 at density 2.75 is 44 px, and a 60 px tall surface caps it at 30.
        val radius = (surface.radius * density).coerceAtMost(min(width, height) * .5F)
        composeCorners.fill(radius)
        material.tint = config.tint
        // Bars use the chrome profile with fill and no rim; other surfaces get a rim and the
        // system-surface profile, and panels are drawn at 45% opacity.
        val chrome = surface == ApplicationComposeChrome.Surface.BAR
        if (material.drawSurface(
                canvas,
                0F,
                0F,
                width,
                height,
                composeCorners,
                level,
                view.resources.configuration.isNightModeActive,
                chrome || surface.panel,
                !chrome,
                profile = if (chrome) {
                    GlassMaterial.Profile.APP_CHROME
                } else {
                    GlassMaterial.Profile.SYSTEM_SURFACE
                },
                opacity = if (surface.panel) .45F else 1F,
            )
        ) didDraw()
    }

    /**
     * Enters the crash guard on the first call only. If entering throws, blocked stays true for
     * this host's life. If the guard reports the process as blocked, that is logged. Otherwise the
     * process is declared healthy 90 seconds later. Later calls just return !blocked.
     */
    private fun ensureGuard(): Boolean {
        if (!guardStarted) {
            guardStarted = true
            val guard = runCatching {
                CrashGuard.enterApplicationGlass(app, process)
            }.getOrElse {
                blocked = true
                HookEntry.log("GLASS_APP_GUARD_UNAVAILABLE ${app.packageName} ${it.javaClass.simpleName}")
                return false
            }
            blocked = guard.blocked()
            if (blocked) {
                HookEntry.log("GLASS_APP_CRASH_GUARD ${app.packageName} process=$process")
            } else scheduleHealthy(guard, SystemClock.uptimeMillis() + 90_000L)
        }
        return !blocked
    }

    /**
     * Secure windows are never decorated by any path below.
     */
    private fun WindowManager.LayoutParams.secure() =
        flags and WindowManager.LayoutParams.FLAG_SECURE != 0

    /**
     * Non-secure windows in the application window type range 1..99 or the sub-window range
     * 1000..1999; system and overlay window types are excluded.
     */
    private fun WindowManager.LayoutParams.permitted() =
        !secure() && (type in 1..99 || type in 1000..1999)

    private fun WindowManager.LayoutParams.isInputMethodWindow() =
        type == WindowManager.LayoutParams.TYPE_INPUT_METHOD ||
            type == WindowManager.LayoutParams.TYPE_INPUT_METHOD_DIALOG

    /**
     * Keyboard glass is allowed only while the current editor permits personalised learning and is
     * not a password field. A missing editor or TYPE_NULL input also returns false.
     */
    private fun WindowManager.LayoutParams.permitsInputMethod(): Boolean {
        if (secure() || !isInputMethodWindow()) return false

        // Editors without personalized learning and password fields stay untouched.
        val editor = inputMethod.get()?.currentInputEditorInfo ?: return false
        if (editor.imeOptions and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING != 0) {
            return false
        }
        // Masking keeps only the class and variation and drops flags such as multi-line. Example:
        // TYPE_CLASS_TEXT with TYPE_TEXT_VARIATION_PASSWORD and a multi-line flag masks to
        // text-password and is refused.
        val textClass = editor.inputType and (InputType.TYPE_MASK_CLASS or InputType.TYPE_MASK_VARIATION)
        return textClass != 0 && textClass !in PRIVATE_INPUT_TYPES
    }

    /**
     * Compares the application package of the view's context, so views created by this process for
     * another package are excluded.
     */
    private fun View.belongsToApp() = context.applicationContext?.packageName == app.packageName
    /**
     * Unwraps the ContextWrapper chain until an Activity is found, stopping if a wrapper returns
     * itself as its base. The fallback to the resumed activity means the result can be an activity
     * the view does not belong to.
     */
    private fun Context.activity(): Activity? {
        var current: Context? = this
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext.takeIf { it !== current }
        }
        return resumed.get()
    }

    /**
     * Case-insensitive substring test. Example: a class name containing "PackageInstaller" matches
     * "packageinstaller".
     */
    private fun String.isSensitive() = SENSITIVE.any { contains(it, ignoreCase = true) }

    /**
     * A ColorDrawable counts only when its alpha byte is above 0, so 0x00FFFFFF is invisible; any
     * other drawable counts as visible.
     */
    private fun View.hasVisibleBackground(): Boolean {
        val background = background ?: return false
        return if (background is ColorDrawable) background.color ushr 24 > 0 else true
    }

    /**
     * Returns the plate's corner in dp, or null for "not a plate". Precedence: keyboard ids only
     * for IME windows, then inflated layouts, then app ids, then overlay classes (0), then
     * foreign-resource entry names, then framework Toolbar (0), then known widget classes.
     */
    private fun View.corner(ime: Boolean): Int? {
        if (ime) return inputPlateIds[id]
        inflatedPlates[this]?.let { return it }
        namedPlates[id]?.let { return it }
        if (ApplicationGlassTargets.usesOverlay(app.packageName, javaClass.name)) return 0
        // Views whose Resources are not the app's own, such as those from a split, cannot use
        // namedPlates ids, so the entry name is resolved and matched against plateNames.
        if (id != View.NO_ID && id != Resources.ID_NULL && resources !== app.resources) {
            val names = splitPlates.getOrPut(resources) { mutableMapOf() }
            if (id !in names) names[id] = runCatching { resources.getResourceEntryName(id) }.getOrNull()?.let(plateNames::get)
            names[id]?.let { return it }
        }
        if (this is Toolbar) return 0
        rolesByType.getOrPut(javaClass) {
            // Walks superclasses, so a subclass of a listed widget inherits its role; the first
            // listed ancestor wins.
            generateSequence<Class<*>>(javaClass) { it.superclass }.firstNotNullOfOrNull { COMMON_WIDGETS[it.name] }
        }?.let { return it }
        return null
    }

    /**
     * Catches Exception only, so Errors still propagate. Only the first failure is logged, and
     * nothing runs after retirement.
     */
    private fun safely(action: () -> Unit) {
        if (retired) return
        try { action() } catch (error: Exception) {
            if (!failureLogged) {
                failureLogged = true
                HookEntry.log("GLASS_APP_UI_UNAVAILABLE ${app.packageName} ${error.javaClass.simpleName}")
            }
        }
    }

    /**
     * Reads the system flag with a default of 0, so a missing setting means transparency is not
     * reduced.
     */
    private fun reduceTransparency() =
        Settings.System.getInt(app.contentResolver, REDUCE_TRANSPARENCY, 0) != 0

    private fun didDraw() {
        if (!hasDrawn) {
            hasDrawn = true
            HookEntry.log("GLASS_APP_DRAWN ${app.packageName} build=75")
        }
    }

    /**
     * setBackground applies the new drawable's padding. The view's previous padding is saved first
     * and put back when it changed, so the layout keeps its original padding.
     */
    private fun View.replaceBackground(background: Drawable?) {
        val start = paddingStart
        val top = paddingTop
        val end = paddingEnd
        val bottom = paddingBottom
        setBackground(background)
        if (paddingStart != start || paddingTop != top || paddingEnd != end || paddingBottom != bottom) {
            setPaddingRelative(start, top, end, bottom)
        }
    }

    /**
     * Owns the glass for one window root. It listens to attach/detach and global layout, keeps
     * root, owner, window and panel weakly, and can strip everything it added through restore.
     */
    private inner class WindowBinding(
        root: View,
        owner: Activity?,
        window: Window?,
        panel: View?,
        private val ime: Boolean,
        private val uninstallPrompt: Boolean,
    ) : View.OnAttachStateChangeListener, ViewTreeObserver.OnGlobalLayoutListener {
        private val rootRef = WeakReference(root)
        private val ownerRef = WeakReference(owner)
        private val windowRef = WeakReference(window)
        private val panelRef = WeakReference(panel)
        /**
         * Views currently carrying a plate; refresh prunes entries whose view has left the window
         * or is hidden.
         */
        private val plates = WeakHashMap<View, Plate>()
        /**
         * Scan queue. Children are pushed to the front in reverse order, so the tree is visited
         * depth-first in child order.
         */
        private val pending = ArrayDeque<View>()
        private var observer: ViewTreeObserver? = null
        /**
         * scanPosted means a batch is queued for the next frame. scanAgain records a refresh that
         * arrived during that scan. rescanPosted means the delayed follow-up scan is pending.
         */
        private var scanPosted = false
        private var scanAgain = false
        private var rescanPosted = false
        private var barPlate: SystemBarPlate? = null
        /**
         * Window blur radius set here, in pixels, or 0. restore only clears the window's radius
         * while it still equals this value.
         */
        private var uninstallBlur = 0
        private var uninstallViewBlur: Any? = null
        private var uninstallBlurTarget = WeakReference<View?>(null)
        private var uninstallViewBlurRadius = 0
        private var uninstallBlurTone = 0
        private var uninstallDrawn = false

        /**
         * The interactive state is recomputed before the first refresh because the screen state
         * may have changed while the root was detached.
         */
        override fun onViewAttachedToWindow(view: View) {
            observer = view.viewTreeObserver.also { it.addOnGlobalLayoutListener(this) }
            updateInteractive()
            onGlobalLayout()
        }

        override fun onViewDetachedFromWindow(view: View) {
            stop()
        }

        override fun onGlobalLayout() {
            safely(::refresh)
        }

        /**
         * Checks, in order: the global gates, the root being attached and shown, the owner being
         * alive and not in picture-in-picture mode, the uninstall or sensitive-activity rule, and
         * finally the window params. The window params come from the stored Window, else from the
         * root's own layout params.
         */
        private fun enabled(root: View): Boolean {
            if (
                !interactive || reduced || config.strength <= 0 || !root.isAttachedToWindow || !root.isShown
            ) return false
            ownerRef.get()?.takeIf(Activity::isDestroyed)?.let { return false }
            ownerRef.get()?.takeIf { it.isInPictureInPictureMode }?.let { return false }
            if (uninstallPrompt) {
                val owner = ownerRef.get()
                if (owner?.isUninstallConfirmation() != true) return false
            } else resumed.get()?.let { activity ->
                if (activity.javaClass.name.isSensitive()) return false
            }
            val attributes = windowRef.get()?.attributes
                ?: (root.layoutParams as? WindowManager.LayoutParams)
                ?: return false
            return if (ime) attributes.permitsInputMethod() else attributes.permitted()
        }

        /**
         * A disabled or blocked binding strips its plates. While a batch scan is running, the
         * refresh is noted and replayed later, and it waits for a pending rescan. Otherwise stale
         * plates are pruned and a new scan starts.
         */
        fun refresh() {
            val root = rootRef.get() ?: return
            if (!enabled(root) || blocked) {
                restore()
                return
            }
            if (scanPosted) {
                scanAgain = true
                return
            }
            if (rescanPosted) return
            // Overlay plates are sized here on each layout, because the view overlay does not size
            // its drawables.
            plates.entries.toList().forEach { (view, plate) ->
                if (!view.isAttachedToWindow || view.rootView != root || !view.isShown) unbind(view, plate)
                else if (plate.overlay) plate.setBounds(0, 0, view.width, view.height)
            }
            // Uninstall prompts only ever bind the panel, with a 24 dp corner, and then update the
            // blur behind it; no tree scan runs.
            if (uninstallPrompt) {
                val panel = panelRef.get() ?: return
                if (!panel.isShown || panel.rootView != root || panel.width <= 0 || panel.height <= 0) return
                bind(panel, 24)
                val window = windowRef.get() ?: return
                plates[panel] ?: return
                updateUninstallBlur(window, root, panel)
                return
            }
            // Scanning starts at the panel when one was given, so siblings outside the dialog
            // panel are not decorated.
            pending.addLast(panelRef.get() ?: root)
            scanBatch(root)
        }

        /**
         * Bar plates apply only to an activity's own main window that actually has system-bar
         * insets; in every other case any bar plate is removed. The plate is added to the root
         * overlay once and resized on each call.
         */
        private fun updateSystemBars(root: View) {
            val owner = ownerRef.get()
            val insets = root.rootWindowInsets
                ?.getInsets(WindowInsets.Type.systemBars()) ?: Insets.NONE
            if (
                owner == null || windowRef.get() !== owner.window ||
                insets == Insets.NONE || !ensureGuard()
            ) {
                removeSystemBars(root)
                return
            }
            val plate = barPlate ?: SystemBarPlate(root).also {
                barPlate = it
                root.overlay.add(it)
            }
            plate.setBounds(0, 0, root.width, root.height)
            plate.invalidateSelf()
        }

        private fun removeSystemBars(root: View) {
            barPlate?.let(root.overlay::remove)
            barPlate = null
        }

        /**
         * Continues a scan on the next animation frame, first re-checking eligibility, since the
         * window may have become ineligible in between.
         */
        private val continueScan = Runnable {
            scanPosted = false
            safely {
                val root = rootRef.get() ?: return@safely
                if (!enabled(root)) restore() else scanBatch(root)
            }
        }

        /**
         * Processes at most VIEWS_PER_BATCH queued views per call and continues on later frames.
         * Invisible views and surface or texture views are dropped together with their subtrees.
         */
        private fun scanBatch(root: View) {
            val panel = panelRef.get()
            val trace = Trace.isEnabled()
            if (trace) Trace.beginSection("GalaxyGlassTools scan app controls")
            try {
                // Children queued from a scanned group skip the root visibility check.
                var boundless = 0
                repeat(VIEWS_PER_BATCH) {
                    val view = pending.removeFirstOrNull() ?: return@repeat
                    val inherited = boundless > 0
                    if (inherited) boundless--
                    if (view.visibility != View.VISIBLE || view is SurfaceView || view is TextureView) return@repeat
                    if (!inherited && !view.belongsToVisibleRoot(root)) return@repeat
                    (view.corner(ime) ?: if (view == panel) 24 else null)?.let { role ->
                        if (view.width > 0 && view.height > 0 && view.belongsToVisibleRoot(root)) bind(view, role)
                    }
                    if (view is ViewGroup) {
                        for (index in view.childCount - 1 downTo 0) pending.addFirst(view.getChildAt(index))
                        boundless += view.childCount
                    }
                }
            } finally {
                if (trace) Trace.endSection()
            }
            if (pending.isNotEmpty()) {
                scanPosted = true
                root.postOnAnimation(continueScan)
                return
            }
            // Bar plates are updated only after a full pass, so their cutouts see every plate
            // bound in it. A refresh noted during the scan then gets one rescan after
            // RESCAN_DELAY_MS.
            updateSystemBars(root)
            if (scanAgain) {
                scanAgain = false
                rescanPosted = true
                root.postDelayed(rescan, RESCAN_DELAY_MS)
            }
        }

        private fun View.belongsToVisibleRoot(root: View) = isShown && rootView == root

        /**
         * An existing plate is kept while it is an overlay, is still the background, or is the
         * uninstall root's window background. If the app replaced the background, a new plate
         * wraps the replacement.
         */
        private fun bind(view: View, role: Int) {
            val existing = plates[view]
            val panel = uninstallPrompt && view == rootRef.get()
            if (existing != null && (panel || existing.overlay || existing === view.background)) return
            val usesOverlay = ApplicationGlassTargets.usesOverlay(app.packageName, view.javaClass.name)
            // Listed classes and any CardView subclass are drawn as overlays instead of having
            // their background replaced.
            val overlay = usesOverlay || generateSequence<Class<*>>(view.javaClass) { it.superclass }
                .any { it.name == "androidx.cardview.widget.CardView" }
            // Non-overlay plates need getBackground declared to return exactly Drawable; a lookup
            // that throws counts as no. The answer is cached per class.
            val accepts = overlay || acceptsWrappedBackground.getOrPut(view.javaClass) {
                runCatching {
                    view.javaClass.getMethod("getBackground").returnType == Drawable::class.java
                }.getOrDefault(false)
            }
            if (!accepts || !ensureGuard()) return
            material.tint = config.tint
            // The plate captures whatever background the view has now as its stock; unbind puts it
            // back.
            val plate = Plate(view, view.background, role, overlay, usesOverlay)
            plates[view] = plate
            if (plate.overlay) {
                plate.setBounds(0, 0, view.width, view.height)
                view.overlay.add(plate)
            } else {
                view.setPlateBackground(plate)
                // Replacing the background makes the view clear the old drawable's callback. It is
                // pointed back at the plate so invalidations from the stock still reach the view.
                plate.stock?.callback = plate
            }
        }

        /**
         * The uninstall root's background is set on its Window, so the window's own background is
         * what gets wrapped or restored.
         */
        private fun View.setPlateBackground(value: Drawable?) {
            val window = windowRef.get()
            if (uninstallPrompt && this == rootRef.get() && window != null) {
                window.setBackgroundDrawable(value)
            } else replaceBackground(value)
        }

        /**
         * Blur radius in pixels grows with strength. Example: strength 50 at density 3 gives (14 +
         * 8) * 3 = 66.
         */
        private fun updateUninstallBlur(dialog: Window, root: View, panel: View) {
            val density = root.resources.displayMetrics.density
            val radius = ((14f + config.strength * .16f) * density).toInt()
            val hadBlur = uninstallBlur > 0 || uninstallViewBlur != null

            // Prefer the window's own background blur; fall back to a view blur.
            uninstallBlur = if (panel === root)
                updateSystemDialogBlur(dialog, radius)
            else 0
            if (uninstallBlur <= 0) {
                updateUninstallViewBlur(
                    panelIds.firstNotNullOfOrNull { root.findViewById<View>(it) } ?: panel,
                    radius,
                    24f * density,
                    if (root.resources.configuration.isNightModeActive) 0x18232B36 else 0x18EEF6FF,
                )
            } else clearUninstallViewBlur()
            // The plate draws its stock through an alpha layer only while some blur is active, so
            // it is repainted whenever blur turns on or off.
            if (hadBlur != (uninstallBlur > 0 || uninstallViewBlur != null)) {
                plates[panel]?.invalidateSelf()
            }
        }

        /**
         * Leaves any radius it did not set itself untouched. It asks for blur only when the theme
         * is translucent and cross-window blur is enabled, then reads the field back and returns
         * the radius only if the window actually took it.
         */
        private fun updateSystemDialogBlur(dialog: Window, pixels: Int): Int {
            val field = windowBlurRadius ?: return 0
            val current = field.getInt(dialog)
            if (current != 0 && current != uninstallBlur) return 0
            val value = TypedValue()
            val translucent =
                dialog.context.theme.resolveAttribute(android.R.attr.windowIsTranslucent, value, true) &&
                    value.type == TypedValue.TYPE_INT_BOOLEAN &&
                    value.data != 0
            val manager =
                dialog.context.getSystemService(WindowManager::class.java)
            val desired =
                if (
                    translucent &&
                    manager?.isCrossWindowBlurEnabled == true
                ) pixels else 0
            if (current != desired) dialog.setBackgroundBlurRadius(desired)
            return if (field.getInt(dialog) == desired) desired else 0
        }

        /**
         * Does nothing when the same target already carries the blur set here with the same radius
         * and tone. Otherwise it drops the old blur, and it will not replace a blur that something
         * else put on the target.
         */
        private fun updateUninstallViewBlur(
            target: View,
            pixels: Int,
            corner: Float,
            tone: Int,
        ) {
            val blur = samsungViewBlur ?: return
            if (target.width <= 0 || target.height <= 0) return
            if (
                uninstallBlurTarget.get() === target &&
                blur.current(target) === uninstallViewBlur &&
                uninstallViewBlur != null &&
                uninstallViewBlurRadius == pixels &&
                uninstallBlurTone == tone
            ) return
            clearUninstallViewBlur()
            if (blur.current(target) != null) return
            uninstallViewBlur = blur.apply(target, pixels, corner, tone)
            if (uninstallViewBlur != null) {
                uninstallBlurTarget = WeakReference(target)
                uninstallViewBlurRadius = pixels
                uninstallBlurTone = tone
            }
        }

        /**
         * The stored handles are cleared first. The target's blur is removed only if the one on it
         * is still the blur applied here.
         */
        private fun clearUninstallViewBlur() {
            val applied = uninstallViewBlur ?: return
            val target = uninstallBlurTarget.get()
            val blur = samsungViewBlur
            uninstallViewBlur = null
            uninstallBlurTarget.clear()
            if (target != null && blur != null && blur.current(target) === applied) blur.clear(target)
        }

        /**
         * An overlay is removed outright. A background plate restores the stock only if it is
         * still the view's background, or the uninstall root's window background, so an app-set
         * replacement is not overwritten.
         */
        private fun unbind(view: View, plate: Plate) {
            plates.remove(view)
            if (plate.overlay) view.overlay.remove(plate)
            else if (
                view.background === plate ||
                (uninstallPrompt && view == rootRef.get())
            ) view.setPlateBackground(plate.stock)
        }

        fun invalidate() {
            plates.values.toList().forEach(Plate::invalidateSelf)
            barPlate?.invalidateSelf()
        }

        /**
         * Undoes everything this binding added: blurs, queued scans, plates and bar plate. The
         * binding stays registered, so a later refresh can bind again.
         */
        fun restore() {
            clearUninstallViewBlur()
            if (uninstallBlur > 0) {
                windowRef.get()?.let { window ->
                    // Only clear a radius that is still the one set here.
                    if (windowBlurRadius?.getInt(window) == uninstallBlur) {
                        window.setBackgroundBlurRadius(0)
                    }
                }
                uninstallBlur = 0
            }
            rootRef.get()?.let {
                if (scanPosted) it.removeCallbacks(continueScan)
                if (rescanPosted) it.removeCallbacks(rescan)
            }
            scanPosted = false
            scanAgain = false
            rescanPosted = false
            pending.clear()
            plates.entries.toList().forEach { unbind(it.key, it.value) }
            rootRef.get()?.let(::removeSystemBars)
        }

        fun isOpenUninstallPrompt() =
            uninstallPrompt && rootRef.get()?.isShown == true

        /**
         * Index layout read back by the host's restore: 0 root, 1 owner, 2 window, 3 panel, 4 ime,
         * 5 uninstallPrompt.
         */
        fun stateForReload(): Array<Any?> =
            arrayOf(rootRef, ownerRef, windowRef, panelRef, ime, uninstallPrompt)

        private val rescan = Runnable {
            rescanPosted = false
            safely(::refresh)
        }

        /**
         * Detaches the listeners and leaves views only if the map still points at this binding, so
         * a newer binding for the same root is kept.
         */
        fun stop() {
            observer?.takeIf(ViewTreeObserver::isAlive)?.removeOnGlobalLayoutListener(this)
            observer = null
            rootRef.get()?.let { root ->
                root.removeOnAttachStateChangeListener(this)
                if (views[root] === this) views.remove(root)
            }
            restore()
        }

        /**
         * For background plates the stock is wrapped, so it still draws beneath the glass; overlay
         * plates wrap nothing and draw glass only.
         */
        private inner class Plate(
            view: View,
            val stock: Drawable?,
            private val corner: Int,
            val overlay: Boolean,
            private val canvasToolbar: Boolean,
        ) : DrawableWrapper(if (overlay) null else stock) {
            private val viewRef = WeakReference(view)
            private val shape = Rect()
            private val stockOutline = Outline()
            private val radii = FloatArray(8)

            /**
             * The stock always draws. Glass is added only on a hardware-accelerated canvas with
             * non-empty bounds while the binding is enabled. With a blur behind an uninstall
             * prompt, the stock is drawn through a fixed-alpha layer so the blur shows through.
             */
            override fun draw(canvas: Canvas) {
                val view = viewRef.get() ?: return
                val root = rootRef.get() ?: return
                val native = canvas.isHardwareAccelerated &&
                    !bounds.isEmpty &&
                    enabled(root)
                val uninstallLayer = if (
                    uninstallPrompt &&
                    native &&
                    (uninstallBlur > 0 || uninstallViewBlur != null)
                ) {
                    // Draw the prompt's own background translucent over the blur.
                    canvas.saveLayerAlpha(
                        bounds.left.toFloat(),
                        bounds.top.toFloat(),
                        bounds.right.toFloat(),
                        bounds.bottom.toFloat(),
                        0xB7,
                    )
                } else {
                    null
                }
                try {
                    super.draw(canvas)
                } finally {
                    uninstallLayer?.let(canvas::restoreToCount)
                }
                if (!native) return
                safely { drawPlate(view, canvas) }
            }

            /**
             * A plate counts as chrome only when its role is 0 and its resolved corner is 0.
             * Otherwise uninstall prompts use the standard profile and all other plates the
             * system-surface one.
             */
            private fun drawPlate(view: View, canvas: Canvas) {
                val radius = resolveShape(view)
                radii.fill(radius)
                val chrome = corner == 0 && radius == 0f
                if (material.drawSurface(
                        canvas,
                        shape.left.toFloat(),
                        shape.top.toFloat(),
                        shape.right.toFloat(),
                        shape.bottom.toFloat(),
                        radii,
                        config.strength,
                        view.resources.configuration.isNightModeActive,
                        !overlay || canvasToolbar,
                        !chrome,
                        profile = if (chrome) {
                            GlassMaterial.Profile.APP_CHROME
                        } else if (uninstallPrompt) {
                            GlassMaterial.Profile.STANDARD
                        } else {
                            GlassMaterial.Profile.SYSTEM_SURFACE
                        },
                        opacity = if (canvasToolbar) 0.45f else 1f,
                    )
                ) {
                    didDraw()
                    if (uninstallPrompt && !uninstallDrawn) {
                        uninstallDrawn = true
                        HookEntry.log(
                            "GLASS_APP_UNINSTALL_DRAWN build=75 windowBlur=$uninstallBlur samsungBlur=${uninstallViewBlur != null}",
                        )
                    }
                }
            }

            /**
             * Gives SystemBarPlate the shape to cut out of the bars. Pure overlays and shapes
             * under 6 dp on either side are skipped, for example under 18 px at density 3.
             */
            fun shapeForClipping(target: View, path: Path): Boolean {
                val radius = resolveShape(target)
                val minimum = 6f * app.resources.displayMetrics.density
                if ((overlay && !canvasToolbar) || shape.width() < minimum || shape.height() < minimum) return false
                path.rewind()
                path.addRoundRect(
                    shape.left.toFloat(),
                    shape.top.toFloat(),
                    shape.right.toFloat(),
                    shape.bottom.toFloat(),
                    radius,
                    radius,
                    Path.Direction.CW,
                )
                return true
            }

            /**
             * Uses the stock's rectangular outline, or the current background's for overlays,
             * clipped to the plate bounds. Without a usable rect it falls back to the full bounds.
             * The outline radius wins if positive, else the role in dp. Example: role 24 at
             * density 2.5 is 60 px, capped to 40 for a 100x80 shape.
             */
            private fun resolveShape(target: View): Float {
                stockOutline.setEmpty()
                (if (overlay) target.background else stock)
                    ?.getOutline(stockOutline)
                val usableOutline = stockOutline.getRect(shape) && shape.intersect(bounds)
                if (!usableOutline) shape.set(bounds)
                return (stockOutline.radius.takeIf { usableOutline && it > 0f }
                    ?: corner * target.resources.displayMetrics.density)
                    .coerceIn(0f, (min(shape.width(), shape.height()) * .5f).coerceAtLeast(0f))
            }
        }

        /**
         * Draws in the root overlay. It tints bands under the status, caption and navigation bars,
         * minus areas already covered by bound plates, so glass is not drawn twice.
         */
        private inner class SystemBarPlate(view: View) : Drawable() {
            private val viewRef = WeakReference(view)
            private val square = FloatArray(8)
            private val rootToScreen = Matrix()
            private val screenToRoot = Matrix()
            private val plateToScreen = Matrix()
            private val plateToRoot = Matrix()
            private val barRegion = Path()
            private val occupied = Path()
            private val plateShape = Path()
            private val plateClip = Path()
            private val visible = Rect()
            private val contentRegion = RectF()
            private val projected = RectF()
            private val band = Path()

            override fun draw(canvas: Canvas) {
                val view = viewRef.get() ?: return
                if (!canvas.isHardwareAccelerated || bounds.isEmpty || !enabled(view)) return
                val insets = view.rootWindowInsets ?: return
                val status = insets.getInsets(WindowInsets.Type.statusBars())
                val navigation = insets.getInsets(WindowInsets.Type.navigationBars())
                val caption = insets.getInsets(WindowInsets.Type.captionBar())
                val appearance = view.windowInsetsController?.systemBarsAppearance ?: 0
                // Bars count as dark unless the app asked for light bar icons.
                val statusDark =
                    appearance and WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS == 0
                val navigationDark =
                    appearance and
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS == 0
                val width = bounds.width().toFloat()
                val height = bounds.height().toFloat()
                // The top band is as deep as the deepest top inset. Example: a status top of 24
                // with caption and navigation tops of 0 gives 24.
                val topHeight =
                    max(status.top, max(caption.top, navigation.top)).toFloat()
                val nightMode = view.resources.configuration.isNightModeActive
                safely {
                    drawBars(
                        height, navigation, width, topHeight, view, canvas,
                        status, statusDark, caption, nightMode, navigationDark,
                    )
                }
            }

            /**
             * The bar region is a top band, a bottom band and two side bands between them.
             * contentRegion is the remaining middle rectangle, used to skip plates that cannot
             * touch a bar.
             */
            private fun drawBars(
                height: Float,
                navigation: Insets,
                width: Float,
                topHeight: Float,
                view: View,
                canvas: Canvas,
                status: Insets,
                statusDark: Boolean,
                caption: Insets,
                nightMode: Boolean,
                navigationDark: Boolean,
            ) {
                val bottomTop = height - navigation.bottom
                barRegion.rewind()
                barRegion.addRect(0F, 0F, width, topHeight, Path.Direction.CW)
                barRegion.addRect(0F, bottomTop, width, height, Path.Direction.CW)
                barRegion.addRect(0F, topHeight, navigation.left.toFloat(), bottomTop, Path.Direction.CW)
                barRegion.addRect(width - navigation.right, topHeight, width, bottomTop, Path.Direction.CW)
                contentRegion.set(navigation.left.toFloat(), topHeight, width - navigation.right, bottomTop)
                subtractDrawnPlates(view)
                if (barRegion.isEmpty) return

                val save = canvas.save()
                try {
                    // clipPath returns false when the resulting clip is empty, and then nothing is
                    // painted.
                    if (!canvas.clipPath(barRegion)) return
                    material.tint = config.tint
                    paint(canvas, 0F, 0F, width, status.top.toFloat(), statusDark)
                    // Bands are painted in depth order, and each skips itself when empty. Example:
                    // status top 24 with caption top 0 makes the caption band run from 24 to 0, so
                    // it is skipped.
                    paint(
                        canvas,
                        0F,
                        status.top.toFloat(),
                        width,
                        caption.top.toFloat(),
                        nightMode,
                    )
                    paint(
                        canvas,
                        0F,
                        max(status.top, caption.top).toFloat(),
                        width,
                        navigation.top.toFloat(),
                        navigationDark,
                    )
                    paint(canvas, 0F, bottomTop, width, height, navigationDark)
                    paint(
                        canvas,
                        0F,
                        topHeight,
                        navigation.left.toFloat(),
                        bottomTop,
                        navigationDark,
                    )
                    paint(
                        canvas,
                        width - navigation.right,
                        topHeight,
                        width,
                        bottomTop,
                        navigationDark,
                    )
                } finally {
                    canvas.restoreToCount(save)
                }
            }

            /**
             * Builds the union of plate shapes that reach into the bar region, in root
             * coordinates, and subtracts it from the bars. occupied is rewound first, so paint's
             * overlap test sees only this frame's plates.
             */
            private fun subtractDrawnPlates(root: View) {
                occupied.rewind()
                if (plates.isEmpty()) return
                rootToScreen.reset()
                root.transformMatrixToGlobal(rootToScreen)
                if (!rootToScreen.invert(screenToRoot)) return

                plates.forEach { (view, plate) ->
                    if (!view.isShown || !plate.overlay && view.background !== plate ||
                        !view.getLocalVisibleRect(visible)
                    ) return@forEach
                    plateToScreen.reset()
                    view.transformMatrixToGlobal(plateToScreen)
                    // Maps plate-local coordinates to the root by going through screen space:
                    // local to screen, then screen back to root.
                    plateToRoot.setConcat(screenToRoot, plateToScreen)
                    projected.set(visible)
                    plateToRoot.mapRect(projected)
                    // A plate entirely inside the content region cannot overlap any bar, so its
                    // shape is not computed.
                    if (contentRegion.contains(projected)) return@forEach
                    if (!plate.shapeForClipping(view, plateShape)) return@forEach
                    plateClip.rewind()
                    plateClip.addRect(
                        visible.left.toFloat(),
                        visible.top.toFloat(),
                        visible.right.toFloat(),
                        visible.bottom.toFloat(),
                        Path.Direction.CW,
                    )
                    if (!plateShape.op(plateClip, Path.Op.INTERSECT) || plateShape.isEmpty) {
                        return@forEach
                    }
                    // The rounded shape is clipped to the visible part of the view and mapped into
                    // root coordinates before it joins the union.
                    occupied.addPath(plateShape, plateToRoot)
                }
                if (!occupied.isEmpty) barRegion.op(occupied, Path.Op.DIFFERENCE)
            }

            /**
             * Empty rectangles are skipped. When plates were subtracted, a band with no part left
             * in the bar region is also skipped. Bands use square corners, fill, no rim and 38%
             * opacity.
             */
            private fun paint(
                canvas: Canvas,
                left: Float,
                top: Float,
                right: Float,
                bottom: Float,
                dark: Boolean,
            ) {
                if (left >= right || top >= bottom) return
                if (!occupied.isEmpty) {
                    band.rewind()
                    band.addRect(left, top, right, bottom, Path.Direction.CW)
                    if (band.op(barRegion, Path.Op.INTERSECT) && band.isEmpty) return
                }
                if (material.drawSurface(
                        canvas,
                        left,
                        top,
                        right,
                        bottom,
                        square,
                        config.strength,
                        dark,
                        fill = true,
                        rim = false,
                        profile = GlassMaterial.Profile.APP_CHROME,
                        opacity = .38F,
                    )
                ) didDraw()
            }

            /**
             * Alpha and color filters are ignored; the bar plate always draws at the material's
             * own opacity.
             */
            override fun setAlpha(alpha: Int) = Unit

            override fun setColorFilter(colorFilter: ColorFilter?) = Unit

            @Deprecated("Required by Drawable")
            override fun getOpacity() = PixelFormat.TRANSLUCENT
        }
    }

    private companion object {
        const val REDUCE_TRANSPARENCY = "accessibility_reduce_transparency"
        /**
         * Delay before the follow-up scan that replays a refresh which arrived mid-scan.
         */
        const val RESCAN_DELAY_MS = 80L
        /**
         * Upper bound on queue pops per frame; a larger tree continues on the following animation
         * frames.
         */
        const val VIEWS_PER_BATCH = 240
        /**
         * Compared against inputType masked to class and variation, so flags do not stop a match.
         */
        val PRIVATE_INPUT_TYPES = setOf(
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD,
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD,
        )
        /**
         * Fully qualified class name to corner role in dp, matched against a view's class and its
         * superclasses; 0 gives square chrome.
         */
        val COMMON_WIDGETS = mapOf(
            "androidx.appcompat.widget.Toolbar" to 0,
            "androidx.appcompat.widget.ActionBarContainer" to 0,
            "com.android.internal.widget.ActionBarContainer" to 0,
            "com.google.android.material.bottomappbar.BottomAppBar" to 0,
            "com.google.android.material.tabs.TabLayout" to 0,
            "com.google.android.material.bottomnavigation.BottomNavigationView" to 0,
            "com.google.android.material.navigationrail.NavigationRailView" to 0,
            "com.google.android.material.navigation.NavigationView" to 0,
            "com.google.android.material.search.SearchBar" to 24,
            "androidx.appcompat.widget.SearchView" to 20,
            "androidx.cardview.widget.CardView" to 24,
        )
        /**
         * Lowercase substrings matched case-insensitively against activity, dialog, popup and
         * content class names; any match excludes that window.
         */
        val SENSITIVE = listOf(
            "bouncer",
            "credential",
            "confirmdevicepassword",
            "confirmpin",
            "confirmpattern",
            "biometricprompt",
            "fingerprintenroll",
            "faceenroll",
            "grantpermission",
            "permissiongrant",
            "packageinstaller",
            "deviceadminadd",
            "passwordactivity",
            "keyguard",
            "keychain",
            "securefolder",
            "accessibilityservicewarning",
            "mediamanagementpermission",
            "vpnpermission",
            "setupwizard",
        )
    }
}
