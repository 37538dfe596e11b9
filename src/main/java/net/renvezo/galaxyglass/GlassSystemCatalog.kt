/*
 * Maps named SystemUI layouts to the views inside them that get special surface treatment, with
 * per-view corner radius in dp and flags for keeping the view's own fill, power-action icons,
 * shade backdrops and picture-in-picture buttons. The catalog is built from strings and is never
 * changed. resolve turns it into resource ids for the current build through
 * Resources.getIdentifier, keyed by layout id. Layouts absent from the build are skipped, missing
 * view ids are dropped, and a null view name becomes id 0, meaning the layout's root view.
 * isDiagnosticName checks a name against the same catalog plus a set of fixed surface names.
 */
package net.renvezo.galaxyglass

import android.content.res.Resources

/**
 * Singleton holding the catalog; all lists and maps are built once, in declaration order, when the
 * object is first used.
 */
object GlassSystemCatalog {
    /**
     * Package searched for every layout name and for every anchor name without the "android:"
     * prefix.
     */
    private const val SYSTEM_UI = "com.android.systemui"
    private const val ANDROID = "android"
    /**
     * Target id for the layout's root view; it equals the value getIdentifier returns when a name
     * is missing, so resolve's layoutId == ROOT test also rejects layouts absent from the build.
     */
    private const val ROOT = 0
    /**
     * One of the fixed names that isDiagnosticName accepts without a catalog entry.
     */
    const val EDITOR = "quick_panel_editor"

    /**
     * A resolved anchor: id is a real view resource id, or ROOT (0) for the layout's root, and the
     * styling fields are copied unchanged from the Anchor it came from.
     */
    data class Target(
        val id: Int,
        val cornerDp: Int = 0,
        val keepFill: Boolean = false,
        val powerActionIcon: Boolean = false,
        val shadeBackdrop: Boolean = false,
        val pipButton: Boolean = false,
    )

    /**
     * A resolved layout; targets keeps the anchor order of the catalog entry and may be empty when
     * dialog is true or notificationControls is set, because resolve keeps such surfaces even with
     * no targets.
     */
    data class Surface(
        val name: String,
        val targets: List<Target>,
        val dialog: Boolean,
        val lockScreen: Boolean,
        val notificationControls: NotificationControls?,
    )

    /**
     * Set only on the notification_guts entry (PLATE) and the two conversation-info entries
     * (CONTENT), all of which have no anchors and are kept by resolve on this field alone.
     */
    enum class NotificationControls {
        PLATE,
        CONTENT,
    }

    /**
     * Unresolved anchor; a name starting with "android:" is looked up in the framework package
     * with the prefix removed, and cornerDp defaults to 0.
     */
    private data class Anchor(
        val name: String?, // null = the layout root, with [cornerDp] corners
        val cornerDp: Int = 0,
        val keepFill: Boolean = false,
        val powerActionIcon: Boolean = false,
        val shadeBackdrop: Boolean = false,
        val pipButton: Boolean = false,
    )

    /**
     * Unresolved catalog entry; name is a layout resource name, and the flags default to a plain,
     * non-dialog, non-lock-screen surface.
     */
    private data class Layout(
        val name: String,
        val anchors: List<Anchor>, // may be empty for dialogs and notification controls
        val dialog: Boolean = false,
        val lockScreen: Boolean = false,
        val notificationControls: NotificationControls? = null,
    )

    /**
     * Shared by both media view entries; it and editAreas are declared before layouts because
     * object properties initialize top to bottom, and layouts would otherwise capture null values.
     */
    private val mediaOutput = Anchor("sec_media_output_text", 18)

    /**
     * Both edit areas use rounded 28 dp corners with a shade backdrop; the list is reused by the
     * three tile-edit layout entries.
     */
    private val editAreas = listOf(
        shadePlate("qs_active_page_parent", 28),
        shadePlate("qs_available_area", 28),
    )

