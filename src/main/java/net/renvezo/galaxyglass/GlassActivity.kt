package net.renvezo.galaxyglass

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity

/** The settings screen: appearance, targets and management pages behind three tabs. */
class GlassActivity : AppCompatActivity() {
    private val modes by lazy { getSharedPreferences(ConfigProvider.PREFS, MODE_PRIVATE) }
    private val status by lazy { getSharedPreferences("host_status", MODE_PRIVATE) }

    override fun onCreate(state: Bundle?) {
        // The theme is applied before super.onCreate so the inflated views pick it up.
        AppUiTheme.apply(this)
        super.onCreate(state)
        setContentView(R.layout.activity_glass)
        val pages = listOf(R.id.glass_appearance_page, R.id.glass_targets_page, R.id.glass_management_page).map { requireViewById<View>(it) }
        val tabs = requireViewById<RadioGroup>(R.id.glass_tabs)
        tabs.setOnCheckedChangeListener { group, checked ->
            val selected = group.indexOfChild(group.findViewById(checked))
            pages.forEachIndexed { index, page -> page.visibility = if (index == selected) View.VISIBLE else View.GONE }
        }
        (tabs.getChildAt(0) as RadioButton).isChecked = true

        // Appearance: the tint is kept in steps of 5, as the hosts read it.
        requireViewById<TextView>(R.id.glass_preview_notice).setText(
            if (GlassTargets.supportsSystemGlass()) R.string.glass_preview_only else R.string.glass_settings_preview_only,
        )
        slider(R.id.glass_strength, R.id.glass_value, GlassAppearance.STRENGTH, GlassAppearance.DEFAULT_STRENGTH) { it }
        slider(R.id.glass_tint, R.id.glass_tint_value, GlassAppearance.TINT, GlassAppearance.DEFAULT_TINT, GlassAppearance::tintPercent)
        requireViewById<GlassPreview>(R.id.glass_preview).appearance = appearance()

        // Targets: the master switch and the system-app switch are on until turned off, as the
        // config and the published application settings read them; the lock screen follows the
        // system surfaces until it has its own value.
        for ((id, key) in SWITCHES) {
            requireViewById<CompoundButton>(id).apply {
                isChecked = when (key) {
                    "enabled", ApplicationGlassConfig.SYSTEM_SWITCH -> modes.getBoolean(key, true)
                    GlassAppearance.LOCK_SCREEN -> GlassAppearance.lockScreenEnabled(modes)
                    else -> modes.getBoolean(key, false)
                }
                setOnCheckedChangeListener { _, checked -> write { putBoolean(key, checked) }; showTargets() }
            }
        }
        requireViewById<TextView>(R.id.glass_requirements).apply {
            when {
                GlassTargets.supportsSystemGlass() -> visibility = View.GONE
                GlassTargets.canCheckHomeGlass() -> setText(R.string.glass_requirements_home_only)
                else -> setText(R.string.glass_requirements)
            }
        }

        // Management: one reload runs at a time; a second tap while it runs does nothing.
        val reload = requireViewById<TextView>(R.id.glass_reload_status)
        for (target in TargetReload.Target.entries) {
            requireViewById<View>(target.button).setOnClickListener {
                if (TargetReload.start(target) { result -> runOnUiThread { reload.setText(result.message) } }) {
                    reload.setText(R.string.glass_reload_working)
                }
            }
        }
        requireViewById<View>(R.id.glass_system_app_scope).setOnClickListener { scope(true) }
        requireViewById<View>(R.id.glass_licenses).setOnClickListener { startActivity(Intent(this, LicensesActivity::class.java)) }
    }

    override fun onResume() {
        super.onResume()
        // Hosts may have reported, and the scope may have changed, while the screen was away.
        showTargets()
        showDiagnostics()
        scope(false)
    }

