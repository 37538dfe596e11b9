package net.renvezo.galaxyglass.example

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import net.renvezo.galaxyglass.GlassActivity
import net.renvezo.galaxyglass.R
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.framework.FrameworkService

/**
 * The start: the framework's and the device's part for each target process under Robolectric,
 * printing what the module did there, one hot reload of SystemUI, and then the module's settings
 * screen as it shows the hosts' reports.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CallerIdentityResolver::class])
class Start {
    private val status = Device.app.getSharedPreferences("host_status", Context.MODE_PRIVATE)

    @After
    fun tearDown() = Device.restore()

    @Test
    fun start() {
        // The device: a Samsung build on Android 17 with the hosts installed, one app the user
        // installed, and the framework's service bound to the module's app.
        Device.samsung()
        installUserApp(USER_APP)
        FrameworkService(javaClass.classLoader!!).bind()
        // The user has turned every surface on in the settings screen.
        Device.app.getSharedPreferences("modes", Context.MODE_PRIVATE).edit().apply {
            SURFACES.forEach { putBoolean(it, true) }
        }.commit()

        val processes = PROCESSES.map { (name, packageName, remote) -> run(name, packageName, remote) }
        hotReload(processes.first { it.name == Device.SYSTEM_UI })
        println()
        println("== What the hosts reported to ConfigProvider (prefs host_status)")
        reports { true }.forEach { println("   $it") }
        settings()
    }

    /** One process: the system starts it, the framework loads the module, the host attaches. */
    private fun run(name: String, packageName: String, remote: Boolean): Device.HostProcess {
        println()
        println("== Process $name (package $packageName${if (remote) ", remote preferences" else ""})")
        val earlier = status.all.toMap()
        val process = Device.process(name, packageName, remote).load()
        val framework = process.framework
        println("   module loaded, package ready; hooks: ${framework.hookCount()}" + if (framework.isDetached()) ", module detached" else "")
        if (!framework.isDetached()) {
            process.attach()
            quiet(framework.log()::size)
            println("   host's Application.attach run through the hooks; hooks now: ${framework.hookCount()}")
            drawHostFeature(process)
            quiet(framework.log()::size)
        }
        framework.log().forEach { println("   log: $it") }
        val reported = reports { key -> key.removeSuffix(".state").let { status.all["$it.state"] != earlier["$it.state"] || status.all["$it.detail"] != earlier["$it.detail"] } }
        if (reported.isEmpty()) println("   reported: nothing")
        reported.forEach { println("   reported: $it") }
        return process
    }

    /** The framework replaces the module in SystemUI with a new instance from a new class loader. */
    private fun hotReload(systemUi: Device.HostProcess) {
        val framework = systemUi.framework
        println()
        println("== Hot reload in ${systemUi.name}")
        val logged = framework.log().size
        val before = framework.hookCount()
        val accepted = framework.hotReload()
        println("   onHotReloading ${if (accepted) "saved the host's state" else "refused"}; hooks before: $before")
        if (accepted) {
            Device.settle { framework.log().any { "ONEUI_MODS_HOT_RELOAD" in it } }
            quiet(framework.log()::size)
            println("   new instance restored; hooks after (old ones removed): ${framework.hookCount()}")
        }
        framework.log().drop(logged).forEach { println("   log: $it") }
    }

    // ---- HOST DRAW CALLS: one function per host. Once a host's stand-ins are in stubs/hosts, its
    // function makes the host's own calls through the framework (process.framework.call(method,
    // view, args...)) so that the feature draws and reports DRAWN; until then each says what is
    // missing.

    private fun drawHostFeature(process: Device.HostProcess) {
        when {
            process.name == Device.SYSTEM_UI -> drawNotificationCard(process)
            process.name == Device.LAUNCHER -> drawDock(process)
            process.packageName == Device.CAPTURE -> drawCaptureToolbar(process)
            process.packageName == Device.SYSTEM_APP -> drawApplicationPlate(process)
        }
    }

    /** SystemUI: a notification card draws its background. */
    private fun drawNotificationCard(process: Device.HostProcess) = standIns(
        "com.android.systemui.statusbar.notification.row.NotificationBackgroundView",
        "com.android.systemui.statusbar.notification.row.ActivatableNotificationView",
        "com.android.systemui.statusbar.notification.row.ExpandableNotificationRow",
    )

    /** Launcher: the dock (GlassDockContract's classes) is set up and draws. */
    private fun drawDock(process: Device.HostProcess) = standIns(
        "com.honeyspace.ui.honeypots.hotseat.presentation.HotseatContainer",
        "com.honeyspace.ui.common.iconview.IconViewImpl",
        "com.honeyspace.ui.honeypots.hotseat.viewmodel.HotseatViewModel",
        "com.honeyspace.sdk.source.entity.ItemStyle",
    )

    /** Smart Capture: the screenshot toolbar's background view draws. */
    private fun drawCaptureToolbar(process: Device.HostProcess) =
        standIns("com.samsung.android.app.smartcapture.screenshot.toolbar.ToolbarBackgroundView")

    /** A system app: one of its activities with a plated view starts, and the plate draws. */
    private fun drawApplicationPlate(process: Device.HostProcess) =
        println("   host draw: no application-glass plate stand-in yet; no activity of ${process.packageName} started")

    private fun standIns(vararg classes: String) {
        val missing = classes.filter { runCatching { Class.forName(it, false, Device::class.java.classLoader) }.isFailure }
        println(
            if (missing.isEmpty()) "   host draw: stand-ins present, draw call not added yet"
            else "   host draw: no stand-in yet for ${missing.joinToString()}",
        )
    }

    // ---- The module's settings screen.

    private fun settings() {
        println()
        println("== Settings screen (net.renvezo.galaxyglass.GlassActivity)")
        val activity = Robolectric.buildActivity(GlassActivity::class.java).setup().get()
        val scope = activity.requireViewById<TextView>(R.id.glass_system_app_scope_status)
        Device.settle { scope.text.isNotEmpty() }
        val tabs = activity.requireViewById<RadioGroup>(R.id.glass_tabs)
        val pages = listOf(R.id.glass_appearance_page, R.id.glass_targets_page, R.id.glass_management_page)
        pages.forEachIndexed { index, page ->
            val tab = tabs.getChildAt(index) as RadioButton
            tab.isChecked = true
            shadowOf(Looper.getMainLooper()).idle()
            println("-- Page \"${tab.text}\"")
            show(activity.requireViewById(page), "   ")
        }
    }

    /** What a page shows, one visible view a line; a switch with its state. */
    private fun show(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is ViewGroup -> for (index in 0 until view.childCount) show(view.getChildAt(index), indent)
            is CompoundButton -> println("$indent[${if (view.isChecked) "on " else "off"}] ${view.text}")
            is Button -> println("$indent(button) ${view.text}")
            is TextView -> if (view.text.isNotBlank()) println("$indent${view.text}")
            is SeekBar -> println("$indent(slider ${view.progress} of ${view.max})")
            else -> println("$indent(${view.javaClass.simpleName})")
        }
    }

    // ---- Device helpers.

    /** Waits for the module's workers until the process stops logging and reporting. */
    private fun quiet(logged: () -> Int) {
        var last = -1 to -1
        var still = 0
        Device.settle(timeoutMs = 10_000) {
            val now = logged() to status.all.size
            still = if (now == last) still + 1 else 0
            last = now
            still >= 10
        }
    }

    private fun reports(filter: (String) -> Boolean): List<String> =
        status.all.keys.filter { it.endsWith(".state") && filter(it) }.sorted().map { key ->
            val name = key.removeSuffix(".state")
            val detail = status.getString("$name.detail", null).orEmpty()
            "$name = ${status.getString(key, null)}" + if (detail.isEmpty()) "" else " ($detail)"
        }

    private fun installUserApp(packageName: String) {
        shadowOf(Device.app.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                flags = ApplicationInfo.FLAG_HAS_CODE
                enabled = true
            }
        })
    }

    private companion object {
        const val USER_APP = "com.example.weather"
        val SURFACES = listOf(
            "glass_quick", "glass_notifications", "glass_volume", "glass_system_surfaces",
            "glass_lock_screen", "glass_home", "glass_capture_controls",
        )
        val PROCESSES = listOf(
            Triple(Device.SYSTEM_UI, Device.SYSTEM_UI, false),
            Triple("${Device.SYSTEM_UI}:edgelighting", Device.SYSTEM_UI, false),
            Triple(Device.LAUNCHER, Device.LAUNCHER, false),
            Triple("${Device.LAUNCHER}:cocktailsettings", Device.LAUNCHER, false),
            Triple(Device.CAPTURE, Device.CAPTURE, false),
            Triple(Device.SYSTEM_APP, Device.SYSTEM_APP, true),
            Triple(USER_APP, USER_APP, false),
        )
    }
}
