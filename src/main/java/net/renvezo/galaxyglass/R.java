package net.renvezo.galaxyglass;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_back = 0x7f070087;
    public static int ic_glass = 0x7f070092;
    public static int ic_license_details = 0x7f070094;
  }

  public static final class id {
    private id() {}

    public static int glass_appearance_page = 0x7f0800d3;
    public static int glass_capture = 0x7f0800d4;
    public static int glass_capture_state = 0x7f0800d5;
    public static int glass_enabled = 0x7f0800d6;
    public static int glass_home = 0x7f0800d7;
    public static int glass_home_state = 0x7f0800d8;
    public static int glass_licenses = 0x7f0800d9;
    public static int glass_lock_screen = 0x7f0800da;
    public static int glass_lock_screen_state = 0x7f0800db;
    public static int glass_management_page = 0x7f0800dc;
    public static int glass_notifications = 0x7f0800dd;
    public static int glass_notifications_state = 0x7f0800de;
    public static int glass_preview = 0x7f0800df;
    public static int glass_preview_notice = 0x7f0800e0;
    public static int glass_quick = 0x7f0800e1;
    public static int glass_quick_state = 0x7f0800e2;
    public static int glass_reload_capture = 0x7f0800e3;
    public static int glass_reload_home = 0x7f0800e4;
    public static int glass_reload_status = 0x7f0800e5;
    public static int glass_requirements = 0x7f0800e6;
    public static int glass_root = 0x7f0800e7;
    public static int glass_strength = 0x7f0800e8;
    public static int glass_surface_diagnostics = 0x7f0800e9;
    public static int glass_system_app_scope = 0x7f0800ea;
    public static int glass_system_app_scope_status = 0x7f0800eb;
    public static int glass_system_apps = 0x7f0800ec;
    public static int glass_system_surfaces = 0x7f0800ed;
    public static int glass_system_surfaces_state = 0x7f0800ee;
    public static int glass_tabs = 0x7f0800ef;
    public static int glass_targets_notice = 0x7f0800f0;
    public static int glass_targets_page = 0x7f0800f1;
    public static int glass_tint = 0x7f0800f2;
    public static int glass_tint_value = 0x7f0800f3;
    public static int glass_toolbar = 0x7f0800f4;
    public static int glass_value = 0x7f0800f5;
    public static int glass_volume = 0x7f0800f6;
    public static int glass_volume_state = 0x7f0800f7;
  }

  public static final class layout {
    private layout() {}

    public static int activity_glass = 0x7f0b001c;
    public static int glass_settings_appearance = 0x7f0b002d;
    public static int glass_settings_management = 0x7f0b002e;
    public static int glass_settings_targets = 0x7f0b002f;
  }

  public static final class string {
    private string() {}

    public static int back = 0x7f0e001d;
    public static int glass_capture = 0x7f0e0039;
    public static int glass_enabled = 0x7f0e003a;
    public static int glass_home = 0x7f0e003b;
    public static int glass_lock_screen = 0x7f0e003c;
    public static int glass_migration_pending = 0x7f0e003d;
    public static int glass_notifications = 0x7f0e003e;
    public static int glass_pip_playback_position = 0x7f0e003f;
    public static int glass_preview = 0x7f0e0040;
    public static int glass_preview_only = 0x7f0e0041;
    public static int glass_quick = 0x7f0e0042;
    public static int glass_reload_capture = 0x7f0e0043;
    public static int glass_reload_capture_busy = 0x7f0e0044;
    public static int glass_reload_capture_ready = 0x7f0e0045;
    public static int glass_reload_failed = 0x7f0e0046;
    public static int glass_reload_hint = 0x7f0e0047;
    public static int glass_reload_home = 0x7f0e0048;
    public static int glass_reload_home_ready = 0x7f0e0049;
    public static int glass_reload_root_required = 0x7f0e004a;
    public static int glass_reload_title = 0x7f0e004b;
    public static int glass_reload_working = 0x7f0e004c;
    public static int glass_requirements = 0x7f0e004d;
    public static int glass_requirements_home_only = 0x7f0e004e;
    public static int glass_settings_device = 0x7f0e004f;
    public static int glass_settings_home_capture = 0x7f0e0050;
    public static int glass_settings_master_off_notice = 0x7f0e0051;
    public static int glass_settings_other_system_apps = 0x7f0e0052;
    public static int glass_settings_preview_only = 0x7f0e0053;
    public static int glass_settings_system_ui = 0x7f0e0054;
    public static int glass_settings_tab_appearance = 0x7f0e0055;
    public static int glass_settings_tab_management = 0x7f0e0056;
    public static int glass_settings_tab_targets = 0x7f0e0057;
    public static int glass_state_drawn = 0x7f0e0058;
    public static int glass_state_error = 0x7f0e0059;
    public static int glass_state_pending = 0x7f0e005a;
    public static int glass_state_reload = 0x7f0e005b;
    public static int glass_status_line = 0x7f0e005c;
    public static int glass_strength = 0x7f0e005d;
    public static int glass_surface_conversation = 0x7f0e005e;
    public static int glass_surface_diagnostics = 0x7f0e005f;
    public static int glass_surface_diagnostics_empty = 0x7f0e0060;
    public static int glass_surface_drawn = 0x7f0e0061;
    public static int glass_surface_editor = 0x7f0e0062;
    public static int glass_surface_found = 0x7f0e0063;
    public static int glass_surface_lock_notifications = 0x7f0e0064;
    public static int glass_surface_native_blur = 0x7f0e0065;
    public static int glass_surface_notification_controls = 0x7f0e0066;
    public static int glass_surface_now_bar = 0x7f0e0067;
    public static int glass_surface_now_bar_charging = 0x7f0e0068;
    public static int glass_surface_partial_conversation = 0x7f0e0069;
    public static int glass_surface_refracted = 0x7f0e006a;
    public static int glass_system_app_scope_approved = 0x7f0e006b;
    public static int glass_system_app_scope_count = 0x7f0e006c;
    public static int glass_system_app_scope_disconnected = 0x7f0e006d;
    public static int glass_system_app_scope_failed = 0x7f0e006e;
    public static int glass_system_app_scope_pending = 0x7f0e006f;
    public static int glass_system_app_scope_request = 0x7f0e0070;
    public static int glass_system_surfaces = 0x7f0e0071;
    public static int glass_tint = 0x7f0e0072;
    public static int glass_tint_hint = 0x7f0e0073;
    public static int glass_title = 0x7f0e0074;
    public static int glass_volume = 0x7f0e0075;
    public static int license_artifact_summary = 0x7f0e0079;
    public static int license_browser_unavailable = 0x7f0e007a;
    public static int license_no_results = 0x7f0e007b;
    public static int license_reference = 0x7f0e007c;
    public static int license_search = 0x7f0e007d;
    public static int license_source = 0x7f0e007e;
    public static int license_title = 0x7f0e007f;
    public static int license_unavailable = 0x7f0e0080;
    public static int own_license = 0x7f0e00f9;
    public static int qs_percent = 0x7f0e00ff;
  }

  public static final class style {
    private style() {}

    public static int GlassHairlineActionOutlined = 0x7f0f012e;
    public static int GlassHairlineActionTonal = 0x7f0f012f;
    public static int GlassHairlineCard = 0x7f0f0130;
    public static int GlassHairlineCardBody = 0x7f0f0131;
    public static int GlassHairlineContent = 0x7f0f0132;
    public static int GlassHairlineEyebrow = 0x7f0f0133;
    public static int GlassHairlineHeader = 0x7f0f0134;
    public static int GlassHairlineLink = 0x7f0f0135;
    public static int GlassHairlineMasterCard = 0x7f0f0136;
    public static int GlassHairlineNote = 0x7f0f0137;
    public static int GlassHairlinePreview = 0x7f0f0138;
    public static int GlassHairlineSlider = 0x7f0f0139;
    public static int GlassHairlineSliderLabel = 0x7f0f013a;
    public static int GlassHairlineTabs = 0x7f0f013b;
    public static int GlassHairlineTopBar = 0x7f0f013c;
    public static int GlassHairlineValue = 0x7f0f013d;
    public static int GlassSettingsAction = 0x7f0f013e;
    public static int GlassSettingsCard = 0x7f0f013f;
    public static int GlassSettingsCardContent = 0x7f0f0140;
    public static int GlassSettingsContent = 0x7f0f0141;
    public static int GlassSettingsDivider = 0x7f0f0142;
    public static int GlassSettingsHeading = 0x7f0f0143;
    public static int GlassSettingsPage = 0x7f0f0144;
    public static int GlassSettingsSupporting = 0x7f0f0145;
    public static int GlassSettingsSwitch = 0x7f0f0146;
    public static int GlassSettingsTargetState = 0x7f0f0147;
    public static int Theme_GalaxyGlass = 0x7f0f02c7;
  }

  public static final class xml {
    private xml() {}

    public static int locales_config = 0x7f110000;
  }
}
