/*
 * Adds glass-style surfaces to launcher controls by hooking launcher and framework methods, then
 * binding each matching view to a Binding that redraws it. Views are found in four ways: layout
 * inflation for known layout ids, targeted hooks on launcher classes, per-view find calls, and
 * pre-draw scans for quick-option popups. Each found view goes through watch, which runs on the
 * main thread, skips duplicates and widget content, and attaches a Binding. The Binding refreshes
 * on attach, layout and focus changes and restores the stock look on detach. Shared state lives in
 * weak maps keyed by view, so close must run to remove listeners and undo changes on views that
 * are still alive.
 */
package net.renvezo.galaxyglass

import android.app.KeyguardManager
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.RenderEffect
import android.graphics.RenderNode
import android.graphics.Shader
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.ShapeDrawable
import android.os.Handler
import android.os.Looper
import android.text.Layout
import android.view.Display
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.view.OneShotPreDrawListener
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.LinkedHashSet
import java.util.WeakHashMap
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import net.renvezo.galaxyglass.compat.DexSymbols

/**
 * Hooks and tracks launcher views that get the glass treatment. level and dark are read again at
 * every refresh and draw, so changes take effect on the next pass. onSurface receives a role tag
 * at each stage and onDrawn fires after a first draw. edgeSettingsOnly limits inflation matching
 * to EDGE_SETTINGS layouts and skips the main hooks. quickOptionsOnly installs only the
 * quick-option hook and narrows find and reconnect to menu roles.
 */