    /**
     * Iteration order here is the order resolve processes entries. The six keyguard entries at the
     * end are the only ones with lockScreen = true. Entries mix direct Layout calls with the
     * helper builders below.
     */
    private val layouts = listOf(
        Layout("internet_connectivity_dialog", emptyList(), dialog = true),
        Layout("bluetooth_tile_dialog", emptyList(), dialog = true),
        Layout("hearing_devices_tile_dialog", emptyList(), dialog = true),
        Layout("audio_sharing_dialog", emptyList(), dialog = true),
        Layout("connected_display_dialog", listOf(Anchor("cd_bottom_sheet")),
            dialog = true),
        Layout("connected_display_dialog_2", listOf(Anchor("cd_bottom_sheet")),
            dialog = true),
        Layout("media_output_dialog", listOf(Anchor("media_output_dialog")),
            dialog = true),
        Layout("privacy_dialog", listOf(Anchor("root")), dialog = true),
        Layout("sec_privacy_dialog", listOf(Anchor("root")), dialog = true),
        Layout("privacy_dialog_v2", emptyList(), dialog = true),
        Layout("sec_privacy_dialog_item_v2", listOf(Anchor(null, 14))),
        Layout("privacy_dialog_item_v2", listOf(Anchor(null, 28))),
        Layout(
            "sec_controls_detail_dialog",
            listOf(
                Anchor("control_detail_root", 24),
                Anchor("control_detail_close", 22),
                Anchor("control_detail_open_in_app", 22),
            ),
        ),
        Layout(
            "media_projection_app_selector",
            listOf(Anchor("android:singleInstance")),
        ),
        Layout("media_projection_recent_tasks", listOf(Anchor(null, 24))),
        Layout("screen_record_options", emptyList(), dialog = true),
        Layout("screen_share_dialog", emptyList(), dialog = true),
        Layout("power_ui_dialog", emptyList(), dialog = true),
        Layout("global_actions_power_dialog", emptyList(), dialog = true),
        Layout("accessibility_deprecate_extra_dim_dialog", emptyList(),
            dialog = true),
        Layout("controls_add_dialog", emptyList(), dialog = true),
        Layout("letterbox_education_dialog_layout", emptyList(), dialog = true),
        Layout("letterbox_restart_dialog_layout", emptyList(), dialog = true),
        Layout("closure_state_alert_ui_dialog", listOf(Anchor("closure_state_alert_background")),
            dialog = true),
        Layout("sec_quick_settings_brightness_dialog", emptyList(), dialog = true),
        Layout("font_scaling_dialog", emptyList(), dialog = true),
        Layout("zen_mode_duration_dialog", emptyList(), dialog = true),
        Layout("zen_mode_turn_on_dialog_container", emptyList(), dialog = true),
        Layout("quick_settings_airplane_checkbox_alertdialog", emptyList(),
            dialog = true),
        Layout("contaminant_dialog", listOf(Anchor("parentPanel")), dialog = true),
        Layout("sim_card_tray_protection_dialog", emptyList(), dialog = true),
        Layout("qs_user_dialog_content", emptyList(), dialog = true),
        Layout("sec_qs_user_dialog_content", emptyList(), dialog = true),
        Layout("tile_service_request_dialog", emptyList(), dialog = true),
        Layout("sec_tile_service_request_dialog", emptyList(), dialog = true),
        Layout("quick_settings_footer_dialog", emptyList(), dialog = true),
        Layout("quick_settings_footer_dialog_parental_controls", emptyList(),
            dialog = true),
        Layout("sec_quick_settings_footer_dialog", emptyList(), dialog = true),
        Layout("sec_quick_settings_footer_dialog_parental_controls", emptyList(),
            dialog = true),
        Layout("sec_fgs_manager_container", emptyList(), dialog = true),
        Layout("wireless_charging_alignment_dialog", emptyList(), dialog = true),
        Layout("sec_qs_detail_container", listOf(Anchor("qs_detail_parent"))),
        Layout("qs_panel_multi_sim_preffered_slot", listOf(shadePlate(null, 29))),
        Layout("qs_panel_multi_sim_preffered_slot_popup_menu", listOf(Anchor(null))),
        Layout("qs_quick_control_bar", listOf(shadePlate(null, 24))),
        Layout("sec_quick_settings_security_footer", listOf(Anchor(null, 20))),
        Layout(
            "clipboard_overlay",
            listOf(
                Anchor("clipboard_preview"),
                Anchor("actions_container_background"),
                Anchor("minimized_preview"),
            ),
        ),
        Layout("clipboard_edit_text_activity", listOf(Anchor("done_button", 24))),
        Layout(
            "screenshot_shelf",
            listOf(
                Anchor("actions_container_background"),
                Anchor("screenshot_message_container"),
            ),
        ),
        Layout(
            "long_screenshot",
            listOf(
                Anchor("save", 22, keepFill = true),
                Anchor("cancel", 22),
                Anchor("edit", 22),
            ),
        ),
        Layout(
            "app_clips_screenshot",
            listOf(
                Anchor("save", 22, keepFill = true),
                Anchor("cancel", 22),
                Anchor("backlinks_data", 18),
            ),
        ),
        Layout("accessibility_floating_menu_tooltip", listOf(Anchor("text"))),
        Layout("sec_accessibility_floating_menu_tooltip", listOf(Anchor("text"))),
        Layout("accessibility_floating_menu_item", listOf(Anchor("icon_view"))),
        Layout("searcle_tip_popup", listOf(Anchor("searcle_tip_bubble"))),
        Layout("contextual_edu_dialog", listOf(Anchor(null, 20))),
        Layout("window_magnification_settings_view", listOf(Anchor(null))),
        Layout("text_toast", listOf(Anchor(null))),
        Layout("sem_text_toast", listOf(Anchor(null))),
        Layout("global_actions_toast", listOf(Anchor(null))),
        Layout("volume_tool_tip_view", listOf(Anchor(null, 22))),
        Layout("volume_warning_side_view_dialog",
            listOf(Anchor("negative_button", 20, keepFill = true),
                Anchor("positive_button", 20, keepFill = true))),
        Layout("volume_warning_camera_view_dialog",
            listOf(Anchor("negative_button", 20, keepFill = true),
                Anchor("positive_button", 20, keepFill = true))),
        Layout("compat_mode_hint", listOf(Anchor("compat_mode_hint_text", 22))),
        Layout("chipbar", listOf(Anchor("chipbar_inner", 24))),
        Layout("connected_display_chip", listOf(Anchor("icons_rounded_container", 20))),
        Layout("media_ttt_chip_receiver", listOf(Anchor("app_icon", 26))),
        Layout("status_bar_user_chip_container", listOf(Anchor(null))),
        Layout("samsung_ongoing_privacy_chip",
            listOf(Anchor("icons_container", keepFill = true))),
        Layout("sec_ongoing_privacy_chip",
            listOf(Anchor("icons_container", keepFill = true))),
        Layout("ongoing_activity_chip_content",
            listOf(chip("ongoing_activity_chip_background"))),
        Layout("sec_ongoing_activity_chip_item",
            listOf(chip("capsule_item_top_layout"))),
        Layout("samsung_ongoing_call_chip", listOf(chip("ongoing_call_chip_background"))),
        Layout("samsung_ongoing_cast_chip", listOf(chip("samsung_ongoing_cast_chip_background"))),
        Layout("oneui_90_sec_media_view",
            listOf(shadePlate("sec_qs_media_drag_and_drop", 29), mediaOutput)),
        Layout("sec_media_view", listOf(shadePlate("sec_qs_media_controls", 29), mediaOutput)),
        Layout("oneui_90_sec_qs_media_panel_options",
            listOf(Anchor("sec_remove_text"), Anchor("sec_cancel_text"))),
        Layout("sec_qs_media_panel_options", listOf(Anchor("sec_remove_text", 16))),
        Layout("media_long_press_menu", listOf(Anchor("dismiss_text", 18))),
        Layout("media_carousel_settings_button", listOf(Anchor("background", 24))),
        Layout("media_popup_next_layout", listOf(Anchor(null, 22))),
        Layout("media_popup_prev_layout", listOf(Anchor(null, 22))),
        Layout(
            "sec_notification_app_info", listOf(
                shadePlate(null, 24),
                Anchor("notification_guts_toggle_alert", 18, keepFill = true),
                Anchor("notification_guts_toggle_silent", 18, keepFill = true),
            ),
        ),
        Layout("notification_guts", emptyList(),
            notificationControls = NotificationControls.PLATE),
        Layout("notification_2025_conversation_info", emptyList(),
            notificationControls = NotificationControls.CONTENT),
        Layout("notification_2025_partial_conversation_info", emptyList(),
            notificationControls = NotificationControls.CONTENT),
        dialog("notif_half_shelf", "half_shelf"),
        Layout("notification_2025_info",
            listOf(Anchor("alert", 18, keepFill = true),
                Anchor("silence", 18, keepFill = true))),
        Layout("notification_2025_smart_reply_button", listOf(Anchor(null, 24))),
        Layout("notification_2025_smart_action_button", listOf(Anchor(null, 24))),
        Layout("notification_snooze", listOf(shadePlate(null, 24))),
        Layout("sec_notification_snooze", listOf(Anchor("header", 22))),
        Layout(
            "notification_2025_footer",
            listOf(
                Anchor("settings_button", 24),
                Anchor("dismiss_text", 24),
                Anchor("history_button", 24),
            ),
        ),
        roundedPlate("sec_status_bar_notification_shelf", 24, "noti_setting", "clear_all"),
        Layout("status_bar_notification_dnd_status",
            listOf(shadePlate("notification_dnd_status_text_icon_container", 22))),
        roundedPlate("status_bar_notification_section_header", 18, "btn_expand", "btn_clear_all"),
        Layout("shelf_action_chip", listOf(Anchor(null, 24))),
        Layout("promoted_menu_item", listOf(Anchor(null, 18))),
        Layout("qs_customize_tile_edit_layout", editAreas),
        Layout("qs_customize_tile_edit_layout_land", editAreas),
        Layout("qs_pop_over_customize_tile_edit_layout", editAreas),
        Layout("qs_customize_top_summary_and_buttons", listOf(
            Anchor("left_button", 22), Anchor("right_button", 22))),
        Layout("qs_customize_top_summary_and_buttons_land", listOf(
            Anchor("left_button", 22), Anchor("right_button", 22))),
        Layout("qs_customize_main_button", listOf(Anchor(null, 22))),
        Layout("qs_setting_edit_actionbar",
            listOf(Anchor("action_arrow", 21))),
        Layout("qspanel_media_devices_bar_layout", listOf(
            shadePlate("device_touch_area", 24), shadePlate("media_touch_area", 24))),
        Layout("controls_dialog", emptyList(), dialog = true),
        Layout("controls_no_favorites", listOf(Anchor("controls_no_favorites_group", 24))),
        Layout("controls_with_favorites",
            listOf(Anchor("controls_scroll_view", 24), Anchor("controls_panel", 24))),
        Layout("controls_base_item", listOf(Anchor(null, 18))),
        Layout("sec_controls_base_item", listOf(Anchor(null, 22, keepFill = true))),
        Layout("controls_d2d_base_item", listOf(Anchor(null, 22, keepFill = true))),
        Layout("dream_overlay_media_entry_chip",
            listOf(Anchor("media_entry_chip", keepFill = true))),
        roundedPlate("hearing_device_ambient_volume_layout", 24, "ambient_expand_icon"),
        roundedPlate("basic_panel_layout", 24, "brightness_volume_view", "gridView"),
        roundedPlate("flex_media_panel_layout", 24, "brightness_volume_view", "gridView"),
        roundedPlate("touchpad_media_panel_layout", 24, "brightness_volume_view", "gridView"),
        roundedPlate("edit_panel_layout", 24, "main_floating_area"),
        roundedPlate("flex_panel_collapse_button_layout", 22, "icon_area"),
        roundedPlate("flex_panel_expand_button_layout", 22, "icon_view"),
        roundedPlate("flex_panel_expand_button_layout_fold", 22, "icon_view"),
        roundedPlate(
            "flex_floating_media_panel", 22,
            "action_resume", "action_pause",
            "action_seek_previous", "action_seek_next",
            "action_skip_previous", "action_skip_next",
        ),
        roundedPlate(
            "floating_touchpad_media_panel", 22,
            "action_resume", "action_pause",
            "action_skip_previous", "action_skip_next",
        ),
        Layout("caption_window_decor", listOf(Anchor(null, 12))),
        roundedPlate("desktop_mode_app_header", 12, "desktop_mode_caption"),
        roundedPlate("desktop_mode_fullscreen_header", 12, "desktop_mode_caption"),
        roundedPlate("desktop_mode_app_handle", 8, "caption_handle"),
        Layout("desktop_mode_app_pinned", listOf(Anchor(null, 12))),
        roundedPlate("mw_caption_menu", 12, "desktop_mode_caption"),
        roundedPlate("mw_dex_caption_menu", 12, "desktop_mode_caption"),
        Layout("bubble_manage_menu", listOf(Anchor(null))),
        Layout("bubble_bar_drop_target", listOf(Anchor("bubble_bar_drop_target", keepFill = true))),
        Layout("bubble_bar_menu_view", listOf(
            Anchor("bubble_bar_manage_menu_bubble_section"),
            Anchor("bubble_bar_manage_menu_actions_section"),
        )),
        Layout("bubble_overflow_view", listOf(Anchor(null, 24))),
        Layout("sec_bubble_overflow_view", listOf(Anchor(null, 24))),
        Layout("bubble_stack_user_education", listOf(Anchor(null, 22))),
        Layout("bubbles_manage_button_education", listOf(Anchor(null, 22))),
        Layout("bubble_bar_manage_education", listOf(Anchor(null, 22))),
        Layout("bubble_bar_stack_education", listOf(Anchor(null, 22))),
        Layout("bubble_bar_expanded_view", listOf(Anchor("bubble_bar_caption_view", 24, keepFill = true))),
        Layout("pip_menu", listOf(Anchor("settings", pipButton = true), Anchor("dismiss", pipButton = true),
            Anchor("expand_button", pipButton = true))),
        Layout("sem_pip_menu", listOf(Anchor("settings", pipButton = true), Anchor("enter_split", pipButton = true),
            Anchor("expand", pipButton = true), Anchor("dismiss", pipButton = true),
            Anchor("expand_button", pipButton = true))),
        Layout("pip_menu_action", listOf(Anchor(null, pipButton = true))),
        Layout("pip2_menu_action", listOf(Anchor(null, pipButton = true))),
        Layout("screen_pinning_request", listOf(Anchor(null, 24))),
        Layout("desktop_mode_window_decor_handle_menu", listOf(
            Anchor("app_info_pill"), Anchor("windowing_pill"),
            Anchor("more_actions_pill"), Anchor("open_in_app_or_browser_pill"))),
        Layout("desktop_mode_window_decor_layout_menu", listOf(
            Anchor("container"), Anchor("windowing_pill"))),
        Layout("desktop_mode_window_decor_layout_menu_legacy", listOf(Anchor(null))),
        Layout("desktop_mode_window_decor_resize_controls", listOf(
            Anchor("layout_menu_snap_menu_layout"))),
        Layout("desktop_windowing_education_tooltip_container", listOf(Anchor(null, 16))),
        Layout("mt_app_compat_simplified_combined_menu_layout", listOf(Anchor(null, 20))),
        Layout("drag_hint_to_fullscreen", listOf(Anchor(null, 18))),
        Layout("desktop_drop_view", listOf(Anchor("targetView"))),
        Layout("enter_desktop_layout", listOf(Anchor(null, 18))),
        roundedPlate("freeform_container_layout", 22,
            "freeform_container_tray_view", "freeform_container_recycler_view"),
        Layout("preview_list_container", listOf(Anchor(null, 24))),
        Layout("open_by_default_settings_dialog", listOf(Anchor("open_by_default_dialog_container"))),
        Layout("mw_caption_popup_menu", listOf(Anchor(null))),
        Layout("mw_dex_caption_popup_menu", listOf(Anchor(null))),
        Layout("mw_handle_popup_menu_freeform", listOf(Anchor(null))),
        Layout("mw_handle_popup_menu_fullscreen", listOf(Anchor(null))),
        Layout("mw_handle_popup_menu_min_freeform", listOf(Anchor(null))),
        Layout("mw_handle_popup_menu_split", listOf(Anchor(null))),
        Layout("mw_desktop_mode_tile_popup_menu", listOf(Anchor(null))),
        plate("user_switcher_fullscreen", "add"),
        plate("global_actions_grid_lite", "android:list"),
        Layout("sec_global_actions_screen_capture_popup", listOf(Anchor(null))),
        Layout("sec_global_actions_keysettingsview",
            listOf(Anchor("sec_global_actions_key_settings", 28))),
        Layout("sec_global_actions_item", listOf(Anchor("sec_global_actions_icon", powerActionIcon = true))),

        Layout("keyguard_sec_affordance_view_left",
            listOf(Anchor("start_button", 22)), lockScreen = true),
        Layout("keyguard_sec_affordance_view_right",
            listOf(Anchor("end_button", 22)), lockScreen = true),
        Layout("ongoing_nowbar_view", listOf(Anchor(null, 24)),
            lockScreen = true),
        Layout("charger_nowbar_view", listOf(Anchor(null, 24)),
            lockScreen = true),
        Layout("sec_ongoing_card_item_layout",
            listOf(Anchor("stack_pip_layout", 28)), lockScreen = true),
        Layout("keyguard_settings_popup_menu", listOf(Anchor(null, 22)),
            lockScreen = true),
    )

