package net.renvezo.galaxyglass

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.ViewGroup
import com.samsung.android.app.smartcapture.screenshot.toolbar.ToolbarBackgroundView
import net.renvezo.galaxyglass.example.CallerIdentityResolver
import net.renvezo.galaxyglass.example.Device
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLegacyCanvas
import standin.framework.XposedFramework

/** Smart Capture's glass as HookEntry starts it in the Smart Capture process. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CallerIdentityResolver::class])
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class CaptureGlassTest {
    private val modes = Device.app.getSharedPreferences(ConfigProvider.PREFS, Context.MODE_PRIVATE)
    private val status = Device.app.getSharedPreferences("host_status", Context.MODE_PRIVATE)
    private fun state() = status.getString("${Device.CAPTURE}.glass_capture_controls.state", null)

    @Before
    fun setUp() {
        Device.samsung()
    }

    @After
    fun tearDown() = Device.restore()

    /** The Smart Capture process with the module loaded, its Application attached. */
    private fun startCapture(): XposedFramework {
        val process = Device.process(Device.CAPTURE, Device.CAPTURE).load()
        process.attach("layout/scroll_capture_action_button_stand_alone", "id/screenshot_toolbar_background")
        return process.framework
    }

    /** The screenshot toolbar's background view, shown in a window. */
    private fun toolbar(): ToolbarBackgroundView {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        return ToolbarBackgroundView(activity).also {
            activity.setContentView(it, ViewGroup.LayoutParams(600, 150))
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** The host's draw of the view; the round rects drawn, the view's own fill first. */
    private fun XposedFramework.draw(view: ToolbarBackgroundView): ShadowLegacyCanvas {
        val canvas = Canvas(Bitmap.createBitmap(600, 150, Bitmap.Config.ARGB_8888))
        call(ON_DRAW, view, canvas)
        return shadowOf(canvas) as ShadowLegacyCanvas
    }

    /** Alphas of the glass plate's face and rim, or null when only the view's own fill was drawn. */
    private fun ShadowLegacyCanvas.plate(): Pair<Int, Int>? =
        if (roundRectPaintHistoryCount == 1) null
        else getDrawnRoundRect(1).paint.alpha to getDrawnRoundRect(2).paint.alpha

    @Test
    fun toolbarBackgroundDrawsGlassAndReportsIt() {
        modes.edit().putBoolean("glass_capture_controls", true).commit()
        val framework = startCapture()
        assertTrue(Device.settle { state() == "READY" })

        // Strength 60 and tint 50: the rim at 60 % opacity, the face tinted 1.0.
        assertEquals(153 to 153, framework.draw(toolbar()).plate())
        assertTrue(Device.settle { state() == "DRAWN" })
    }

    @Test
    fun settingChangesReachTheRunningToolbar() {
        modes.edit().putBoolean("glass_capture_controls", true).commit()
        val framework = startCapture()
        val view = toolbar()
        assertTrue(Device.settle { framework.draw(view).plate() != null })

        // Settings change as the settings screen saves them: written, then the provider's URI is
        // notified.
        fun change(edit: (SharedPreferences.Editor) -> Unit) {
            modes.edit().also(edit).commit()
            Device.app.contentResolver.notifyChange(ConfigProvider.URI, null)
        }

        // Zero strength counts as off.
        change { it.putInt("glass_strength", 0) }
        assertTrue(Device.settle { state() == "OFF" })
        assertEquals(null, framework.draw(view).plate())

        // Back on with another strength and tint: the plate follows, and its first draw is
        // reported again.
        change { it.putInt("glass_strength", 20).putInt("glass_tint", 0) }
        assertTrue(Device.settle { state() == "READY" })
        assertEquals(17 to 51, framework.draw(view).plate())
        assertTrue(Device.settle { state() == "DRAWN" })

        change { it.putBoolean("glass_capture_controls", false) }
        assertTrue(Device.settle { state() == "OFF" })
        assertEquals(null, framework.draw(view).plate())
    }

    private companion object {
        val ON_DRAW = ToolbarBackgroundView::class.java.getDeclaredMethod("onDraw", Canvas::class.java)
    }
}