internal class GlassLauncherControls(
    context: Context,
    loader: ClassLoader,
    private val level: () -> Int,
    private val dark: () -> Boolean,
    private val material: GlassMaterial,
    private val onDrawn: () -> Unit,
    private val onSurface: (String, GlassSurfaceStage) -> Unit,
    private val edgeSettingsOnly: Boolean = false,
    private val quickOptionsOnly: Boolean = false
) {
    /**
     * Marks one view inside an inflated layout that should be watched. A viewId of -1 means the
     * inflated root itself. When parent is true, the anchor's parent is watched instead of the
     * anchor.
     */
    private data class PlateAnchor(
        val viewId: Int,
        val role: Role,
        val parent: Boolean = false
    )

    private val resources = context.resources
    private val launcher = context.packageName
    private val main = Handler(Looper.getMainLooper())
    /**
     * Maps every watched view to its Binding. The keys are weak and Binding holds its view only
     * through a WeakReference, so a collected view drops out of the map without a manual remove.
     */
    private val views = WeakHashMap<View, Binding>()
    /**
     * Home and drawer screens that already have a QuickOptionScreen pre-draw scanner. Checking
     * this map keeps repeated onLayout calls from adding a second scanner.
     */
    private val optionScreens = WeakHashMap<ViewGroup, QuickOptionScreen>()
    /**
     * Page-action rows that already carry a layout listener and a one-shot pre-draw listener.
     * close uses it to remove both.
     */
    private val pageActions = WeakHashMap<ViewGroup, ActionWatch>()
    /**
     * Caches reflective field and method handles per popup class. Lookups for a popup class not
     * seen before are built lazily by quickOptionAccess.
     */
    private val optionAccess = linkedMapOf<Class<*>, QuickOptionAccess>()
    /**
     * Caches the title text getter for each quick-option header class, so updateFolderTitle
     * resolves it by reflection only once per class.
     */
    private val optionTitleAccess = linkedMapOf<Class<*>, Method>()
    /**
     * Roles already reported as drawn. didDraw adds to this set so each role logs and calls
     * onDrawn at most once per instance.
     */
    private val reported = linkedSetOf<Role>()
    /**
     * These ids resolve by name against the launcher package. A result of 0 means the name is
     * absent, and each use checks for 0 before comparing view ids.
     */
    private val optionId = id("quickoption_container")
    private val optionTitleId = id("quickoption_title_container")
    private val optionActionsId = id("global_option_container")
    private val optionLabelId = id("global_option_label")
    private val homeScreenId = id("home_screen")
    private val pageActionsId = id("page_action_layout")
    private val widgetPreviewGroupId = id("list_expand")
    private val tabsId = id("workspace_tab_layout")
    private val searchId = id("app_search_wrapper")
    private val searchBackgroundId = id("backgroundContainer")
    private val drawerId = id("apps_screen")
    private val moreId = id("more_icon_button")
    private val moreContainerId = id("more_button_container")
    private val finderInputId = id("input_area")
    private val finderBackgroundId = id("search_background")
    private val sortPlateId = id("inner_blur_view")
    /**
     * Views with these ids are watched whenever find sees them, whatever layout they came from.
     * Names missing from the launcher resolve to 0 and are filtered out, so a view without a
     * resolved id cannot match.
     */
    private val persistentPlates = mapOf(
        id("finderContainer") to Role.HOME_FINDER,
        id("task_bar_bg") to Role.TASKBAR,
        id("search_bar_background_active") to Role.OVERLAY_SEARCH,
        id("search_bar_background_deactive") to Role.OVERLAY_SEARCH
    ).filterKeys { it != 0 }
    /**
     * Maps each launcher layout resource id to the anchors to watch when that layout is inflated.
     * One layout can carry several anchors, for example two tip bubbles or four multi-select
     * buttons.
     */
    private val nativePlates = buildMap<Int, MutableList<PlateAnchor>> {
        // Registers one anchor. A null view name stores -1, which inspectPlate reads as the
        // inflated root. A layout or view name that does not resolve yields 0, and the entry is
        // dropped. In edge-settings mode only EDGE_SETTINGS entries are kept.
        fun add(layout: String, view: String?, role: Role, parent: Boolean = false) {
            if (edgeSettingsOnly && role != Role.EDGE_SETTINGS) return
            val resource = resources.getIdentifier(layout, "layout", launcher)
            val target = view?.let(::id) ?: -1
            if (resource == 0 || target == 0) return
            getOrPut(resource) { mutableListOf() } += PlateAnchor(target, role, parent)
        }
        add("quickoption_container", "quickoption_container", Role.MENU)
        add("window_options", "window_options_menu", Role.WINDOW_OPTIONS)
        add("add_widget_view", "add_widget_coordinator", Role.WIDGET_PICKER_SHEET)
        add("widget_list_view_tablet", "widget_container", Role.WIDGET_PICKER_SHEET)
        add("widget_list_view_tablet", "sesl_search_bar", Role.WIDGET_PICKER_SEARCH)
        add("searchscreen_pot_view", "see_more_results_button", Role.FINDER_RESULT)
        add("drag_out_guide", "drag_out_guide", Role.DRAG_GUIDE)
        add("drag_out_guide_bottom", "drag_out_guide", Role.DRAG_GUIDE)
        add("task_switcher_pot_view", "task_switcher_empty_message_container", Role.DESKTOP_TASK_SWITCHER)
        add("task_switcher_pot_view", "task_switcher_task_container", Role.DESKTOP_TASK_SWITCHER)
        add("new_desktop_help_tips_layout", "bubble_bg_left", Role.DESKTOP_TIP)
        add("new_desktop_help_tips_layout", "bubble_bg_right", Role.DESKTOP_TIP)
        add("message_card_item_layout", null, Role.FINDER_RESULT)
        add("call_recording_card_item_layout", null, Role.FINDER_RESULT)
        add("search_cp_single_line_card_item_layout", null, Role.FINDER_RESULT)
        add("task_menu_layout", "content", Role.RECENTS_TASK_MENU)
        add("page_edit_panel", "page_edit_panel", Role.PAGE_EDIT)
        add("drag_guide_top_panel", "drag_guide_top_container", Role.DRAG_GUIDE)
        add("drag_guide_bottom_panel", "drag_guide_bottom_container", Role.DRAG_GUIDE)
        add("selected_header_view", null, Role.PICKER_SELECTION)
        add("widget_list_view", "searchViewContainer", Role.WIDGET_PICKER_SEARCH)
        add("widget_list_view", "sesl_search_bar", Role.WIDGET_PICKER_SEARCH)
        add("list_expand", "list_expand", Role.WIDGET_PREVIEW_GROUP)
        add("list_expand_container", "list_expand", Role.WIDGET_PREVIEW_GROUP)
        add("widget_search_bar", "search_edit", Role.WIDGET_SEARCH, true)
        add("stacked_widget_edit_container", "stacked_widget_edit_view_pager", Role.WIDGET_STACK_EDITOR)
        add("folder_setting_container", "folder_color_setting_container", Role.FOLDER_STYLE)
        add("taskbar_tips", "tips_container", Role.TASKBAR_TIPS)
        add("more_task_pot_main", "recycler_view_container", Role.TASKBAR_OVERFLOW)
        add("layout_taskbar_pot_view", "task_bar_bg", Role.TASKBAR)
        add("layout_taskbar_status_panel", "status_panel_container", Role.TASKBAR)
        add("edge_panel_view", "panel_root_view", Role.EDGE_PANEL)
        add("apps_panel_main_layout", "apps_panel_main_root", Role.EDGE_PANEL)
        add("setting_edge_panel", null, Role.EDGE_SETTINGS)
        add("edge_panel_routine_setting_layout", null, Role.EDGE_SETTINGS)
        add("dex_digital_well_being_layout", "banner", Role.DEX_WELLBEING)
        add("home_layout_adjusted_tip_layout", "tip_container", Role.HOME_LAYOUT_TIP)
        add("indicator_search_layout", "finderContainer", Role.HOME_FINDER)
        add("overlay_apps_search_bar", "search_bar_background_active", Role.OVERLAY_SEARCH)
        add("overlay_apps_search_bar", "search_bar_background_deactive", Role.OVERLAY_SEARCH)
        add("overlay_apps_search_bar_land_icon", "overlay_apps_search_icon", Role.OVERLAY_SEARCH, true)
        add("overlay_apps_sip_search_bar", "app_sip_search_edit_text", Role.OVERLAY_SEARCH, true)
        add("folder_setting_title", "title", Role.FOLDER_STYLE)
        add("folder_setting_container", "preview_folder_layout", Role.FOLDER_STYLE)
        add("delete_folder_dialog_from_taskbar", null, Role.FOLDER_TASKBAR_DIALOG)
        add("stacked_widget_edit_plus_page", "stacked_widget_add_button", Role.WIDGET_STACK_ADD)
        // Expands to four ids in one layout: multi_select_uninstall_button,
        // multi_select_remove_shortcut_button, multi_select_create_folder_button and
        // multi_select_cancel_button.
        listOf("uninstall", "remove_shortcut", "create_folder", "cancel").forEach {
            add("multi_select_panel", "multi_select_${it}_button", Role.MULTI_SELECT_ACTION)
        }
    }
    /**
     * Dimension ids for corner radii. When a name is missing the id is 0, and attachMenu and the
     * large-folder refresh fall back to 24 dp.
     */
    private val menuRadiusId = resources.getIdentifier("quick_option_round_corner_radius", "dimen", launcher)
    private val largeFolderRadiusId = resources.getIdentifier("enforced_rounded_corner_max_radius", "dimen", launcher)
    /**
     * Reflective reader for captured blur bitmaps, used only by the quick-options plate. It is
     * null in edge-settings mode, or when the reflective lookup throws during construction. The
     * menu then draws its stock background plus the glass overlay, without the frost layer.
     */
    private val nativeCrop =
        if (edgeSettingsOnly) null else runCatching { NativeCrop() }.getOrNull()
    private var tips: GlassSamsungTips? = null
    /**
     * Set only after hookQuickOptions succeeds. find, isFolderMenu and reconnect use null here to
     * mean quick options are not hooked.
     */
    private var quickOptionType: Class<out ViewGroup>? = null
    /**
     * Non-null once the tab indicator hook is in place. findDrawerControl then leaves the tab
     * layout itself alone and watches only the indicator.
     */
    private var tabIndicator: Class<out View>? = null
    private var largeFolderType: Class<out View>? = null
    /**
     * Holds hookLargeFolder's local bindFolder, so find can bind large-folder containers that
     * exist before the ready hook runs again.
     */
    private var findLargeFolder: ((View) -> Unit)? = null
    private var reportedError = false
    private var reportedFrostedMenu = false
    /**
     * Set by close. After that, watch ignores every request, including posts that were already
     * queued.
     */
    private var retired = false

    /**
     * Each hook group installs through install, so one group that fails to resolve is logged and
     * the others still load.
     */
    init {
        when {
            quickOptionsOnly -> install("quick_options") { hookQuickOptions(loader) }
            else -> {
                install("launcher_plates") { hookLauncherPlates() }
                if (!edgeSettingsOnly) {
                    installMainLauncherHooks(context, loader)
                }
            }
        }
    }

    /**
     * Installs the hooks used outside the two restricted modes. Each install is independent, and
     * the order only sets the log order of failures.
     */
    private fun installMainLauncherHooks(context: Context, loader: ClassLoader) {
        install("quick_options") { hookQuickOptions(loader) }
        install("widget_picker") { hookWidgetListBackground(loader) }
        install("widget_preview_group") { hookWidgetPreviewGroup(loader) }
        install("drawer_profile_indicator") { hookTabIndicator(loader) }
        install("drawer_search_binding") { hookDrawerSearchBinding(loader) }
        install("finder_plates") { hookFinderPlates(loader) }
        install("overflow_menus") { hookOverflowMenus(loader) }
        install("recents_task_menu") { hookRecentsTaskMenu(loader) }
        install("large_folder") { hookLargeFolder(loader) }
        install(SAMSUNG_TOOLTIP) {
            val keyguard = context.getSystemService(KeyguardManager::class.java)
            // The lock check passes only when the keyguard service exists and reports the device
            // unlocked. A null service makes the expression false.
            tips = GlassSamsungTips(level, { keyguard?.isKeyguardLocked == false }) {
                onSurface(SAMSUNG_TOOLTIP, GlassSurfaceStage.DRAWN)
                onDrawn()
            }
        }
    }

    private fun id(name: String) = resources.getIdentifier(name, "id", launcher)

    /**
     * True when the resource id is positive and belongs to the launcher package: either the
     * Resources object is this instance, or its package name lookup for the id matches. A failed
     * lookup counts as not owned, so other packages that happen to share an id number are ignored.
     */
    private fun ownsResource(owner: Resources, id: Int): Boolean =
        id > 0 &&
            (owner === resources ||
                runCatching { owner.getResourcePackageName(id) }.getOrNull() == launcher)

    /**
     * Walks from the view up through each View parent, including the view itself, and returns true
     * if any of them satisfies isHomeWidgetBoundary. A null view gives an empty sequence, so the
     * result is false.
     */
    private fun isWidgetContent(view: View?) =
        generateSequence(view) { it.parent as? View }.any(::isHomeWidgetBoundary)

    /**
     * runCatching catches every Throwable, including reflective lookup errors. A failing group
     * logs its name and the exception's simple class name, and construction continues.
     */
    private fun install(name: String, block: () -> Unit) {
        runCatching(block).onFailure {
            HookEntry.log("GLASS_HOME_CONTROL_UNAVAILABLE $name ${it.javaClass.simpleName}")
        }
    }

    /**
     * Requires both quick-option ids to resolve. The checks and the QuickOptionAccess construction
     * run before the hook is placed, so any mismatch aborts here without leaving a partial hook.
     */
    private fun hookQuickOptions(loader: ClassLoader) {
        check(optionId != 0 && optionTitleId != 0)
        val popup = DexSymbols.findClass(
            "com.honeyspace.ui.common.quickoption.QuickOptionPopup",
            false,
            loader
        ).asSubclass(ViewGroup::class.java)
        val homeView = DexSymbols.findClass(
            "com.honeyspace.ui.honeypots.homescreen.presentation.HomeView",
            false,
            loader
        ).asSubclass(ViewGroup::class.java)
        val exactLayout = homeView.getDeclaredMethod(
            "onLayout",
            Boolean::class.javaPrimitiveType,
            Integer.TYPE,
            Integer.TYPE,
            Integer.TYPE,
            Integer.TYPE
        )
        // Confirms the exact onLayout signature is a void instance method before hooking it.
        check(exactLayout.returnType == Void.TYPE && !Modifier.isStatic(exactLayout.modifiers))
        val optionModel = QuickOptionAccess(popup)
        // After each home-view layout, the home view gets a QuickOptionScreen scanner.
        // watchOptionScreen returns early for screens it already tracks, so repeated layouts add
        // nothing.
        ModernHook.aroundMethod(exactLayout) { chain ->
            val result = chain.proceed()
            safely {
                val home = chain.thisObject as ViewGroup
                watchOptionScreen(home, popup)
            }
            result
        }
        // The caches and quickOptionType are filled only after the hook succeeds, so other code
        // that sees a non-null quickOptionType can rely on the cached lookups.
        optionAccess[popup] = optionModel
        optionTitleAccess[optionModel.title.type] = optionModel.editText
        quickOptionType = popup
    }

    private fun quickOptionAccess(popup: View): QuickOptionAccess =
        optionAccess.getOrPut(popup.javaClass) { QuickOptionAccess(popup.javaClass) }

    /**
     * Climbs from the header to the nearest ancestor whose class name equals the hooked popup's,
     * then asks that popup's anchor info whether it is a folder. It returns false when quick
     * options are not hooked or no such ancestor exists.
     */
    private fun isFolderMenu(header: View): Boolean {
        val popupType = quickOptionType ?: return false
        val popupName = popupType.name
        val popup = generateSequence(header.parent as? View) { it.parent as? View }
            .firstOrNull { it.javaClass.name == popupName } ?: return false
        val optionModel = quickOptionAccess(popup)
        return optionModel.isFolder.invoke(optionModel.anchor.invoke(popup)) == true
    }

    /**
     * Hooks draw on the drawable type returned by getWidgetListBackground. The single
     * drawable-typed field of that type is taken as the stock plate drawn underneath. single
     * throws unless exactly one such field exists, and the install then logs the failure.
     */
    private fun hookWidgetListBackground(loader: ClassLoader) {
        val list = DexSymbols.findClass(
            "com.honeyspace.ui.honeypots.widgetlist.presentation.ListRecyclerView",
            false,
            loader
        )
        val drawableType = list.getMethod("getWidgetListBackground").returnType.asSubclass(Drawable::class.java)
        val current = drawableType.declaredFields.single { Drawable::class.java.isAssignableFrom(it.type) }.apply { isAccessible = true }
        // These objects are reused across draws to avoid allocations inside the draw path. Draws
        // run on the UI thread, so they are not shared between threads.
        val outline = Outline()
        val picker = Rect()
        val corners = FloatArray(8)
        val draw = drawableType.getDeclaredMethod("draw", Canvas::class.java)
        ModernHook.aroundMethod(draw) { chain ->
            val owner = chain.thisObject as Drawable
            val view = owner.callback as? View ?: return@aroundMethod chain.proceed()
            // Only the widget list's own background gets glass. Drawables hosted by another view,
            // or anything inside widget content, draw as stock.
            if (!list.isInstance(view) || isWidgetContent(view)) return@aroundMethod chain.proceed()
            val strength = visibleStrength(view, Role.WIDGET_PICKER)
            val canvas = chain.args[0] as Canvas
            // Glass needs a hardware-accelerated canvas and a positive strength. Otherwise, and
            // when the stock field is empty, the original draw runs untouched.
            if (strength <= 0 || !canvas.isHardwareAccelerated) return@aroundMethod chain.proceed()
            val stock = current.get(owner) as? Drawable ?: return@aroundMethod chain.proceed()
            val original = stock.alpha
            // The stock plate fades as the glass strength grows.
            stock.alpha = (original * (1f - strength * 0.005f)).roundToInt()
            var result: Any?
            try {
                result = chain.proceed()
            } finally {
                stock.alpha = original
            }
            safely {
                picker.set(stock.bounds)
                // intersect narrows picker to its overlap with the owner's bounds. An empty stock
                // rect or no overlap skips the glass pass.
                if (picker.isEmpty || !picker.intersect(owner.bounds)) return@safely
                outline.setEmpty()
                stock.getOutline(outline)
                // Uses the stock outline's corner radius when it is positive, otherwise 24 dp. For
                // example, 72 px at density 3.
                corners.fill(outline.radius.takeIf { it > 0f } ?: view.resources.displayMetrics.density * 24f)
                material.drawSurface(
                    canvas,
                    picker.left.toFloat(),
                    picker.top.toFloat(),
                    picker.right.toFloat(),
                    picker.bottom.toFloat(),
                    corners,
                    strength,
                    dark(),
                    fill = true,
                    rim = true,
                    profile = GlassMaterial.Profile.SYSTEM_SURFACE
                )
                didDraw(Role.WIDGET_PICKER)
            }
            result
        }
    }

    /**
     * After the container updates its expand background, the preview group view inside it is
     * refreshed. refresh also watches it the first time it is seen.
     */
    private fun hookWidgetPreviewGroup(loader: ClassLoader) {
        if (widgetPreviewGroupId == 0) return
        val container = DexSymbols.findClass(
            "com.honeyspace.ui.honeypots.widgetlist.presentation.ListExpandContainer",
            false,
            loader
        )
        val exactUpdate = container.getDeclaredMethod("setListExpandBackground", Boolean::class.javaPrimitiveType)
        ModernHook.aroundMethod(exactUpdate) { chain ->
            val result = chain.proceed()
            safely {
                (chain.thisObject as ViewGroup).findViewById<View>(widgetPreviewGroupId)?.let {
                    refresh(it, Role.WIDGET_PREVIEW_GROUP)
                }
            }
            result
        }
    }

    /**
     * Sums the widths of fixed-width INVISIBLE children after the title. It stops at the first
     * VISIBLE child, at a weighted or non-positive width, or at non-LinearLayout params, and skips
     * GONE children. Then 8 dp is held back. For example, one 120 px invisible child at density 3
     * gives 120 − 24 = 96 px. The result never goes below 0.
     */
    private fun spaceBeforeTitleButton(header: LinearLayout, title: TextView): Int {
        var reserved = 0
        for (index in header.indexOfChild(title) + 1 until header.childCount) {
            val child = header.getChildAt(index)
            if (child.visibility == View.VISIBLE) break
            if (child.visibility != View.INVISIBLE) continue
            val params = child.layoutParams as? LinearLayout.LayoutParams ?: break
            if (params.width <= 0 || params.weight != 0f) break
            reserved += params.width
        }
        return reserved
            .minus((8f * header.resources.displayMetrics.density).roundToInt())
            .coerceAtLeast(0)
    }

    /**
     * Hooks the named method with a View and the resolved second type as parameters. After it
     * returns, the popup's content view is refreshed, but only while the window is showing.
     */
    private fun hookRecentsTaskMenu(loader: ClassLoader) {
        val popup = DexSymbols.findClass("ig.m", false, loader).asSubclass(PopupWindow::class.java)
        val animator = DexSymbols.findClass("ig.l", false, loader)
        val exactShow = popup.getDeclaredMethod("b", View::class.java, animator)
        val contentId = id("content")
        check(contentId != 0)
        ModernHook.aroundMethod(exactShow) { chain ->
            val result = chain.proceed()
            safely {
                val window = chain.thisObject as PopupWindow
                if (window.isShowing) {
                    window.contentView.findViewById<View>(contentId)
                        ?.let { refresh(it, Role.RECENTS_TASK_MENU) }
                }
            }
            result
        }
    }

    /**
     * Binds the first entry of the background controller's allowed-view list as LARGE_FOLDER,
     * after the hooked method returns. The list is read through getBackgroundController and
     * getAllowBackgroundView.
     */
    private fun hookLargeFolder(loader: ClassLoader) {
        val container = DexSymbols.findClass(
            "com.honeyspace.ui.honeypots.folder.presentation.large.LargeFolderContainer",
            false,
            loader
        ).asSubclass(View::class.java)
        val backgroundMethod = container.getMethod("getBackgroundController")
        val backgroundType = backgroundMethod.returnType
        val allowedViewsMethod = backgroundType.getMethod("getAllowBackgroundView")
        val readyType = DexSymbols.findClass("vb.j0", false, loader)
        val blurType = DexSymbols.findClass("com.honeyspace.common.interfaces.BlurObserverManager", false, loader)
        val styleType = DexSymbols.findClass("com.honeyspace.sdk.source.entity.SpannableStyle", false, loader)
        val exactReadyHook = container.getDeclaredMethod("u", readyType, blurType, styleType, Integer.TYPE)
        // Non-containers are ignored. A null controller or an empty list leaves nothing bound.
        // Reflection errors go to safely, so they never escape into the hooked method.
        fun bindFolder(view: View) {
            if (!container.isInstance(view)) return
            safely {
                val controller = backgroundMethod.invoke(view) ?: return@safely
                val allowedViews = allowedViewsMethod.invoke(controller)
                val actual = (allowedViews as? List<*>)?.firstOrNull() as? View ?: return@safely
                watch(actual, Role.LARGE_FOLDER)
            }
        }
        ModernHook.aroundMethod(exactReadyHook) { chain ->
            val result = chain.proceed()
            bindFolder(chain.thisObject as View)
            result
        }
        largeFolderType = container
        findLargeFolder = ::bindFolder
    }

    /**
     * Hooks LayoutInflater.inflate(int, ViewGroup, boolean) for two kinds of layouts. Stable
     * layouts are inspected by id. Native-plate layouts carry explicit anchors. In edge-settings
     * mode the stable set is empty, so only EDGE_SETTINGS anchors from nativePlates can match.
     */
    private fun hookLauncherPlates() {
        val sortLayout = resources.getIdentifier("sort_popup", "layout", launcher)
        val pageActionsLayout = resources.getIdentifier("page_action_layout", "layout", launcher)
        val stable = when {
            edgeSettingsOnly -> emptySet<Int>()
            else -> listOf(
                "vertical_apps_tab_layout",
                "applist_tab_layout",
                "app_search_wrapper",
                "appscreen",
                "input_layout",
                "sort_popup",
                "page_action_layout"
            )
                .map { resources.getIdentifier(it, "layout", launcher) }
                .filter { it != 0 }
                .toSet()
        }
        // Installing an inflate hook with nothing to match would only add cost, so an empty
        // configuration fails and install logs it.
        check(stable.isNotEmpty() || nativePlates.isNotEmpty())
        val exactInflate = LayoutInflater::class.java.getMethod(
            "inflate",
            Integer.TYPE,
            ViewGroup::class.java,
            Boolean::class.javaPrimitiveType
        )
        ModernHook.aroundMethod(exactInflate) { chain ->
            val layout = chain.args[0] as Int
            val anchors = nativePlates[layout]
            // Unrelated layouts pass straight through. The ownership check uses the inflater's own
            // Resources, so a layout from another package with the same id number is skipped.
            if (anchors == null && layout !in stable) return@aroundMethod chain.proceed()
            val owner = (chain.thisObject as LayoutInflater).context.resources
            if (!ownsResource(owner, layout)) return@aroundMethod chain.proceed()
            val root = chain.args[1] as? ViewGroup
            // Records the root's child count before inflating. When the layout is attached to the
            // root, the children added by this call are the ones from index before onward.
            val before = root?.childCount ?: 0
            val result = chain.proceed()
            safely {
                when {
                    // Attached to the root: only the newly added children are inspected.
                    root != null && result === root -> {
                        for (index in before until root.childCount) {
                            val inflated = root.getChildAt(index)
                            inspectPlate(anchors, layout, sortLayout, pageActionsLayout, inflated)
                        }
                    }
                    result is View -> {
                        inspectPlate(anchors, layout, sortLayout, pageActionsLayout, result)
                    }
                }
            }
            result
        }
    }

    /**
     * With no anchors, the layout is one of the stable ones. The sort popup watches its blur view
     * as DRAWER_SORT, the page-action row gets a page-action watcher, and every other stable
     * layout goes to findDrawerControl. With anchors, each anchor's view, or its parent when
     * requested, is watched under the anchor's role. Missing views are skipped.
     */
    private fun inspectPlate(
        anchors: List<PlateAnchor>?,
        layout: Int,
        sortLayout: Int,
        pageActionsLayout: Int,
        inflated: View
    ) {
        if (anchors == null) {
            when {
                layout == sortLayout && sortPlateId != 0 -> {
                    inflated.findViewById<View>(sortPlateId)?.let { watch(it, Role.DRAWER_SORT) }
                }
                layout == pageActionsLayout && inflated is ViewGroup -> {
                    watchPageActions(inflated)
                }
                else -> findDrawerControl(inflated)
            }
            return
        }
        anchors.forEach { anchor ->
            val view = when (anchor.viewId) {
                -1 -> inflated
                else -> inflated.findViewById<View>(anchor.viewId)
            }
            val target = when {
                anchor.parent -> view?.parent as? View
                else -> view
            }
            target?.let { watch(it, anchor.role) }
        }
    }

    /**
     * Reads field e of the binding object, then field g of that holder, after the named method
     * returns. The container found there is refreshed as SEARCH. The type check fails the install
     * early unless g holds a View.
     */
    private fun hookDrawerSearchBinding(loader: ClassLoader) {
        val binding = DexSymbols.findClass("s8.n", false, loader)
        val holderField = binding.getDeclaredField("e").apply { isAccessible = true }
        val containerField = holderField.type.getDeclaredField("g").apply { isAccessible = true }
        check(View::class.java.isAssignableFrom(containerField.type))
        val bind = binding.getDeclaredMethod("a", Boolean::class.javaPrimitiveType)
        ModernHook.aroundMethod(bind) { chain ->
            val result = chain.proceed()
            safely {
                val holder = holderField.get(chain.thisObject)
                (holder?.let { containerField.get(it) as? View })?.let { refresh(it, Role.SEARCH) }
            }
            result
        }
    }

    /**
     * Collects drawable ids for the finder card and chip backgrounds, trying each base name with
     * no suffix and with three suffixes, so up to eight ids. At least one must resolve.
     */
    private fun hookFinderPlates(loader: ClassLoader) {
        val drawableRoles = mutableMapOf<Int, Role>()
        listOf(
            "search_card_background" to Role.FINDER_CARD,
            "search_card_chip_background" to Role.FINDER_CHIP
        ).forEach { (base, role) ->
            listOf("", "_light", "_medium", "_dark").forEach { suffix ->
                val resource = resources.getIdentifier("$base$suffix", "drawable", launcher)
                if (resource != 0) drawableRoles[resource] = role
            }
        }
        check(drawableRoles.isNotEmpty())
        // Tags individual Drawable instances returned by getDrawable with their role. Weak keys
        // let tags disappear with their drawables, and setBackground later uses the tag to
        // recognise them.
        val exactResults = WeakHashMap<Drawable, Role>()
        val mainThread = Looper.getMainLooper()
        val getDrawable = Resources::class.java.getMethod(
            "getDrawable",
            Integer.TYPE,
            Resources.Theme::class.java
        )
        val setBackground = View::class.java.getMethod("setBackground", Drawable::class.java)
        // Methods of these classes are passed to ModernHook.deoptimize before the hooks are
        // placed. A class that cannot be found is skipped without failing the group.
        listOf("j7.j0", "j7.m", "j7.q", "j7.w", "k7.a").forEach { className ->
            runCatching {
                DexSymbols.findClass(className, false, loader).declaredMethods
                    .filter { it.name == (if (className == "k7.a") "z" else "r") }
                    .forEach(ModernHook::deoptimize)
            }
        }
        val drawableHook = ModernHook.aroundMethod(getDrawable) { chain ->
            val result = chain.proceed()
            val id = chain.args[0] as Int
            val role = drawableRoles[id]
            // Only main-thread results from the launcher's own Resources are tagged, so drawables
            // that other packages load under the same id number stay untagged.
            if (role != null && mainThread.isCurrentThread && result is Drawable) {
                val owner = chain.thisObject as Resources
                if (ownsResource(owner, id)) exactResults[result] = role
            }
            result
        }
        runCatching {
            ModernHook.aroundMethod(setBackground) { chain ->
                val result = chain.proceed()
                val drawable = chain.args[0] as? Drawable ?: return@aroundMethod result
                if (!mainThread.isCurrentThread) return@aroundMethod result
                val view = chain.thisObject as View
                // The finder search background is matched by view id when it gets a simple color,
                // gradient or inset drawable. Any other background counts only if getDrawable
                // tagged it. Untagged backgrounds are ignored.
                val sourceRole =
                    if (
                        finderBackgroundId != 0 &&
                        view.id == finderBackgroundId &&
                        ownsResource(view.resources, view.id) &&
                        (
                            drawable is ColorDrawable ||
                                drawable is GradientDrawable ||
                                drawable is InsetDrawable
                            )
                    ) Role.FINDER_INPUT
                    else exactResults[drawable]
                val role = sourceRole ?: return@aroundMethod result
                safely { refresh(view, role) }
                result
            }
        }.onFailure {
            drawableHook.unhook()
            throw it
        }
    }

    /**
     * Hooks PopupMenu.show once. Each entry point that opens a menu is wrapped so it sets a
     * thread-local role for the duration of its call. When show runs inside such a call, the menu
     * list's nearest ancestor with a background, or the list itself if there is none, is watched
     * under that role.
     */
    private fun hookOverflowMenus(loader: ClassLoader) {
        val popup = DexSymbols.findClass(
            "androidx.appcompat.widget.PopupMenu",
            false,
            loader
        )
        val show = popup.getMethod("show")
        val getList = popup.getMethod("getMenuListView")
        // Role of the caller that is currently opening a popup menu on this thread.
        val role = ThreadLocal<Role>()
        val showHook = ModernHook.aroundMethod(show) { chain ->
            val result = chain.proceed()
            role.get()?.let { menuRole ->
                safely {
                    val list = getList.invoke(chain.thisObject) as? View ?: return@safely
                    val plate = generateSequence(list.parent as? View) { it.parent as? View }
                        .firstOrNull { it.background != null } ?: list
                    watch(plate, menuRole)
                }
            }
            result
        }
        // Becomes true once any attach finishes installing. If none do, the show hook is removed
        // again.
        var attached = false
        // Wraps one entry method. The previous thread-local value is saved and put back in
        // finally, so nested calls keep the outer role. When there was no previous value, the slot
        // is cleared rather than left holding a stale role. A failed lookup is logged under the
        // role's tag and leaves attached unchanged.
        fun attach(
            menuRole: Role,
            className: String,
            methodName: String,
            vararg parameters: Class<*>?
        ) {
            install(menuRole.tag) {
                val entry = DexSymbols.findClass(className, false, loader)
                val method = entry.getDeclaredMethod(methodName, *parameters)
                ModernHook.deoptimize(method)
                ModernHook.aroundMethod(method) { chain ->
                    val previous = role.get()
                    role.set(menuRole)
                    try {
                        chain.proceed()
                    } finally {
                        if (previous == null) role.remove() else role.set(previous)
                    }
                }
                attached = true
            }
        }
        attach(
            Role.DRAWER_POPUP,
            "com.honeyspace.ui.honeypots.appscreen.presentation.AppscreenPot",
            "showPopupMenu",
            View::class.java
        )
        attach(Role.FINDER_POPUP, "g7.h0", "G", View::class.java)
        attach(
            Role.RECENTS_OVERFLOW,
            "com.honeyspace.ui.honeypots.recentscreen.presentation.RecentscreenPot",
            "showPopupMenu"
        )
        attach(
            Role.MULTI_SELECT_MENU,
            "com.honeyspace.ui.common.MultiSelectContextPopupMenu",
            "createAndShowContextPopupMenu",
            View::class.java,
            MotionEvent::class.java,
            Boolean::class.javaPrimitiveType,
            Boolean::class.javaPrimitiveType
        )
        // Each inner attach has its own install, so if one of these two methods is missing the
        // other still installs. Only a missing Function1 class fails the whole context_menus
        // group.
        install("context_menus") {
            val function = DexSymbols.findClass("kotlin.jvm.functions.Function1", false, loader)
            attach(
                Role.HOME_CONTEXT_MENU,
                "kc.b",
                "b",
                View::class.java,
                function
            )
            attach(
                Role.DEX_CONTEXT_MENU,
                "s9.a",
                "b",
                View::class.java,
                Integer.TYPE,
                Point::class.java,
                function
            )
        }
        if (!attached) {
            showHook.unhook()
        }
    }

    /**
     * After the indicator color is set, the indicator is watched as TABS if it sits inside the tab
     * layout, and its binding is refreshed.
     */
    private fun hookTabIndicator(loader: ClassLoader) {
        check(tabsId != 0)
        val indicator = DexSymbols.findClass(
            "com.google.android.material.tabs.SeslTabRoundRectIndicator",
            false,
            loader
        ).asSubclass(View::class.java)
        val exactColor = indicator.getDeclaredMethod("setSelectedIndicatorColor", Integer.TYPE)
        ModernHook.aroundMethod(exactColor) { chain ->
            val result = chain.proceed()
            safely {
                val view = chain.thisObject as View
                findProfileIndicator(view)
                views[view]?.refresh()
            }
            result
        }
        tabIndicator = indicator
    }

    /**
     * Climbs every ancestor and watches the view as soon as one has the tab layout id. Views
     * outside the tab layout are ignored.
     */
    private fun findProfileIndicator(view: View) {
        var parent = view.parent as? View
        while (parent != null) {
            if (parent.id == tabsId) {
                watch(view, Role.TABS)
                return
            }
            parent = parent.parent as? View
        }
    }

    /**
     * Entry point for views reported from outside this class. In quick-options mode, only the
     * option container, home screen and drawer are accepted, and only after the popup hook
     * succeeded. The container is watched as MENU, and the two screens get popup scanners.
     */
    fun find(view: View) {
        val viewId = view.id
        if (quickOptionsOnly) {
            val popupType = quickOptionType ?: return
            if (
                viewId == View.NO_ID ||
                viewId == 0 ||
                viewId !in setOf(optionId, homeScreenId, drawerId) ||
                !ownsResource(view.resources, viewId)
            ) return
            if (viewId == optionId) {
                watch(view, Role.MENU)
            } else if (view is ViewGroup) {
                watchOptionScreen(view, popupType)
            }
            return
        }
        // Indicators and large folders match by class, even without an id. Other views must carry
        // one of the known ids, and any id they have must belong to the launcher before anything
        // is watched.
        val isIndicator = tabIndicator?.isInstance(view) == true
        val isLargeFolder = largeFolderType?.isInstance(view) == true
        val nativePlate = persistentPlates[viewId]
        val watched =
            viewId != View.NO_ID &&
                viewId != 0 &&
                (
                    viewId == pageActionsId ||
                        viewId == homeScreenId ||
                        viewId == drawerId ||
                        viewId == optionId ||
                        viewId == tabsId ||
                        viewId == searchId ||
                        viewId == finderInputId ||
                        nativePlate != null
                    )
        if (!(isIndicator || isLargeFolder || watched)) return
        if (viewId != View.NO_ID && !ownsResource(view.resources, viewId)) return
        if (isIndicator) findProfileIndicator(view)
        if (isLargeFolder) findLargeFolder?.invoke(view)
        if (pageActionsId != 0 && viewId == pageActionsId && view is ViewGroup) {
            watchPageActions(view)
        }
        quickOptionType?.let { popupType ->
            if ((viewId == homeScreenId || viewId == drawerId) && view is ViewGroup) {
                watchOptionScreen(view, popupType)
            }
        }
        nativePlate?.let { watch(view, it) }
        findDrawerControl(view)
    }

    /**
     * Binds the row's children twice: once before the next draw through the one-shot listener, and
     * again after every later layout. Children added later are picked up that way. The row itself
     * is held weakly by the listeners.
     */
    private fun watchPageActions(row: ViewGroup) {
        if (pageActions.containsKey(row)) return
        val actions = WeakReference(row)
        val layout = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            bindPageActions(actions)
        }
        val preDraw = OneShotPreDrawListener.add(row) { bindPageActions(actions) }
        pageActions[row] = ActionWatch(layout, preDraw)
        row.addOnLayoutChangeListener(layout)
    }

    private fun bindPageActions(reference: WeakReference<ViewGroup>) =
        safely {
            val actions = reference.get() ?: return@safely
            for (index in 0 until actions.childCount) {
                val child = actions.getChildAt(index)
                // Only LinearLayout and TextView children become page-edit actions. watch ignores
                // children that are already bound, so repeated layouts add nothing.
                if (child is LinearLayout || child is TextView) watch(child, Role.PAGE_EDIT_ACTION)
            }
        }

    private fun watchOptionScreen(view: ViewGroup, popupType: Class<out ViewGroup>) {
        if (optionScreens.containsKey(view)) return
        val watched = QuickOptionScreen(view, popupType.name)
        optionScreens[view] = watched
        view.addOnAttachStateChangeListener(watched)
        // Starts scanning right away for a screen that is already attached. Otherwise the attach
        // callback starts it later.
        if (view.isAttachedToWindow) watched.onViewAttachedToWindow(view)
    }

    /**
     * Maps container ids to the specific child that carries the plate. The drawer's more button
     * plate is found three levels down: more icon, then container, then search background. It is
     * watched only when all three ids resolve and each view is found.
     */
    private fun findDrawerControl(view: View) {
        val viewId = view.id
        if (viewId == View.NO_ID || viewId == 0) return
        when {
            viewId == optionId -> watch(view, Role.MENU)
            viewId == tabsId -> {
                if (tabIndicator == null) watch(view, Role.TABS)
            }
            viewId == searchId -> {
                if (searchBackgroundId != 0) {
                    view.findViewById<View>(searchBackgroundId)?.let { watch(it, Role.SEARCH) }
                }
            }
            viewId == finderInputId -> {
                if (finderBackgroundId != 0) {
                    view.findViewById<View>(finderBackgroundId)?.let { watch(it, Role.FINDER_INPUT) }
                }
            }
            viewId == drawerId -> {
                if (moreId != 0 && moreContainerId != 0 && searchBackgroundId != 0) {
                    view
                        .findViewById<View>(moreId)
                        ?.findViewById<View>(moreContainerId)
                        ?.findViewById<View>(searchBackgroundId)
                        ?.let { watch(it, Role.MORE) }
                }
            }
        }
    }

    /**
     * Each entry is a two-element array: a weak reference to the view and the role name. reconnect
     * accepts exactly this shape, so bindings can pass to a new instance without holding views
     * strongly.
     */
    fun stateForReload(): Array<Array<Any>> = views.map { (view, binding) ->
        arrayOf(WeakReference(view), binding.role.name)
    }.toTypedArray()

    /**
     * Entries with the wrong shape, a collected view or an unknown role name are skipped. In
     * quick-options mode only MENU, MENU_TITLE and ARROW are restored, and only once the popup
     * hook is in place.
     */
    fun reconnect(saved: Any?) {
        val bindings = saved as? Array<*> ?: return
        bindings.forEach { item ->
            val entry = item as? Array<*> ?: return@forEach
            val view = (entry.getOrNull(0) as? WeakReference<*>)?.get() as? View ?: return@forEach
            val role = Role.entries.firstOrNull { it.name == entry.getOrNull(1) } ?: return@forEach
            if (
                !quickOptionsOnly ||
                quickOptionType != null && (role == Role.MENU || role == Role.MENU_TITLE || role == Role.ARROW)
            ) {
                watch(view, role)
            }
        }
    }

    /**
     * Order matters. retired and removeCallbacksAndMessages come first so that no queued or later
     * watch can rebind. Each map is copied before iteration because the detach callbacks restore
     * views while the maps are still being read.
     */
    fun close() {
        retired = true
        main.removeCallbacksAndMessages(null)
        views.toList().forEach { (view, binding) ->
            view.removeOnAttachStateChangeListener(binding)
            binding.onViewDetachedFromWindow(view)
        }
        views.clear()
        optionScreens.toList().forEach { (view, binding) ->
            view.removeOnAttachStateChangeListener(binding)
            binding.onViewDetachedFromWindow(view)
        }
        optionScreens.clear()
        pageActions.toList().forEach { (view, binding) ->
            view.removeOnLayoutChangeListener(binding.layout)
            binding.preDraw.removeListener()
        }
        pageActions.clear()
        tips?.close()
    }

    /**
     * Reapplies the current strength to every live binding. A copy of the values is iterated, so a
     * refresh that changes the map does not disturb the loop.
     */
    fun refresh() {
        tips?.refresh()
        views.values.toList().forEach(Binding::refresh)
    }

    /**
     * Ensures the view has a binding, then forces an immediate refresh. When watch had to post to
     * the main thread, the binding does not exist yet, so nothing refreshes now; the binding
     * refreshes before its first draw once the posted watch runs.
     */
    private fun refresh(view: View, role: Role) {
        watch(view, role)
        views[view]?.refresh()
    }

    /**
     * Calls from other threads are re-posted to the main looper and checked again there.
     * Already-watched views and widget content are skipped. FOUND is reported once per new
     * binding. The attach callback runs immediately if the view is already on screen.
     */
    private fun watch(view: View, role: Role) {
        if (retired) return
        if (!main.looper.isCurrentThread) {
            main.post { safely { watch(view, role) } }
            return
        }
        if (views.containsKey(view) || isWidgetContent(view)) return
        val binding = Binding(view, role)
        views[view] = binding
        onSurface(role.tag, GlassSurfaceStage.FOUND)
        view.addOnAttachStateChangeListener(binding)
        if (view.isAttachedToWindow) binding.onViewAttachedToWindow(view)
    }

    /**
     * Returns 0 for detached or hidden views, views without a display, and views on a non-default
     * display unless the role is a secondaryDisplayRoles member. It also returns 0 when the root
     * view's params are not WindowManager params, or when the window has FLAG_SECURE set.
     * Otherwise it returns the current level().
     */
    private fun visibleStrength(view: View, role: Role): Int {
        if (!view.isAttachedToWindow || !view.isShown) return 0
        val display = view.display ?: return 0
        if (display.displayId != Display.DEFAULT_DISPLAY && role !in secondaryDisplayRoles) return 0
        val params = view.rootView.layoutParams as? WindowManager.LayoutParams ?: return 0
        // Secure windows are left untouched.
        return if ((params.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0) 0 else level()
    }

    private fun didDraw(role: Role) {
        if (!reported.add(role)) return
        HookEntry.log("GLASS_HOME_CONTROL_DRAWN ${role.tag}")
        onSurface(role.tag, GlassSurfaceStage.DRAWN)
        onDrawn()
    }

    /**
     * Only Exception is caught, so Errors still propagate. Just the first failure in an instance's
     * lifetime is logged, to keep the log from flooding during draw and layout loops.
     */
    private fun safely(block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            if (reportedError) return
            reportedError = true
            HookEntry.log("GLASS_HOME_CONTROL_FAILED ${e.javaClass.simpleName}")
        }
    }

    /**
     * Resolves and checks the popup's container, title, arrow and anchor lookups by reflection at
     * construction. A mismatch throws, either aborting hookQuickOptions or surfacing through
     * safely when a new popup class is met.
     */
    private class QuickOptionAccess(type: Class<*>) {
        val container = viewField(type, "quickOptionContainer", ViewGroup::class.java)
        val title = viewField(type, "titleView", LinearLayout::class.java)
        val arrow = viewField(type, "arrow", View::class.java)
        val anchor = type.getMethod("getOriginalItemInfo").also {
            check(
                it.returnType.name == "com.honeyspace.common.interfaces.quickoption.PopupAnchorInfo" &&
                    !Modifier.isStatic(it.modifiers)
            )
        }
        val isFolder = anchor.returnType.getMethod("isFolderItem").also {
            check(it.returnType == Boolean::class.javaPrimitiveType && !Modifier.isStatic(it.modifiers))
        }
        val editText = titleEditTextGetter(title.type)

        /**
         * Requires an instance field whose type is assignable to the expected view type, and makes
         * it accessible for later get calls.
         */
        private fun viewField(owner: Class<*>, name: String, viewType: Class<out View>) =
            owner.getDeclaredField(name).also {
                check(viewType.isAssignableFrom(it.type) && !Modifier.isStatic(it.modifiers))
                it.isAccessible = true
            }
    }

    /**
     * Scans a home or drawer screen before each draw for the topmost quick-option popup,
     * recognised by class name. The first time a popup instance is seen, its container, title and
     * arrow are bound and refreshed. The host is held weakly.
     */
    private inner class QuickOptionScreen(
        host: ViewGroup,
        private val popupName: String
    ) : View.OnAttachStateChangeListener,
        ViewTreeObserver.OnPreDrawListener {
        private val screen = WeakReference(host)
        private var observer: ViewTreeObserver? = null
        private var lastPopup = WeakReference<View>(null)

        override fun onViewAttachedToWindow(view: View) {
            val attached = view.viewTreeObserver
            attached.addOnPreDrawListener(this)
            observer = attached
        }

        /**
         * The observer is alive-checked because the one captured at attach time may have been
         * merged away since. Clearing lastPopup makes the next attach rebind whatever popup is
         * showing.
         */
        override fun onViewDetachedFromWindow(view: View) {
            observer?.takeIf(ViewTreeObserver::isAlive)?.removeOnPreDrawListener(this)
            observer = null
            lastPopup.clear()
        }

        /**
         * Always returns true, so the frame is never cancelled, even when binding fails.
         */
        override fun onPreDraw(): Boolean {
            safely { bindPopup() }
            return true
        }

        private fun bindPopup() {
            val currentScreen = screen.get() ?: return
            // With glass off or the screen hidden, nothing changes and lastPopup is kept.
            if (level() <= 0 || !currentScreen.isShown) return
            // The topmost popup is the last matching child.
            for (index in currentScreen.childCount - 1 downTo 0) {
                val current = currentScreen.getChildAt(index)
                if (current.javaClass.name != popupName) continue
                // The same popup instance is not bound again, so the per-frame cost stays a scan
                // of children. Its own Bindings handle any later layout changes.
                if (lastPopup.get() === current) return
                lastPopup = WeakReference(current)
                val optionModel = quickOptionAccess(current)
                (optionModel.container.get(current) as? View)?.let { refresh(it, Role.MENU) }
                (optionModel.title.get(current) as? View)?.let { refresh(it, Role.MENU_TITLE) }
                (optionModel.arrow.get(current) as? View)?.let { refresh(it, Role.ARROW) }
                return
            }
            // No popup is present, so the memory of the last one is cleared. A reopened popup,
            // even the same instance, is then bound again.
            lastPopup.clear()
        }
    }

    /**
     * Applies and undoes the glass look for one view while it stays attached. Menu roles use a
     * replacement background, arrow and title roles use tint attenuation, and every other role
     * delegates to a GlassSystemSurfaceEffect.
     */
    private inner class Binding(
        view: View,
        val role: Role
    ) : View.OnAttachStateChangeListener,
        View.OnLayoutChangeListener,
        ViewTreeObserver.OnGlobalFocusChangeListener {
        private val view = WeakReference(view)
        private var firstDraw: OneShotPreDrawListener? = null
        /**
         * The drawable whose alpha was lowered, its alpha before lowering, and the alpha that was
         * applied. Comparing the live alpha with appliedAlpha shows whether the launcher changed
         * it in the meantime.
         */
        private var attenuated: Drawable? = null
        private var originalAlpha = 255
        private var appliedAlpha: Int? = null
        private var menu: MenuPlate? = null
        private var menuLabels: WeakHashMap<TextView, Int>? = null
        private var titleAdjustment: TitleAdjustment? = null
        /**
         * The three quick-option roles are styled directly by this binding, so they get no surface
         * effect.
         */
        private val effect =
            when (role) {
                Role.MENU, Role.ARROW, Role.MENU_TITLE -> null
                else ->
                    GlassSystemSurfaceEffect(
                        material = material,
                        powerActionIcon = false,
                        onDrawn = { didDraw(role) }
                    )
            }

        /**
         * The one-shot pre-draw refresh applies the look before the first frame after each attach.
         * An earlier pending listener is removed first, so repeated attaches leave only one.
         */
        override fun onViewAttachedToWindow(view: View) {
            view.addOnLayoutChangeListener(this)
            if (role == Role.MENU_TITLE) view.viewTreeObserver.addOnGlobalFocusChangeListener(this)
            firstDraw?.removeListener()
            firstDraw = OneShotPreDrawListener.add(view, ::refresh)
        }

        /**
         * Removes every listener and undoes each kind of change: title width, surface effect, menu
         * plate and tint. A detached view goes back to its stock look.
         */
        override fun onViewDetachedFromWindow(view: View) {
            firstDraw?.removeListener()
            firstDraw = null
            view.removeOnLayoutChangeListener(this)
            if (role == Role.MENU_TITLE) {
                view.viewTreeObserver.removeOnGlobalFocusChangeListener(this)
                updateFolderTitle(view, 0)
            }
            effect?.restore(view)
            restoreMenu(view)
            restoreTint()
        }

        override fun onLayoutChange(
            view: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            refresh()
        }

        /**
         * Title width depends on whether the title has focus, so focus moving into or out of a
         * direct child of this view triggers a refresh.
         */
        override fun onGlobalFocusChanged(oldFocus: View?, newFocus: View?) {
            val owner = view.get() ?: return
            if (oldFocus?.parent == owner || newFocus?.parent == owner) refresh()
        }

        /**
         * Reads strength once per pass, forcing it to 0 inside widget content. Each role then gets
         * a fixed number passed as the third argument to update: 30 for search fields, 12 for the
         * taskbar, 18 for results, chips, tips and multi-select actions, and 24 by default.
         */
        fun refresh() =
            safely {
                val current = view.get() ?: return@safely
                val strength = if (isWidgetContent(current)) 0 else visibleStrength(current, role)
                when (role) {
                    Role.MENU -> {
                        if (strength <= 0) restoreMenu(current) else {
                            attachMenu(current)
                            fitMenuLabels(current)
                        }
                    }
                    Role.ARROW -> if (strength <= 0) restoreTint() else styleTint(current)
                    Role.MENU_TITLE -> {
                        if (strength <= 0) restoreTint() else styleTint(current)
                        updateFolderTitle(current, strength)
                    }
                    Role.SEARCH,
                    Role.FINDER_INPUT,
                    Role.WIDGET_SEARCH,
                    Role.WIDGET_PICKER_SEARCH,
                    Role.OVERLAY_SEARCH -> effect?.update(current, strength, 30)
                    Role.TASKBAR -> effect?.update(current, strength, 12)
                    Role.LARGE_FOLDER -> effect?.update(
                        current,
                        strength,
                        run {
                            val resources = current.resources
                            val density = resources.displayMetrics.density
                            // Converts the launcher's pixel dimension to a density-independent
                            // count. For example, 72 px at density 3 gives 24. When the dimension
                            // is missing, 24 is used.
                            when (largeFolderRadiusId) {
                                0 -> 24
                                else -> (
                                    resources.getDimension(largeFolderRadiusId) /
                                        density
                                    ).roundToInt()
                                }
                        },
                        boundedPlate = true
                    )
                    Role.MULTI_SELECT_ACTION ->
                        effect?.update(current, strength, 18)
                    Role.FINDER_CHIP, Role.FINDER_RESULT ->
                        effect?.update(current, strength, 18)
                    Role.DESKTOP_TIP ->
                        effect?.update(current, strength, 18)
                    Role.DRAWER_SORT ->
                        effect?.update(current, strength, 24)
                    Role.PAGE_EDIT_ACTION ->
                        effect?.update(current, strength, 24)
                    // The more button plate keeps its strength only while both sides are at most
                    // 88 dp, which is 264 px at density 3. A larger plate gets 0.
                    Role.MORE -> effect?.update(
                        current,
                        when {
                            current.width <=
                                88f * current.resources.displayMetrics.density &&
                                current.height <=
                                88f * current.resources.displayMetrics.density ->
                                strength
                            else -> 0
                        },
                        24
                    )
                    else -> effect?.update(current, strength, 24)
                }
            }

        /**
         * Widens a folder menu's title into the space held by invisible fixed-width siblings after
         * it. The title's end margin shrinks by the same amount, so the row's total width stays
         * the same. A strength of 0, focus, or a non-folder menu brings back the base width and
         * margin.
         */
        private fun updateFolderTitle(host: View, strength: Int) {
            val header = host as? LinearLayout ?: return
            val getText = optionTitleAccess.getOrPut(header.javaClass) {
                titleEditTextGetter(header.javaClass)
            }
            val title = getText.invoke(header) as? TextView ?: return
            if (title.parent != header) return
            val params = title.layoutParams as? LinearLayout.LayoutParams ?: return
            // Reuse the stored base size only while the layout still carries our adjustment.
            val cached = titleAdjustment?.takeIf {
                params.width == it.width + it.addedWidth &&
                    params.marginEnd == it.endMargin - it.addedWidth
            }
            val baseWidth = cached?.width ?: params.width
            val baseMargin = cached?.endMargin ?: params.marginEnd
            // Text needing 300 px with no padding against a base of 250 gives 50. That is capped
            // at the reserved space from spaceBeforeTitleButton, for example 96. The result is
            // never below 0, so the title never shrinks.
            val extra = when {
                strength <= 0 || title.isFocused || baseWidth <= 0 ||
                    params.weight != 0f || !isFolderMenu(header) -> 0
                else ->
                    (
                        Math.ceil(
                            Layout.getDesiredWidth(title.text, title.paint).toDouble()
                        ).toInt() +
                            title.compoundPaddingStart +
                            title.compoundPaddingEnd - baseWidth
                        ).coerceIn(0, spaceBeforeTitleButton(header, title))
            }
            titleAdjustment = when {
                extra <= 0 -> null
                else -> TitleAdjustment(baseWidth, baseMargin, extra)
            }
            // Skips reassigning layoutParams when nothing changed, because the assignment would
            // request another layout, which calls refresh again.
            if (
                params.width == baseWidth + extra &&
                params.marginEnd == baseMargin - extra
            ) return
            params.width = baseWidth + extra
            params.marginEnd = baseMargin - extra
            title.layoutParams = params
        }

        /**
         * An installed plate is only invalidated. Otherwise only simple color, gradient or inset
         * backgrounds are wrapped. Any other background is left alone, and the menu then gets no
         * glass.
         */
        private fun attachMenu(host: View) {
            if (host.background === menu) return menu?.invalidateSelf() ?: Unit
            val source = host.background.takeIf {
                it is ColorDrawable || it is GradientDrawable || it is InsetDrawable
            } ?: return
            val density = host.resources.displayMetrics.density
            val radius =
                when (menuRadiusId) {
                    0 -> 24f * density
                    else -> host.resources.getDimension(menuRadiusId)
                }
            val next = MenuPlate(host, source, density, radius)
            // Frees the old plate's cached frost before swapping. The new plate keeps the stock
            // drawable so restoreMenu can put it back.
            menu?.release()
            menu = next
            host.background = next
        }

        /**
         * Labels go back to one line with their saved gravity. The stock background is restored
         * only when the plate is still installed, so a background the launcher replaced in the
         * meantime is kept.
         */
        private fun restoreMenu(host: View) {
            menuLabels?.forEach { (label, gravity) ->
                label.maxLines = 1
                label.gravity = gravity
            }
            menuLabels?.clear()
            val plate = menu ?: return
            if (host.background === plate) host.background = plate.stock
            plate.release()
            menu = null
        }

        /**
         * Finds single-line option labels whose text needs more width than their parent offers,
         * net of compound padding. Each such label is saved once with its gravity, because a label
         * already at two lines fails the maxLines check on later passes.
         */
        private fun fitMenuLabels(host: View) {
            if (optionActionsId == 0 || optionLabelId == 0) return
            val actions = host.findViewById<ViewGroup>(optionActionsId) ?: return
            for (index in 0 until actions.childCount) {
                val label = actions.getChildAt(index).findViewById<TextView>(optionLabelId) ?: continue
                val availableWidth = (label.parent as? View)?.let {
                    it.width - label.compoundPaddingLeft - label.compoundPaddingRight
                } ?: continue
                if (
                    availableWidth <= 0 ||
                    label.minLines != 1 ||
                    label.maxLines != 1 ||
                    Layout.getDesiredWidth(label.text, label.paint) <= availableWidth
                ) continue
                val original = menuLabels
                    ?: WeakHashMap<TextView, Int>().also { menuLabels = it }
                original[label] = label.gravity
                // Labels that do not fit wrap onto two centred lines.
                label.maxLines = 2
                // Replaces only the horizontal part of the gravity with centre, keeping the
                // vertical part.
                label.gravity = (label.gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK.inv()) or
                    Gravity.CENTER_HORIZONTAL
            }
        }

        /**
         * Arrows need a ShapeDrawable background and other roles a ColorDrawable. Anything else
         * restores the previous tint. A different drawable starts a new record. When the same
         * drawable's alpha differs from what was applied, the launcher changed it, and that value
         * becomes the new original.
         */
        private fun styleTint(host: View) {
            val drawable = host.background?.takeIf {
                if (role == Role.ARROW) it is ShapeDrawable else it is ColorDrawable
            } ?: return restoreTint()
            if (attenuated !== drawable) {
                restoreTint()
                attenuated = drawable
                originalAlpha = drawable.alpha
            } else if (drawable.alpha != appliedAlpha) {
                originalAlpha = drawable.alpha
            }
            // From 255 the title goes to 26, since 25.5 rounds up, and the arrow goes to 199,
            // since 198.9 rounds up.
            val target = (
                originalAlpha *
                    if (role == Role.MENU_TITLE) 0.1f else 0.78f
                ).roundToInt()
            if (drawable.alpha != target) drawable.fade(target)
            appliedAlpha = target
            didDraw(role)
        }

        /**
         * The original alpha is put back only if the drawable still carries the applied value, so
         * an alpha the launcher set since is kept.
         */
        private fun restoreTint() {
            val drawable = attenuated ?: return
            if (drawable.alpha == appliedAlpha) drawable.fade(originalAlpha)
            attenuated = null
            appliedAlpha = null
        }
    }

    /**
     * Base width and end margin before widening, plus the width added to the title and taken from
     * its margin.
     */
    private data class TitleAdjustment(
        val width: Int,
        val endMargin: Int,
        val addedWidth: Int
    )

    private data class ActionWatch(
        val layout: View.OnLayoutChangeListener,
        val preDraw: OneShotPreDrawListener
    )

    /**
     * Background drawable for the quick-options container. It draws a frosted copy of the blurred
     * sibling underneath, or the stock background, and then a glass overlay. Alpha, color filter,
     * padding and state all pass through to the stock drawable, so the view behaves as it did with
     * its own background.
     */
    private inner class MenuPlate(
        host: View,
        val stock: Drawable,
        density: Float,
        private val corner: Float
    ) : Drawable() {
        private val host = WeakReference(host)
        private val radii = FloatArray(8)
        private val contour = Path()
        private val fitted = RectF()
        private val frost = MenuFrost(density)

        override fun draw(canvas: Canvas) {
            val current = host.get()
            // Without a live host, positive strength, non-empty bounds and hardware acceleration,
            // only the stock background is drawn.
            val strength = current?.let { visibleStrength(it, Role.MENU) } ?: 0
            stock.setBounds(bounds)
            if (
                current == null ||
                strength <= 0 ||
                bounds.isEmpty ||
                !canvas.isHardwareAccelerated
            ) {
                stock.draw(canvas)
                return
            }
            safely {
                val left = bounds.left.toFloat()
                val top = bounds.top.toFloat()
                val right = bounds.right.toFloat()
                val bottom = bounds.bottom.toFloat()
                // The radius is capped at half the shorter side. For example, a 72 px corner on a
                // 100 × 60 plate becomes 30.
                val radius = corner.coerceIn(0f, min(bounds.width(), bounds.height()) / 2f)
                val night = dark()
                // The sibling below the menu supplies the captured blur bitmap.
                val source = (current.parent as? ViewGroup)
                    ?.getChildAt(0)
                    ?.takeIf { it !== current }
                    ?.let { nativeCrop?.bitmap(it) }
                // Frost is drawn only when a captured bitmap exists and update accepts it. It is
                // clipped to the rounded rect and translated, because the render node was recorded
                // from (0, 0).
                if (
                    source != null &&
                    frost.update(source, bounds.width(), bounds.height(), night, strength)
                ) {
                    fitted.set(bounds)
                    contour.rewind()
                    contour.addRoundRect(fitted, radius, radius, Path.Direction.CW)
                    val save = canvas.save()
                    try {
                        canvas.clipPath(contour)
                        canvas.translate(left, top)
                        frost.draw(canvas)
                    } finally {
                        canvas.restoreToCount(save)
                    }
                    if (!reportedFrostedMenu) {
                        reportedFrostedMenu = true
                        HookEntry.log("GLASS_HOME_QUICK_OPTIONS_FROSTED build=75")
                    }
                } else {
                    frost.release()
                    stock.draw(canvas)
                }
                radii.fill(radius)
                material.drawSurface(
                    canvas,
                    left,
                    top,
                    right,
                    bottom,
                    radii,
                    strength,
                    night,
                    fill = true,
                    rim = true,
                    opacity = 0.7f
                )
                didDraw(Role.MENU)
            }
        }

        fun release() = frost.release()

        override fun setAlpha(alpha: Int) {
            stock.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            stock.colorFilter = colorFilter
        }

        @Suppress("DEPRECATION")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

        override fun getPadding(padding: Rect): Boolean = stock.getPadding(padding)

        override fun isStateful(): Boolean = stock.isStateful

        override fun onStateChange(state: IntArray): Boolean = stock.setState(state)

        /**
         * Uses the unclamped corner, with no outline when bounds are empty.
         */
        override fun getOutline(outline: Outline) {
            if (!bounds.isEmpty) outline.setRoundRect(bounds, corner)
        }
    }

    /**
     * Holds a render node with a 16 dp blur effect. The node draws a tinted base colour and a
     * desaturated, centre-cropped copy of a captured bitmap. The recording is reused until the
     * bitmap, size, theme or strength changes.
     */
    private class MenuFrost(density: Float) {
        private val paint = Paint(Paint.FILTER_BITMAP_FLAG).apply {
            colorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0.38f) })
        }
        private val node = RenderNode("Quick options background").apply {
            val radius = 16f * density
            setRenderEffect(
                RenderEffect.createBlurEffect(
                    radius,
                    radius,
                    Shader.TileMode.CLAMP
                )
            )
        }
        private val destination = RectF()
        private var bitmap: Bitmap? = null
        private var dark = false
        private var strength = 0

        /**
         * Returns false for a recycled bitmap or one under 2 px on a side. It returns true right
         * away when nothing changed and the node still holds a display list.
         */
        fun update(source: Bitmap, width: Int, height: Int, night: Boolean, level: Int): Boolean {
            if (source.isRecycled || source.width < 2 || source.height < 2) return false
            if (
                bitmap === source &&
                node.width == width &&
                node.height == height &&
                dark == night &&
                strength == level &&
                node.hasDisplayList()
            ) return true
            node.setPosition(0, 0, width, height)
            // Centre-crop the captured bitmap over the plate.
            val scale = max(
                width.toFloat() / source.width,
                height.toFloat() / source.height
            )
            val left = (width - source.width * scale) * 0.5f
            val top = (height - source.height * scale) * 0.5f
            destination.set(left, top, width - left, height - top)
            // Bitmap alpha grows with strength. For example, level 100 gives 56 + 60 = 116.
            paint.alpha = (56f + level * 0.60f).roundToInt()
            val canvas = node.beginRecording(width, height)
            try {
                canvas.drawColor(if (night) 0xFF222731.toInt() else 0xFFE2E9F0.toInt())
                canvas.drawBitmap(source, null, destination, paint)
            } finally {
                node.endRecording()
            }
            bitmap = source
            dark = night
            strength = level
            return true
        }

        fun draw(canvas: Canvas) {
            canvas.drawRenderNode(node)
        }

        /**
         * Dropping the bitmap reference and display list makes the next update record again.
         */
        fun release() {
            if (bitmap == null) return
            bitmap = null
            node.discardDisplayList()
        }
    }

    /**
     * Reads a private field of View by reflection, together with two getters on its type. The
     * constructor throws when any of them is missing, so nativeCrop becomes null.
     */
    private class NativeCrop {
        private val blurInfo =
            View::class.java.getDeclaredField("mBlurInfo").apply { isAccessible = true }
        private val mode = blurInfo.type.getMethod("getBlurMode")
        private val capturedBitmap = blurInfo.type.getMethod("getCapturedBitmap")

        /**
         * Returns the captured bitmap only when the field is set, the mode getter returns 1 and
         * the bitmap is not recycled. Otherwise it returns null.
         */
        fun bitmap(view: View): Bitmap? {
            val info = blurInfo.get(view) ?: return null
            if (mode.invoke(info) != 1) return null
            return (capturedBitmap.invoke(info) as? Bitmap)?.takeIf { !it.isRecycled }
        }
    }

    /**
     * Each tag names the role in logs and onSurface calls, and also forms the diagnostic name set.
     */
    private enum class Role(val tag: String) {
        MENU("quick_options"),
        ARROW("quick_options_arrow"),
        MENU_TITLE("quick_options_title"),
        TABS("drawer_profile_tabs"),
        SEARCH("drawer_search"),
        MORE("drawer_more"),
        FINDER_CARD("finder_card"),
        FINDER_CHIP("finder_chip"),
        FINDER_INPUT("finder_search"),
        DRAWER_POPUP("drawer_overflow"),
        FINDER_POPUP("finder_overflow"),
        DRAWER_SORT("drawer_sort"),
        RECENTS_OVERFLOW("recents_overflow"),
        RECENTS_TASK_MENU("recents_task_menu"),
        MULTI_SELECT_MENU("multi_select_menu"),
        WIDGET_PICKER("widget_picker"),
        WIDGET_SEARCH("widget_search"),
        WIDGET_STACK_EDITOR("widget_stack_editor"),
        FOLDER_STYLE("folder_style"),
        TASKBAR_TIPS("taskbar_tips"),
        TASKBAR_OVERFLOW("taskbar_overflow"),
        HOME_CONTEXT_MENU("home_context_menu"),
        DEX_CONTEXT_MENU("dex_context_menu"),
        DEX_WELLBEING("dex_wellbeing"),
        TASKBAR("taskbar"),
        OVERLAY_SEARCH("overlay_apps_search"),
        HOME_FINDER("home_finder"),
        HOME_LAYOUT_TIP("home_layout_tip"),
        MULTI_SELECT_ACTION("multi_select_action"),
        WIDGET_STACK_ADD("widget_stack_add"),
        LARGE_FOLDER("large_folder"),
        PAGE_EDIT("home_page_edit"),
        PICKER_SELECTION("folder_picker_selection"),
        DRAG_GUIDE("drawer_drag_guide"),
        WIDGET_PICKER_SEARCH("widget_picker_search"),
        FOLDER_TASKBAR_DIALOG("folder_taskbar_dialog"),
        WIDGET_PREVIEW_GROUP("widget_preview_group"),
        PAGE_EDIT_ACTION("home_page_edit_action"),
        WIDGET_PICKER_SHEET("widget_picker_sheet"),
        WINDOW_OPTIONS("window_options"),
        FINDER_RESULT("finder_result"),
        DESKTOP_TASK_SWITCHER("desktop_task_switcher"),
        DESKTOP_TIP("desktop_tip"),
        EDGE_PANEL("edge_panel"),
        EDGE_SETTINGS("edge_settings")
    }

    companion object {
        private val diagnosticNames =
            Role.entries.mapTo(LinkedHashSet(), Role::tag)

        /**
         * Accepts the tooltip name and every role tag.
         */
        fun isDiagnosticName(name: String): Boolean =
            name == SAMSUNG_TOOLTIP || name in diagnosticNames

        /**
         * Tries getTitleEditText first and falls back to getFolderTitleText. Either must be an
         * instance method returning the named QuickOptionTitleEditText type, which must extend
         * TextView. Otherwise the check throws.
         */
        private fun titleEditTextGetter(type: Class<*>): Method {
            val getter = try {
                type.getMethod("getTitleEditText")
            } catch (e: NoSuchMethodException) {
                type.getMethod("getFolderTitleText")
            }
            check(
                getter.returnType.name ==
                    "com.honeyspace.ui.common.quickoption.QuickOptionTitleEditText" &&
                    TextView::class.java.isAssignableFrom(getter.returnType) &&
                    !Modifier.isStatic(getter.modifiers)
            )
            return getter
        }

        /**
         * The only roles allowed to show glass on displays other than the default, as checked by
         * visibleStrength.
         */
        private val secondaryDisplayRoles = setOf(
            Role.DEX_CONTEXT_MENU,
            Role.DEX_WELLBEING,
            Role.TASKBAR,
            Role.TASKBAR_TIPS,
            Role.TASKBAR_OVERFLOW,
            Role.OVERLAY_SEARCH
        )
    }
}