    /**
     * Resolves the catalog against this build's SystemUI resources, keyed by
     * layout id. Anchors prefixed with `android:` are looked up in the
     * framework package; anchors whose id is missing are dropped.
     */
    fun resolve(resources: Resources): Map<Int, Surface> = buildMap {
        // Looks up view ids only, with "id" as the resource type; the package decides between
        // SystemUI and framework ids.
        fun identifier(name: String, pkg: String): Int =
            resources.getIdentifier(name, "id", pkg)
        // Each catalog entry is handled on its own, so one missing layout or view never affects
        // another entry.
        for (layout in layouts) {
            // Layouts are searched only in SystemUI, so an entry whose layout this build lacks
            // gets 0.
            val layoutId = resources.getIdentifier(
                layout.name, "layout", SYSTEM_UI,
            )
            // Skipping here also skips the anchor lookups, so nothing is recorded for layouts this
            // build does not contain.
            if (layoutId == ROOT) continue
            // mapNotNull keeps the catalog order of anchors and removes the ones whose view id
            // cannot be found.
            val targets = layout.anchors.mapNotNull { anchor ->
                val name = anchor.name
                // A null name needs no lookup and always produces a target, so an entry with a
                // root anchor is kept whenever its layout exists.
                if (name == null) {
                    // The root target copies corners, keepFill, shadeBackdrop and pipButton from
                    // the anchor.
                    Target(
                        ROOT, anchor.cornerDp, anchor.keepFill,
                        shadeBackdrop = anchor.shadeBackdrop,
                        pipButton = anchor.pipButton,
                    )
                } else {
                    // For example, "android:singleInstance" is searched in the framework package,
                    // while "clipboard_preview" is searched in SystemUI.
                    val pkg = if (name.startsWith("android:")) ANDROID else SYSTEM_UI
                    // substringAfter returns the whole string when there is no colon, so
                    // "clipboard_preview" stays unchanged and "android:singleInstance" becomes
                    // "singleInstance".
                    val id = identifier(name.substringAfter(':'), pkg)
                    // getIdentifier returns 0 for unknown names; the null produced here is what
                    // mapNotNull drops, so a resolved target never has id 0 unless it is the root.
                    id.takeIf { it != NOT_FOUND }?.let {
                        // Positional order matches Target's constructor: id, corners, keepFill,
                        // powerActionIcon, shadeBackdrop, pipButton.
                        Target(
                            it,
                            anchor.cornerDp,
                            anchor.keepFill,
                            anchor.powerActionIcon,
                            anchor.shadeBackdrop,
                            anchor.pipButton,
                        )
                    }
                }
            }
            // An entry with no surviving targets is kept only if it is a dialog or has a
            // notification-controls kind. For example, privacy_dialog_v2 (no anchors, dialog) is
            // kept with empty targets. clipboard_overlay, if none of its three ids exist, is left
            // out.
            if (targets.isNotEmpty() || layout.dialog ||
                layout.notificationControls != null) {
                // put replaces any earlier value, so if two entries resolved to the same layout
                // id, the later one in the list would win.
                put(layoutId, Surface(
                    name = layout.name,
                    targets = targets,
                    dialog = layout.dialog,
                    lockScreen = layout.lockScreen,
                    notificationControls = layout.notificationControls,
                ))
            }
        }
    }

