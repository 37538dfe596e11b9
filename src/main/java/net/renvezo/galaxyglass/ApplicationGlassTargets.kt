/*
 * Holds fixed package, class and view-name tables and the rules that pick which system packages
 * get the application glass layer. includes filters on package flags and names, packages runs a
 * PackageManager query through includes plus a UI-activity or input-surface check, and the plate
 * lookups map a package to view names paired with integers. Nothing here changes state; every
 * table is constant.
 */
package net.renvezo.galaxyglass

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

/** Decides which system packages get the application glass layer and which of their views are plated. */
object ApplicationGlassTargets {
    const val PACKAGE_INSTALLER = "com.google.android.packageinstaller"
    private const val SAMSUNG_KEYBOARD = "com.samsung.android.honeyboard"
    private const val UNINSTALL_LAUNCH = "com.android.packageinstaller.v2.ui.UninstallLaunch"
    /**
     * Reached only through inputMethodPlates, and only for the Samsung keyboard package.
     */
    private val SAMSUNG_INPUT_PLATES = mapOf(
        "keyboard_background" to 18, "candidate_view" to 12,
        "clipboardPanel" to 20, "toolbar_background_layout" to 16,
        "toolbar_root_window" to 20,
    )
    val sheetPlates = mapOf("design_bottom_sheet" to 24)
    /**
     * Matched by usesOverlay, and only when the package is Chrome.
     */
    private val CHROME_CANVAS_TOOLBARS = setOf(
        "org.chromium.chrome.browser.customtabs.features.toolbar.CustomTabToolbar",
        "org.chromium.chrome.browser.toolbar.top.ToolbarPhone",
        "org.chromium.chrome.browser.toolbar.top.ToolbarTablet",
        "org.chromium.chrome.browser.hub.HubToolbarView",
    )

    /** True for the package installer's uninstall confirmation activity. */
    fun isUninstallConfirmation(packageName: String, activity: String, action: String?) =
        packageName == PACKAGE_INSTALLER && activity == UNINSTALL_LAUNCH &&
            (action == Intent.ACTION_DELETE ||
                action == Intent.ACTION_UNINSTALL_PACKAGE)

    /** Enabled system apps with code, excluding the framework, this app and glass hosts. */
    fun includes(app: ApplicationInfo): Boolean = includes(app.packageName, app.flags, app.enabled)

    /** Same decision on the raw package fields. */
    fun includes(packageName: String, flags: Int, enabled: Boolean): Boolean {
        // Either flag qualifies, so an updated system app still counts.
        val scope = flags and ApplicationInfo.FLAG_SYSTEM != 0 ||
            flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP != 0
        // A system-flagged package with enabled=false is rejected here, even though packages()
        // asks for disabled components in its query.
        return enabled && scope && flags and ApplicationInfo.FLAG_HAS_CODE != 0 &&
            packageName != "android" && packageName != "net.renvezo.galaxyglass" &&
            packageName !in GlassTargets.HOSTS
    }

    /** The placeholder app-details activity does not count as UI. */
    fun hasUiActivity(name: String): Boolean = name != "android.app.AppDetailsActivity"

    /**
     * Included system packages that have a UI activity or known input method
     * surfaces, distinct and sorted.
     */
    fun packages(pm: PackageManager): List<String> {
        // GET_ACTIVITIES fills info.activities, which the filter reads; MATCH_DISABLED_COMPONENTS
        // lets disabled activities count toward the UI check. PackageInfoFlags needs API 33.
        val flags = PackageManager.PackageInfoFlags.of(
            (PackageManager.GET_ACTIVITIES or PackageManager.MATCH_DISABLED_COMPONENTS or
                PackageManager.MATCH_SYSTEM_ONLY).toLong(),
        )
        // A null applicationInfo makes let yield null, and comparing with true rejects it.
        // Input-method surfaces are checked first, so the Samsung keyboard passes without a UI
        // activity; names are then made distinct and sorted alphabetically.
        return pm.getInstalledPackages(flags)
            .filter { info ->
                info.applicationInfo?.let { application ->
                    includes(application) && (
                        hasInputMethodSurfaces(info.packageName) ||
                            info.activities.orEmpty().any { hasUiActivity(it.name) }
                        )
                } == true
            }
            .map { it.packageName }.distinct().sorted()
    }

    /** True for keyboards with known input surface plates. */
    fun hasInputMethodSurfaces(packageName: String): Boolean = inputMethodPlates(packageName).isNotEmpty()

    /**
     * Every package other than the Samsung keyboard gets an empty map, which
     * hasInputMethodSurfaces reads as false.
     */
    fun inputMethodPlates(packageName: String): Map<String, Int> =
        if (packageName == SAMSUNG_KEYBOARD) SAMSUNG_INPUT_PLATES else emptyMap()

    /**
     * Exact-match lookup: unknown packages get an empty map. The com.android and com.google
     * variants of documentsui and intentresolver share a table, and some views are listed with 0.
     */
    fun plates(packageName: String): Map<String, Int> = when (packageName) {
        "com.android.documentsui", "com.google.android.documentsui" -> mapOf("search_plate" to 22)
        "com.android.settings" -> mapOf("aa_settings_cardview" to 24,
            "sec_dynamic_app_bar_layout" to 0, "search_plate" to 22)
        "com.sec.android.app.camera" -> mapOf("capture_ai_bottom_action" to 24)
        "com.android.chrome" -> mapOf("toolbar" to 0,
            "location_bar_background_view" to 22, "hub_toolbar" to 0)
        "com.sec.android.gallery3d" -> mapOf("bottom_bar" to 24,
            "toolbar_container" to 0, "location_search_bar_layout" to 22)
        "com.samsung.android.app.contacts" -> mapOf("share_contacts_app_bar" to 0,
            "search_container" to 22, "bottom_menu_container" to 24)
        "com.samsung.android.dialer" -> mapOf("toolbar_container" to 0,
            "integrated_search_container" to 22, "bottom_menu_container" to 24)
        "com.android.intentresolver", "com.google.android.intentresolver" -> mapOf(
            "chooser_dialog_content" to 24,
            "sem_chooser_select_apps_fragment_root_view" to 24,
            "sem_more_apps_grid_view" to 22,
        )
        "com.sec.android.app.myfiles" -> mapOf("myfiles_search_plate" to 22,
            "dialog_bottom_menu" to 24)
        else -> emptyMap()
    }

    /**
     * Kept apart from plates; only the two intentresolver packages get an entry here.
     */
    fun layoutPlates(packageName: String): Map<String, Int> =
        if (packageName == "com.android.intentresolver" || packageName ==
            "com.google.android.intentresolver") mapOf("resolver_profile_tab_button" to 20)
        else emptyMap()

    /**
     * Requires both the Chrome package and an exact fully qualified class name from
     * CHROME_CANVAS_TOOLBARS, so a subclass name does not match.
     */
    fun usesOverlay(packageName: String, className: String): Boolean =
        packageName == "com.android.chrome" && className in CHROME_CANVAS_TOOLBARS
}
