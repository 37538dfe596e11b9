/*
 * Drives a whole run of the module under Robolectric and prints a transcript of it. start() sets
 * up the Samsung device, turns on every surface in the modes preferences, runs each entry of
 * PROCESSES in order, hot-reloads the main SystemUI process, and ends on the settings screen. Each
 * process loads the module through its own XposedFramework, attaches its host, and then draws one
 * host feature, mostly through framework.call so the module's hooks run on it. The module's
 * reports land in the host_status preferences, and run() snapshots these before each process so it
 * prints only what that process changed. quiet() and Device.settle pace the test against the
 * module's worker threads, which take real time.
 */
package net.renvezo.galaxyglass.example

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.SearchView
import com.android.systemui.statusbar.notification.row.ExpandableNotificationRow
import com.android.systemui.statusbar.notification.row.NotificationBackgroundView
import com.honeyspace.sdk.source.entity.ItemStyle
import com.honeyspace.ui.common.iconview.IconViewImpl
import com.honeyspace.ui.honeypots.hotseat.presentation.HotseatContainer
import com.honeyspace.ui.honeypots.hotseat.viewmodel.HotseatViewModel
import com.samsung.android.app.smartcapture.screenshot.toolbar.ToolbarBackgroundView
import java.time.Duration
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
    /**
     * Reports are read as key pairs, "<name>.state" and "<name>.detail"; reports() and the diff in
     * run() both rely on that naming.
     */
    private val status = Device.app.getSharedPreferences("host_status", Context.MODE_PRIVATE)

    /**
     * Device.samsung() sets SDK_INT to 37 as a static field, and it would stay set for later tests
     * in the same sandbox without this.
     */
    @After
    fun tearDown() = Device.restore()

    @Test
    fun start() {
        // The device: a Samsung build on Android 17 with the hosts installed, one app the user
        // installed, and the framework's service bound to the module's app.
        Device.samsung()
        // This app is not installed through Device.install, so it gets no FLAG_SYSTEM flag and no
        // uid.
        installUserApp(USER_APP)
        FrameworkService(javaClass.classLoader!!).bind()
        // The user has turned every surface on in the settings screen.
        Device.app.getSharedPreferences("modes", Context.MODE_PRIVATE).edit().apply {
            // commit() rather than apply() writes the switches synchronously, before the first
            // process loads the module and reads them.
            SURFACES.forEach { putBoolean(it, true) }
        }.commit()

        // Processes run one after another in list order, and each HostProcess keeps its framework
        // so SystemUI can be reloaded afterwards.
        val processes = PROCESSES.map { (name, packageName, remote) -> run(name, packageName, remote) }
        // This picks the process named exactly com.android.systemui, the first entry, and not its
        // :edgelighting process, which shares the package.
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
        // toMap() copies the values as they stand, so the comparison below sees only what this
        // process reported.
        val earlier = status.all.toMap()
        val process = Device.process(name, packageName, remote).load()
        val framework = process.framework
        println("   module loaded, package ready; hooks: ${framework.hookCount()}" + if (framework.isDetached()) ", module detached" else "")
        // A detached module gets no attach and no draw; only its log and reports are printed.
        if (!framework.isDetached()) {
            // Only Smart Capture has resource names. Every other process attaches with an empty
            // list, so the module's identifier lookups in that host package answer 0.
            val host = process.attach(*HOST_RESOURCES[name].orEmpty())
            // The module's worker threads finish what attach started before the hook count is
            // printed.
            quiet(framework.log()::size)
            println("   host's Application.attach run through the hooks; hooks now: ${framework.hookCount()}")
            drawHostFeature(process, host)
            quiet(framework.log()::size)
        }
        framework.log().forEach { println("   log: $it") }
        // A report counts as this process's when its state or detail differs from the snapshot. A
        // name absent earlier compares against null, so its first report always counts, and a
        // DRAWN state that keeps DRAWN but gets a new detail is printed too.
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
        // Log lines from before the reload are skipped when the log is printed at the end.
        val logged = framework.log().size
        val before = framework.hookCount()
        // On false nothing waits and nothing is redrawn.
        val accepted = framework.hotReload()
        println("   onHotReloading ${if (accepted) "saved the host's state" else "refused"}; hooks before: $before")
        if (accepted) {
            // The wait ends on a log line with this marker, or after settle's default 60 seconds.
            Device.settle { framework.log().any { "ONEUI_MODS_HOT_RELOAD" in it } }
            quiet(framework.log()::size)
            println("   new instance restored; hooks after (old ones removed): ${framework.hookCount()}")
            // The card is drawn again after the reload, so the draw goes through whatever hooks
            // the new instance holds.
            drawNotificationCard(systemUi)
            quiet(framework.log()::size)
        }
        framework.log().drop(logged).forEach { println("   log: $it") }
    }

    // ---- The hosts' own calls, on the host stand-ins in stubs/hosts, so that one feature of each
    // host draws glass and reports it.

    private fun drawHostFeature(process: Device.HostProcess, host: Application) {
        // This is matched on process name, so the :edgelighting and :cocktailsettings processes,
        // Sound Assistant and the user app draw nothing.
        when (process.name) {
            Device.SYSTEM_UI -> drawNotificationCard(process)
            Device.LAUNCHER -> drawDock(process)
            Device.CAPTURE -> drawCaptureToolbar(process)
            Device.SYSTEM_APP -> drawApplicationPlate(process, host)
        }
    }

    /** SystemUI: a notification row lays out and its background view draws. */
    private fun drawNotificationCard(process: Device.HostProcess) {
        val row = ExpandableNotificationRow(Device.app)
        // The row is measured and laid out at 1000 by 300 so its background view has a size before
        // onDraw runs.
        row.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        row.layout(0, 0, 1000, 300)
        // framework.call runs onDraw through the framework so the module's hooks on it take part,
        // and the canvas reports itself as hardware-accelerated.
        process.framework.call(
            NotificationBackgroundView::class.java.getDeclaredMethod("onDraw", Canvas::class.java),
            row.mBackgroundNormal,
            HardwareCanvas(1080, 2400),
        )
        println("   host draw: NotificationBackgroundView.onDraw of a laid-out notification row")
    }

    /** Launcher: the hotseat with four icons is set up in the home window and drawn. */
    private fun drawDock(process: Device.HostProcess) {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val hotseat = HotseatContainer(activity)
        // Icons sit 70 px apart after a 16 px margin, so their left edges fall at 16, 86, 156 and
        // 226, each 72 wide and 90 tall.
        repeat(4) { index ->
            hotseat.addView(
                IconViewImpl(activity, ItemStyle(64)),
                RelativeLayout.LayoutParams(72, 90).apply { leftMargin = 16 + 70 * index; topMargin = 40 },
            )
        }
        activity.setContentView(FrameLayout(activity).apply {
            addView(hotseat, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 200, Gravity.BOTTOM))
        })
        // This lets the window lay out so the root has a size; createBitmap below throws for a
        // zero width or height.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // setup is called through the framework only after the icons are added and the window has
        // laid out.
        process.framework.call(HotseatContainer::class.java.getMethod("setup", HotseatViewModel::class.java), hotseat, HotseatViewModel())
        val root = hotseat.rootView
        root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
        println("   host draw: HotseatContainer.setup of a hotseat with four icons, then the window drawn")
    }

    /** Smart Capture: the screenshot toolbar's background view draws. */
    private fun drawCaptureToolbar(process: Device.HostProcess) {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val toolbar = ToolbarBackgroundView(activity)
        activity.setContentView(toolbar, ViewGroup.LayoutParams(600, 150))
        // The main looper runs the layout before onDraw is called through the framework.
        shadowOf(Looper.getMainLooper()).idle()
        process.framework.call(
            ToolbarBackgroundView::class.java.getDeclaredMethod("onDraw", Canvas::class.java),
            toolbar,
            Canvas(Bitmap.createBitmap(600, 150, Bitmap.Config.ARGB_8888)),
        )
        println("   host draw: ToolbarBackgroundView.onDraw of the screenshot toolbar")
    }

    /** A system app: one of its activities shows a search view, whose plate draws. */
    private fun drawApplicationPlate(process: Device.HostProcess, host: Application) {
        // The host Application returned by attach is set on the activity before setup, so the
        // activity belongs to the attached host.
        val activity = Robolectric.buildActivity(Activity::class.java)
            .also { shadowOf(it.get()).setApplication(host) }.setup().get()
        val search = SearchView(activity)
        activity.setContentView(search, ViewGroup.LayoutParams(400, 120))
        shadowOf(Looper.getMainLooper()).idle()
        // The background is drawn directly, not through framework.call, and its bounds are first
        // set to the view's laid-out size.
        search.background.setBounds(0, 0, search.width, search.height)
        search.background.draw(HardwareCanvas(400, 120))
        println("   host draw: an activity of ${process.packageName} with a SearchView, its background drawn")
    }

    /** A canvas as a window's hardware renderer hands it to a view. */
    private class HardwareCanvas(width: Int, height: Int) : Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)) {
        /**
         * Views that check for hardware acceleration take that path on this canvas.
         */
        override fun isHardwareAccelerated() = true

        /**
         * The result is whether the requested rectangle is non-empty, whatever the bitmap canvas
         * answers; for example, clipRect(0, 0, 0, 10) gives false.
         */
        override fun clipRect(left: Int, top: Int, right: Int, bottom: Int): Boolean {
            super.clipRect(left, top, right, bottom)
            return left < right && top < bottom
        }
    }

    // ---- The module's settings screen.

    private fun settings() {
        println()
        println("== Settings screen (net.renvezo.galaxyglass.GlassActivity)")
        val activity = Robolectric.buildActivity(GlassActivity::class.java).setup().get()
        val scope = activity.requireViewById<TextView>(R.id.glass_system_app_scope_status)
        // A callback fills the scope line on the UI thread, so the screen is settled until that
        // line has text.
        Device.settle { scope.text.isNotEmpty() }
        val tabs = activity.requireViewById<RadioGroup>(R.id.glass_tabs)
        val pages = listOf(R.id.glass_appearance_page, R.id.glass_targets_page, R.id.glass_management_page)
        // Tabs and pages pair by index, since GlassActivity's tab listener shows the page at the
        // checked tab's index.
        pages.forEachIndexed { index, page ->
            val tab = tabs.getChildAt(index) as RadioButton
            tab.isChecked = true
            // The looper is idled before the page is read, so work posted by the tab change has
            // run.
            shadowOf(Looper.getMainLooper()).idle()
            println("-- Page \"${tab.text}\"")
            show(activity.requireViewById(page), "   ")
        }
    }

    /** What a page shows, one visible view a line; a switch with its state. */
    private fun show(view: View, indent: String) {
        // A hidden view hides its whole subtree, so nothing under it is printed.
        if (view.visibility != View.VISIBLE) return
        // The branch order matters: CompoundButton is a Button and Button is a TextView, so a
        // switch or radio button prints with its state and not as plain text. Children keep the
        // same indent, so a page prints flat.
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
        // A quiet process means 11 samples in a row with the same log size and report count. Each
        // settle pass idles the looper 20 ms and sleeps 20 ms, so this takes at least about 200 ms
        // of real time.
        var last = -1 to -1
        var still = 0
        Device.settle {
            val now = logged() to status.all.size
            still = if (now == last) still + 1 else 0
            last = now
            still >= 10
        }
    }

    /**
     * Each report is listed as "name = state (detail)", sorted by key, and the detail part is left
     * out when it is missing or empty.
     */
    private fun reports(filter: (String) -> Boolean): List<String> =
        status.all.keys.filter { it.endsWith(".state") && filter(it) }.sorted().map { key ->
            val name = key.removeSuffix(".state")
            val detail = status.getString("$name.detail", null).orEmpty()
            "$name = ${status.getString(key, null)}" + if (detail.isEmpty()) "" else " ($detail)"
        }

    private fun installUserApp(packageName: String) {
        // This is a user app with no FLAG_SYSTEM and, unlike Device.install, no uid or data
        // directory.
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
        /** The host resource names the module looks up, which the APK-less hosts lack. */
        val HOST_RESOURCES = mapOf(
            Device.CAPTURE to arrayOf("layout/scroll_capture_action_button_stand_alone", "id/screenshot_toolbar_background"),
        )
        /**
         * start() turns on each of these keys in the modes preferences.
         */
        val SURFACES = listOf(
            "glass_quick", "glass_notifications", "glass_volume", "glass_system_surfaces",
            "glass_lock_screen", "glass_home", "glass_capture_controls",
        )
        /**
         * Each entry gives a process name, its package and whether it gets remote preferences. Two
         * entries are secondary processes of the SystemUI and launcher packages, and only the
         * system app runs with remote preferences.
         */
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