    private fun slider(@IdRes bar: Int, @IdRes label: Int, key: String, default: Int, step: (Int) -> Int) {
        val value = requireViewById<TextView>(label)
        requireViewById<SeekBar>(bar).apply {
            progress = modes.getInt(key, default)
            value.text = getString(R.string.qs_percent, step(progress))
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    value.text = getString(R.string.qs_percent, step(progress))
                    if (fromUser) write { putInt(key, step(progress)) }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
                override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
            })
        }
    }

    /** Saves a change, tells running hosts through the provider and the framework, and redraws the preview. */
    private fun write(change: SharedPreferences.Editor.() -> Unit) {
        modes.edit().apply(change).apply()
        contentResolver.notifyChange(ConfigProvider.URI, null)
        FrameworkServiceConnection.publishApplicationGlassConfig(this)
        requireViewById<GlassPreview>(R.id.glass_preview).appearance = appearance()
    }

    /** The appearance as the settings stand; a surface that is off, or off by the master switch, draws flat. */
    private fun appearance(): GlassAppearance {
        val enabled = modes.getBoolean("enabled", true)
        fun on(key: String) = enabled && modes.getBoolean(key, false)
        return GlassAppearance(
            quick = on(GlassAppearance.QUICK),
            notifications = on(GlassAppearance.NOTIFICATIONS),
            home = on(GlassAppearance.HOME),
            strength = modes.getInt(GlassAppearance.STRENGTH, GlassAppearance.DEFAULT_STRENGTH),
            tint = GlassAppearance.tintPercent(modes.getInt(GlassAppearance.TINT, GlassAppearance.DEFAULT_TINT)),
            volume = on(GlassAppearance.VOLUME),
            volumeTheme = modes.getInt("volume", 0),
            systemSurfaces = on(GlassAppearance.SYSTEM_SURFACES),
            lockScreen = enabled && GlassAppearance.lockScreenEnabled(modes),
        )
    }

    /** The notice over the switches, and beside each switch that is on, the state its host reported. */
    private fun showTargets() {
        val enabled = modes.getBoolean("enabled", true)
        requireViewById<TextView>(R.id.glass_targets_notice).apply {
            val notice = when {
                !enabled -> R.string.glass_settings_master_off_notice
                GlassSettings.pending(this@GlassActivity) -> R.string.glass_migration_pending
                else -> null
            }
            visibility = if (notice == null) View.GONE else View.VISIBLE
            notice?.let(::setText)
        }
        for ((switch, line, host) in STATES) {
            requireViewById<TextView>(line).apply {
                val shown = enabled && this@GlassActivity.requireViewById<CompoundButton>(switch).isChecked
                visibility = if (shown) View.VISIBLE else View.GONE
                if (shown) text = hostState(host, SWITCHES.getValue(switch))
            }
        }
    }

    /** A report from another module build needs a restart of its host. */
    private fun hostState(host: String, feature: String): String {
        val key = "$host.$feature"
        val state = status.getString("$key.state", null)
        // No report, or one from before the last boot, says nothing about the running host.
        val boot = Settings.Global.getInt(contentResolver, Settings.Global.BOOT_COUNT, -1)
        if (state == null || status.getInt("$key.boot", -1) != boot) return getString(R.string.glass_state_pending)
        val label = when {
            status.getInt("$key.version", 0) != BuildConfig.VERSION_CODE -> R.string.glass_state_reload
            state == "DRAWN" -> R.string.glass_state_drawn
            state == "CRASH_GUARD" || state == "UNSUPPORTED" -> R.string.glass_state_error
            else -> R.string.glass_state_pending
        }
        val detail = status.getString("$key.detail", null)
        return if (detail.isNullOrEmpty()) getString(label) else getString(R.string.glass_status_line, getString(label), detail)
    }

    /** Each reported home and SystemUI surface with the furthest stage it reached, by name. */
    private fun showDiagnostics() {
        val lines = status.all.keys
            .filter { (it.startsWith(GlassSurfaceStage.HOME_STATUS_PREFIX) || it.startsWith(GlassSurfaceStage.SYSTEM_STATUS_PREFIX)) && it.endsWith(".state") }
            .sorted()
            .mapNotNull { key ->
                val stage = GlassSurfaceStage.entries.firstOrNull { it.name == status.getString(key, null) } ?: return@mapNotNull null
                val name = key.substringAfter(GlassSurfaceStage.FEATURE_PREFIX).removeSuffix(".state")
                getString(R.string.glass_status_line, SURFACE_NAMES[name]?.let(::getString) ?: name, getString(stage.label))
            }
        requireViewById<TextView>(R.id.glass_surface_diagnostics).text =
            lines.joinToString("\n").ifEmpty { getString(R.string.glass_surface_diagnostics_empty) }
    }

    /** Counts, or with request asks for, the system apps in the module's scope. */
    private fun scope(request: Boolean) {
        val view = requireViewById<TextView>(R.id.glass_system_app_scope_status)
        FrameworkServiceConnection.applicationScope(this, request) { result ->
            runOnUiThread {
                view.text = when (result.state) {
                    FrameworkServiceConnection.ScopeState.COUNT -> getString(R.string.glass_system_app_scope_count, result.applied, result.total)
                    FrameworkServiceConnection.ScopeState.REQUESTED -> getString(R.string.glass_system_app_scope_pending)
                    FrameworkServiceConnection.ScopeState.APPROVED -> getString(R.string.glass_system_app_scope_approved, result.applied, result.total)
                    FrameworkServiceConnection.ScopeState.DISCONNECTED -> getString(R.string.glass_system_app_scope_disconnected)
                    FrameworkServiceConnection.ScopeState.FAILED -> getString(R.string.glass_system_app_scope_failed)
                }
            }
        }
    }

    private companion object {
        /** Each switch and the key it writes in "modes". */
        val SWITCHES = mapOf(
            R.id.glass_enabled to "enabled",
            R.id.glass_quick to GlassAppearance.QUICK,
            R.id.glass_notifications to GlassAppearance.NOTIFICATIONS,
            R.id.glass_volume to GlassAppearance.VOLUME,
            R.id.glass_system_surfaces to GlassAppearance.SYSTEM_SURFACES,
            R.id.glass_lock_screen to GlassAppearance.LOCK_SCREEN,
            R.id.glass_home to GlassAppearance.HOME,
            R.id.glass_capture to GlassTargets.CAPTURE_SETTING,
            R.id.glass_system_apps to ApplicationGlassConfig.SYSTEM_SWITCH,
        )

        /** Each surface switch, its state line, and the host that reports the switch's key as its feature. */
        val STATES = listOf(
            Triple(R.id.glass_quick, R.id.glass_quick_state, GlassTargets.SYSTEM_UI),
            Triple(R.id.glass_notifications, R.id.glass_notifications_state, GlassTargets.SYSTEM_UI),
            Triple(R.id.glass_volume, R.id.glass_volume_state, GlassTargets.SYSTEM_UI),
            Triple(R.id.glass_system_surfaces, R.id.glass_system_surfaces_state, GlassTargets.SYSTEM_UI),
            Triple(R.id.glass_lock_screen, R.id.glass_lock_screen_state, GlassTargets.SYSTEM_UI),
            Triple(R.id.glass_home, R.id.glass_home_state, GlassTargets.LAUNCHER),
            Triple(R.id.glass_capture, R.id.glass_capture_state, GlassTargets.CAPTURE),
        )

        /** Surface names that have a label of their own; any other is shown as reported. */
        val SURFACE_NAMES = mapOf(
            "notification_2025_conversation_info" to R.string.glass_surface_conversation,
            "notification_2025_partial_conversation_info" to R.string.glass_surface_partial_conversation,
            GlassSystemCatalog.EDITOR to R.string.glass_surface_editor,
            GlassSystemCatalog.LOCK_NOTIFICATIONS to R.string.glass_surface_lock_notifications,
            "notification_guts" to R.string.glass_surface_notification_controls,
            "ongoing_nowbar_view" to R.string.glass_surface_now_bar,
            "charger_nowbar_view" to R.string.glass_surface_now_bar_charging,
        )
    }
}
