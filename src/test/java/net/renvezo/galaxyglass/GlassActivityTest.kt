/*
 * Robolectric tests of GlassActivity that click its switches and buttons, then read back what the
 * clicks produced. They check the ConfigProvider.PREFS preferences, the content-resolver
 * notifications, the framework's remote preferences and the activity's status text views. Any test
 * that needs the framework binds FrameworkService before open(), and installSystemApp also runs
 * first, so the activity sees both when it is created. Results that arrive later are checked
 * through Device.settle, whose answer each assertion tests.
 */
package net.renvezo.galaxyglass

import android.content.AttributionSource
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.widget.CompoundButton
import android.widget.TextView
import net.renvezo.galaxyglass.example.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import standin.framework.FrameworkService

@RunWith(RobolectricTestRunner::class)
class GlassActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter that opens the same preferences file the activity writes, so each test reads what
     * the clicks stored.
     */
    private val modes get() = context.getSharedPreferences(ConfigProvider.PREFS, Context.MODE_PRIVATE)

    /**
     * Robolectric's setup() takes the activity through create, start, resume and visible, so its
     * views exist and are laid out before any click.
     */
    private fun open() = Robolectric.buildActivity(GlassActivity::class.java).setup().get()

    /** The framework's service for the module's app, bound afresh: its scope is the module's scope.list. */
    private fun bindFramework() = FrameworkService(javaClass.classLoader).apply { bind() }

    /** One system app with a UI activity, the only application-glass target on this device. */
    private fun installSystemApp() {
        // FLAG_SYSTEM marks the package as a system app, and the one activity gives it a UI entry
        // point.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.samsung.android.app.notes"
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.samsung.android.app.notes"
                flags = ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_HAS_CODE
                enabled = true
            }
            activities = arrayOf(ActivityInfo().apply { name = "com.samsung.android.app.notes.MainActivity"; packageName = "com.samsung.android.app.notes" })
        })
    }

    @Test
    fun switchWritesItsKeyAndTellsRunningHosts() {
        val service = bindFramework()
        val activity = open()
        // Fetched before any click, so the later check reads the same remote preferences object
        // the activity's write reaches.
        val published = service.getRemotePreferences(ApplicationGlassConfig.REMOTE)

        activity.requireViewById<CompoundButton>(R.id.glass_capture).performClick()
        // The default is false, so this passes only if the click stored true.
        assertTrue(modes.getBoolean("glass_capture_controls", false))
        // ShadowContentResolver records every notifyChange, which shows hosts were told through
        // ConfigProvider.URI.
        assertTrue(shadowOf(context.contentResolver).notifiedUris.any { it.uri == ConfigProvider.URI })

        // The system-app switch reaches the application-glass hosts through the framework's copy.
        activity.requireViewById<CompoundButton>(R.id.glass_system_apps).performClick()
        // The default here is true, so a pass proves that false was written.
        assertFalse(modes.getBoolean(ApplicationGlassConfig.SYSTEM_SWITCH, true))
        assertTrue(Device.settle { published.contains(ApplicationGlassConfig.SYSTEM_SWITCH) && !published.getBoolean(ApplicationGlassConfig.SYSTEM_SWITCH, true) })

        // With the master switch off, the notice says so.
        activity.requireViewById<CompoundButton>(R.id.glass_enabled).performClick()
        // Clicking glass_enabled turns the master switch off, since it starts on.
        assertEquals(context.getString(R.string.glass_settings_master_off_notice), activity.requireViewById<TextView>(R.id.glass_targets_notice).text.toString())
    }

    @Test
    fun reportedHostStateShowsBesideItsSwitch() {
        // Both features are switched on, so each state view shows a state rather than staying
        // hidden or off.
        modes.edit().putBoolean("glass_quick", true).putBoolean("glass_home", true).apply()
        val provider = Robolectric.setupContentProvider(ConfigProvider::class.java, ConfigProvider.URI.authority)
        // Maps HOST_UID to the SystemUI package and makes it the calling uid, so the provider
        // takes the report as coming from SystemUI.
        shadowOf(context.packageManager).setPackagesForUid(HOST_UID, GlassTargets.SYSTEM_UI)
        ShadowBinder.setCallingUid(HOST_UID)
        try {
            provider.iContentProvider.call(
                AttributionSource(HOST_UID, GlassTargets.SYSTEM_UI, null), ConfigProvider.URI.authority, "report_status", null,
                Bundle().apply { putString("host", GlassTargets.SYSTEM_UI); putString("feature", "glass_quick"); putString("state", "DRAWN"); putInt("version", BuildConfig.VERSION_CODE) },
            )
        } finally {
            // In finally, so the calling uid goes back to its default even if the call throws.
            ShadowBinder.reset()
        }

        val activity = open()

        // A DRAWN report for glass_quick shows as the drawn state beside that switch.
        assertEquals(context.getString(R.string.glass_state_drawn), activity.requireViewById<TextView>(R.id.glass_quick_state).text.toString())
        // The launcher has not reported yet.
        assertEquals(context.getString(R.string.glass_state_pending), activity.requireViewById<TextView>(R.id.glass_home_state).text.toString())
    }

    @Test
    fun reloadWithoutRootShowsRootRequired() {
        // This machine has no Android root shell, so the reload cannot prove it runs as root.
        val activity = open()
        val status = activity.requireViewById<TextView>(R.id.glass_reload_status)

        activity.requireViewById<TextView>(R.id.glass_reload_home).performClick()

        val required = context.getString(R.string.glass_reload_root_required)
        // The reload runs off the main thread, so the text is awaited rather than read at once.
        assertTrue(Device.settle { status.text.toString() == required })
    }

    @Test
    fun scopeRequestShowsTheFrameworksAnswers() {
        installSystemApp()
        val service = bindFramework()
        val activity = open()
        val status = activity.requireViewById<TextView>(R.id.glass_system_app_scope_status)
        // Arguments 0 and 1: none of the one installed system app target is in scope yet.
        assertTrue(Device.settle { status.text.toString() == context.getString(R.string.glass_system_app_scope_count, 0, 1) })

        // With requests refused, the click ends in the failed text.
        service.approveRequests = false
        activity.requireViewById<TextView>(R.id.glass_system_app_scope).performClick()
        assertTrue(Device.settle { status.text.toString() == context.getString(R.string.glass_system_app_scope_failed) })

        service.approveRequests = true
        activity.requireViewById<TextView>(R.id.glass_system_app_scope).performClick()
        // Once approved, the count reads 1 of 1.
        assertTrue(Device.settle { status.text.toString() == context.getString(R.string.glass_system_app_scope_approved, 1, 1) })
    }

    private companion object {
        /**
         * An application-range uid, since app uids start at 10000.
         */
        const val HOST_UID = 10123
    }
}