    /**
     * Same value as ROOT; the separate name marks failed lookups as opposed to the root target.
     */
    private const val NOT_FOUND = 0

    /**
     * Builds an entry whose only target is the layout root with the given corner radius.
     */
    private fun root(name: String, cornerDp: Int = 0): Layout =
        Layout(name, listOf(Anchor(null, cornerDp)))

    /**
     * Each name becomes an anchor with 0 dp corners and no flags. For example,
     * global_actions_grid_lite gets one anchor, "android:list", looked up in the framework
     * package.
     */
    private fun plate(name: String, vararg plainAnchors: String): Layout =
        Layout(name, plainAnchors.map { Anchor(it) })

    /**
     * Gives every listed view the same corner radius. For example,
     * status_bar_notification_section_header yields two anchors, btn_expand and btn_clear_all,
     * both at 18 dp.
     */
    private fun roundedPlate(
        name: String,
        cornerDp: Int,
        vararg anchors: String,
    ): Layout = Layout(name, anchors.map { Anchor(it, cornerDp) })

    /**
     * Marks the entry as a dialog, so resolve keeps it even when none of the listed views exist.
     * For example, notif_half_shelf survives without its half_shelf view.
     */
    private fun dialog(name: String, vararg anchors: String): Layout =
        Layout(name, anchors.map { Anchor(it) }, dialog = true)

