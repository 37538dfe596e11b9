package net.renvezo.galaxyglass

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import android.view.WindowManager
import com.android.systemui.shade.NotificationShadeWindowControllerImpl
import com.android.systemui.shade.NotificationShadeWindowState
import com.android.systemui.statusbar.notification.row.ExpandableNotificationRow
import com.android.systemui.statusbar.notification.row.NotificationBackgroundView
import com.android.wm.shell.bubbles.BubbleFlyoutView
import net.renvezo.galaxyglass.example.CallerIdentityResolver
import net.renvezo.galaxyglass.example.Device
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.framework.XposedFramework

/**
 * The canvas a host view records into on a device: hardware accelerated. Under Robolectric's
 * legacy graphics a clip answers false, so here a clip to a non-empty rectangle answers true, as
 * it does on the screen. It keeps the paint of every path drawn.
 */
private class HardwareCanvas : Canvas(Bitmap.createBitmap(1080, 2400, Bitmap.Config.ARGB_8888)) {
    val paths = ArrayList<Paint>()

    override fun isHardwareAccelerated() = true

    override fun clipRect(left: Int, top: Int, right: Int, bottom: Int): Boolean {
        super.clipRect(left, top, right, bottom)
        return left < right && top < bottom
    }

    override fun drawPath(path: Path, paint: Paint) {
        paths += Paint(paint)
        super.drawPath(path, paint)
    }

    /** The glass material's gradients (body, rim, bevel); the host's own backgrounds carry none. */
    val glass get() = paths.any { it.shader != null }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CallerIdentityResolver::class])
class SystemUiGlassTest {
    private val modes = Device.app.getSharedPreferences(ConfigProvider.PREFS, Context.MODE_PRIVATE)
    private val status = Device.app.getSharedPreferences("host_status", Context.MODE_PRIVATE)
    private lateinit var framework: XposedFramework
    private lateinit var host: Context

    @After
    fun tearDown() = Device.restore()

    /** The module app's settings, imported already so that the one-time import keeps them. */
    private fun settings(strength: Int, vararg on: String) {
        modes.edit().clear()
            .putBoolean("enabled", true)
            .putBoolean("imported_home", true)
            .putBoolean("imported_capture", true)
            .putInt("glass_strength", strength)
            .apply { on.forEach { putBoolean(it, true) } }
            .commit()
    }

    private fun changeSettings(strength: Int, vararg on: String) {
        settings(strength, *on)
        Device.app.contentResolver.notifyChange(ConfigProvider.URI, null)
    }

    private fun state(feature: String) = status.getString("${Device.SYSTEM_UI}.$feature.state", null)

    /** The main SystemUI process with the module loaded and its Application attached. */
    private fun systemUi(hostLoader: ClassLoader = javaClass.classLoader!!, vararg resourceNames: String) {
        Device.samsung()
        val process = Device.process(Device.SYSTEM_UI, Device.SYSTEM_UI, hostLoader = hostLoader).load()
        host = process.attach(*resourceNames)
        framework = process.framework
    }

    private fun laidOutRow() = ExpandableNotificationRow(host).apply {
        measure(
            View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
        )
        layout(0, 0, 1000, 300)
    }

    /** SystemUI draws the row's background view. */
    private fun draw(row: ExpandableNotificationRow) = HardwareCanvas().also {
        framework.call(ON_DRAW, row.mBackgroundNormal, it)
    }

    private val ExpandableNotificationRow.backgroundAlpha get() = mBackgroundNormal.mBackground.alpha

    @Test
    fun notificationCardsDrawGlassAtTheConfiguredStrength() {
        settings(50, "glass_notifications")
        systemUi()
        assertTrue(Device.settle { state("glass_system_surfaces") != null })
        assertEquals("READY", state("glass_notifications"))
        // The switches that are off reach the host too.
        assertEquals(
            listOf("OFF", "OFF", "OFF", "OFF"),
            listOf("glass_quick", "glass_lock_screen", "glass_volume", "glass_system_surfaces").map(::state),
        )

        val row = laidOutRow()
        val canvas = draw(row)

        // The card's own background is softened by the strength, (1 - 0.52 * 50 / 100) * 255, and
        // the glass drawn over it.
        assertEquals(188, row.backgroundAlpha)
        assertTrue(canvas.glass)
        assertTrue(Device.settle { state("glass_notifications") == "DRAWN" })
    }

    @Test
    fun settingChangesReachTheRunningHost() {
        settings(100, "glass_notifications")
        systemUi()
        assertTrue(Device.settle { state("glass_notifications") == "READY" })
        val row = laidOutRow()
        draw(row)
        assertTrue(Device.settle { state("glass_notifications") == "DRAWN" })

        // Turned off: the card gets its own alpha back and no glass.
        changeSettings(100)
        assertTrue(Device.settle { state("glass_notifications") == "OFF" })
        assertFalse(draw(row).glass)
        assertEquals(255, row.backgroundAlpha)

        // Turned on again, the next draw is reported again.
        changeSettings(100, "glass_notifications")
        assertTrue(Device.settle { state("glass_notifications") == "READY" })
        assertTrue(draw(row).glass)
        assertEquals(122, row.backgroundAlpha)
        assertTrue(Device.settle { state("glass_notifications") == "DRAWN" })
    }

    @Test
    fun featuresWithoutTheirHostClassesReportUnsupported() {
        val features = listOf("glass_quick", "glass_notifications", "glass_lock_screen", "glass_volume", "glass_system_surfaces")
        settings(60, *features.toTypedArray())
        // A SystemUI build whose classes are none of those the module names.
        systemUi(object : ClassLoader(javaClass.classLoader) {
            override fun loadClass(name: String, resolve: Boolean): Class<*> =
                if (name.startsWith("com.android.systemui.")) throw ClassNotFoundException(name) else super.loadClass(name, resolve)
        })

        assertTrue(Device.settle { features.all { state(it) != null } })
        assertEquals(features.map { "UNSUPPORTED" }, features.map(::state))
        assertTrue(
            status.getString("${Device.SYSTEM_UI}.glass_notifications.detail", "")!!
                .endsWith("com.android.systemui.statusbar.notification.row.NotificationBackgroundView"),
        )
    }

    @Test
    fun lockScreenCardsFollowTheShadeWindowState() {
        settings(100, "glass_notifications", "glass_lock_screen")
        systemUi()
        assertTrue(Device.settle { state("glass_notifications") == "READY" })
        val row = laidOutRow().apply {
            mOnKeyguard = true
            layoutParams = WindowManager.LayoutParams()
        }
        // Before SystemUI applies a keyguard state, a keyguard card stays as it is.
        assertFalse(draw(row).glass)

        val controller = NotificationShadeWindowControllerImpl()
        controller.mCurrentState.keyguardShowing = true
        controller.mCurrentState.statusBarState = 1
        framework.call(APPLY, controller, controller.mCurrentState)

        // The lock face is softened less than a card: (1 - 0.34) * 255.
        assertTrue(draw(row).glass)
        assertEquals(168, row.backgroundAlpha)
        assertTrue(Device.settle { state("glass_lock_screen") == "DRAWN" })
        assertEquals("DRAWN", state("glass_surface_lockscreen_notification_card"))

        // A secure window is left untouched.
        (row.layoutParams as WindowManager.LayoutParams).flags = WindowManager.LayoutParams.FLAG_SECURE
        assertFalse(draw(row).glass)
        assertEquals(255, row.backgroundAlpha)
    }

    @Test
    fun bubbleFlyoutDrawsGlassOverItsOwnFill() {
        settings(100, "glass_system_surfaces")
        // One dialog layout of this build is enough for the system surfaces to start.
        systemUi(resourceNames = arrayOf("layout/internet_connectivity_dialog"))
        assertTrue(Device.settle { state("glass_system_surfaces") == "READY" })
        val flyout = BubbleFlyoutView(host).apply {
            layoutParams = WindowManager.LayoutParams()
            layout(0, 0, 600, 160)
            setCollapsePercent(0f)
        }

        assertTrue(HardwareCanvas().also { framework.call(FLYOUT_DRAW, flyout, it) }.glass)
        assertTrue(Device.settle { state("glass_surface_notification_bubble_flyout") == "DRAWN" })
    }

    private companion object {
        val ON_DRAW = NotificationBackgroundView::class.java.getDeclaredMethod("onDraw", Canvas::class.java)
        val FLYOUT_DRAW = BubbleFlyoutView::class.java.getDeclaredMethod("onDraw", Canvas::class.java)
        val APPLY = NotificationShadeWindowControllerImpl::class.java
            .getDeclaredMethod("apply", NotificationShadeWindowState::class.java)
    }
}