    /**
     * A null id targets the layout root, and resolve's root branch keeps the shadeBackdrop flag,
     * so root shade plates stay marked.
     */
    private fun shadePlate(id: String?, cornerDp: Int): Anchor =
        Anchor(id, cornerDp, shadeBackdrop = true)

    /** Pill chip with 24 dp corners whose own fill is kept. */
    private fun chip(name: String): Anchor = Anchor(name, 24, keepFill = true)

    /**
     * Whether [name] is a known surface name: one of the fixed names, a
     * quick-compose name, a [popupMenus] name or a catalogued layout.
     */
    fun isDiagnosticName(name: String): Boolean = when {
        // These names come from the constants below and have no layout entry. Any name with the
        // quick-compose prefix is accepted without a lookup, for example "quick_compose_reply".
        name == EDITOR || name == LOCK_NOTIFICATIONS || name == NOTIFICATION_SHELF ||
            name == BUBBLE_FLYOUT || name == SAMSUNG_TOOLTIP || name == QS_TOOLTIP ||
            name.startsWith(QUICK_COMPOSE_PREFIX) -> true
        // Matches the surface names in popupMenus, not the class-name keys.
        name in popupMenus.values -> true
        else -> layouts.any { it.name == name }
    }

    /**
     * Surface names with no layout entry; in this object they are read only by isDiagnosticName.
     */
    const val BUBBLE_FLYOUT = "notification_bubble_flyout"
    const val QS_TOOLTIP = "quick_panel_tooltip"
    /**
     * A prefix, not a full name: isDiagnosticName accepts every name that starts with it.
     */
    const val QUICK_COMPOSE_PREFIX = "quick_compose_"
    const val NOTIFICATION_SHELF = "notification_shelf"
    const val LOCK_NOTIFICATIONS = "lockscreen_notification_card"

    /** System PopupMenu class names mapped to their surface names. */
    val popupMenus: Map<String, String> = mapOf(
        "com.android.systemui.globalactions.GlobalActionsPopupMenu" to "power_overflow",
        "com.android.systemui.qs.customize.QSBlurPopUpMenu" to "quick_panel_edit_popup",
        "com.android.systemui.user.UserSwitcherPopupMenu" to "user_switcher_popup",
)
}
