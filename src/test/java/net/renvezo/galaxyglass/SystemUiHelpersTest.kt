/*
 * Runs each SystemUI-side helper on its own under Robolectric: catalog resolution against a fake
 * id table, Compose outline reading, the tip highlight, plate fading, lock-screen visibility and
 * volume plugin discovery across a reload. Tests that need hooks build an XposedFramework in the
 * SystemUI process with the module attached, then invoke host methods through framework.call so
 * the hooks see each call. Dependency.sDependency and the Device profile are process-wide and are
 * reset after each test. Work posted to the main looper runs only when idle() drains it, so each
 * check of a posted result follows an idle().
 */
package net.renvezo.galaxyglass

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.android.systemui.Dependency
import com.android.systemui.shade.NotificationShadeWindowControllerImpl
import com.android.systemui.shade.NotificationShadeWindowState
import com.android.systemui.shade.ShadeController
import com.android.systemui.shade.ShadeControllerImpl
import com.samsung.systemui.splugins.SPluginInstanceManager
import java.lang.reflect.InvocationTargetException
import net.renvezo.galaxyglass.GlassSystemCatalog.NotificationControls
import net.renvezo.galaxyglass.GlassSystemCatalog.Surface
import net.renvezo.galaxyglass.GlassSystemCatalog.Target
import net.renvezo.galaxyglass.example.Device
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.framework.XposedFramework

/** The rules the SystemUI surfaces rest on, each helper on its own. */
@RunWith(RobolectricTestRunner::class)
class SystemUiHelpersTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The test's class loader is passed wherever a host loader is taken, so the SystemUI classes
     * on the test classpath are found through it.
     */
    private val hostLoader = javaClass.classLoader!!

    @After
    fun tearDown() {
        // Both are static, so leaving them set would carry a Dependency or a Samsung profile into
        // the next test.
        Dependency.sDependency = null
        Device.restore()
    }

    /** A framework in SystemUI with the module's hooks joined to it, as HookEntry joins them. */
    private fun framework() = XposedFramework(Device.SYSTEM_UI, 0, app.applicationInfo, hostLoader).also {
        // Hooks must be attached before any framework.call, or the helpers built later would not
        // see the host calls.
        ModernHook.attach(it.loadModule())
    }

    /**
     * Robolectric's paused main looper leaves posted callbacks pending until this runs them.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun catalogKeepsTheSurfacesThisBuildResolves() {
        // Keys are package:type/name; any name missing here resolves to 0, as
        // Resources.getIdentifier does for an unknown name.
        val ids = mapOf(
            "com.android.systemui:layout/sec_controls_detail_dialog" to 0x7f0d0001,
            "com.android.systemui:id/control_detail_root" to 0x7f0a0001,
            "com.android.systemui:id/control_detail_open_in_app" to 0x7f0a0002,
            "com.android.systemui:layout/global_actions_grid_lite" to 0x7f0d0002,
            "android:id/list" to 0x0102000a,
            "com.android.systemui:layout/user_switcher_fullscreen" to 0x7f0d0003,
            "com.android.systemui:layout/internet_connectivity_dialog" to 0x7f0d0004,
            "com.android.systemui:layout/notification_guts" to 0x7f0d0005,
            "com.android.systemui:layout/privacy_dialog_item_v2" to 0x7f0d0006,
            "com.android.systemui:layout/keyguard_sec_affordance_view_left" to 0x7f0d0007,
            "com.android.systemui:id/start_button" to 0x7f0a0003,
        )
        val base = app.resources
        @Suppress("DEPRECATION")
        val resources = object : Resources(base.assets, base.displayMetrics, base.configuration) {
            override fun getIdentifier(name: String, defType: String, defPackage: String) =
                ids["$defPackage:$defType/$name"] ?: 0
        }

        // The last three Surface arguments are two flags and a NotificationControls kind: only
        // internet_connectivity_dialog sets the first flag, only the keyguard affordance the
        // second.
        assertEquals(
            mapOf(
                // A named anchor missing from the build drops out; the others keep their order.
                0x7f0d0001 to Surface("sec_controls_detail_dialog", listOf(Target(0x7f0a0001, 24), Target(0x7f0a0002, 22)), false, false, null),
                // An android: anchor is looked up among the framework's ids.
                0x7f0d0002 to Surface("global_actions_grid_lite", listOf(Target(0x0102000a)), false, false, null),
                // Dialogs and notification controls stay without anchors; a plain layout
                // (user_switcher_fullscreen) whose anchors all fail does not.
                0x7f0d0004 to Surface("internet_connectivity_dialog", emptyList(), true, false, null),
                0x7f0d0005 to Surface("notification_guts", emptyList(), false, false, NotificationControls.PLATE),
                // A root anchor is id 0.
                0x7f0d0006 to Surface("privacy_dialog_item_v2", listOf(Target(0, 28)), false, false, null),
                0x7f0d0007 to Surface("keyguard_sec_affordance_view_left", listOf(Target(0x7f0a0003, 22)), false, true, null),
            ),
            GlassSystemCatalog.resolve(resources),
        )
    }

    /**
     * Packs x's float bits into the high 32 and y's into the low; the mask stops a sign-extended y
     * from overwriting x. corner(4f, 8f) gives 0x4080000041000000.
     */
    private fun corner(x: Float, y: Float) = (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xFFFFFFFFL)

    @Test
    fun quickOutlineUnpacksRoundedCornersOnly() {
        val outline = GlassQuickOutline(hostLoader)
        // An empty Density whose identity is checked inside the shape, showing read passes the
        // scope through unchanged.
        val scope = object : Density {}
        var size = 0L
        val rounded = Shape { packed, _, density ->
            size = packed
            assertSame(scope, density)
            Outline.Rounded(RoundRect(1f, 2f, 101f, 52f, corner(4f, 8f), corner(5f, 9f), corner(6f, 10f), corner(7f, 11f)))
        }

        // The size packs 200f (0x43480000) and 100f (0x42C80000) the same way.
        val geometry = outline.read(rounded, 0x4348000042C80000L, LayoutDirection.Ltr, scope)!!

        assertEquals(0x4348000042C80000L, size)
        assertEquals(listOf(1f, 2f, 101f, 52f), listOf(geometry.left, geometry.top, geometry.right, geometry.bottom))
        // Path order: top-left, top-right, bottom-right, bottom-left, each as x, y.
        assertArrayEquals(floatArrayOf(4f, 8f, 5f, 9f, 6f, 10f, 7f, 11f), geometry.radii, 0f)
        // An outline that is not Rounded gives null rather than geometry.
        assertNull(outline.read(Shape { _, _, _ -> Outline.Rectangle() }, 0L, LayoutDirection.Rtl, scope))
        // The shape's error arrives wrapped as Method.invoke wraps it, so read calls createOutline
        // reflectively.
        assertThrows(InvocationTargetException::class.java) {
            outline.read(Shape { _, _, _ -> error("no outline") }, 0L, LayoutDirection.Ltr, scope)
        }
    }

    /** Keeps the offscreen layers opened and the light rectangles drawn, with their paints. */
    private class LayerCanvas : Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)) {
        val layers = ArrayList<Pair<RectF, Int>>()
        val lights = ArrayList<Paint>()

        override fun saveLayer(left: Float, top: Float, right: Float, bottom: Float, paint: Paint?): Int {
            // Records the layer paint's alpha, so each saveLayer here is expected to pass a paint.
            layers += RectF(left, top, right, bottom) to paint!!.alpha
            return super.saveLayer(left, top, right, bottom, paint)
        }

        override fun drawRect(r: Rect, paint: Paint) {
            // A copy is kept because the caller may change the same Paint between draws; without
            // it every entry would show the last alpha.
            lights += Paint(paint)
            super.drawRect(r, paint)
        }
    }

    /**
     * Counts its draws; the failing variant throws from draw to check that the canvas is unwound.
     */
    private class StockTip(val failing: Boolean = false) : Drawable() {
        var draws = 0
        override fun draw(canvas: Canvas) {
            check(!failing) { "stock tip failed" }
            draws++
        }
        override fun setAlpha(alpha: Int) = Unit
        override fun setColorFilter(colorFilter: ColorFilter?) = Unit
        @Deprecated("Deprecated in Java")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }

    @Test
    fun tipHighlightLightsTheStockTipByLevel() {
        val highlight = GlassTipHighlight()
        val canvas = LayerCanvas()
        val stock = StockTip()
        val bounds = Rect(10, 20, 110, 60)
        // Shifts up by 20, the bounds' top, so the light's local matrix can be compared by value.
        val panelToPart = Matrix().apply { setTranslate(0f, -20f) }

        // The 200 is the panel height and the boolean the theme, going by the cache checks below;
        // 50 and 100 are levels.
        highlight.draw(canvas, stock, bounds, 200, false, 50, panelToPart)
        highlight.draw(canvas, stock, bounds, 200, false, 100, panelToPart)

        // The stock tip is dimmed in a layer bounded to the part and lit over it.
        assertEquals(listOf(RectF(bounds) to 234, RectF(bounds) to 213), canvas.layers)
        // Level 50 gives 127, half of 255 rounded down; level 100 gives 255.
        assertEquals(listOf(127, 255), canvas.lights.map { it.alpha })
        assertEquals(2, stock.draws)
        val light = canvas.lights[0].shader
        assertTrue(Matrix().also { light.getLocalMatrix(it) } == panelToPart)
        // The light is built once per panel height and theme.
        assertSame(light, canvas.lights[1].shader)
        highlight.draw(canvas, stock, bounds, 200, true, 100, panelToPart)
        assertNotSame(light, canvas.lights[2].shader)
        highlight.draw(canvas, stock, bounds, 300, true, 100, panelToPart)
        assertNotSame(canvas.lights[2].shader, canvas.lights[3].shader)

        // A stock tip that fails leaves the canvas as it was.
        val saves = canvas.saveCount
        assertThrows(IllegalStateException::class.java) {
            highlight.draw(canvas, StockTip(failing = true), bounds, 300, true, 100, panelToPart)
        }
        // The save count matches, so the highlight's layer is restored before the stock tip's
        // error leaves draw.
        assertEquals(saves, canvas.saveCount)
    }

    @Test
    fun boundedPlateFadesATranslucentStockFillOnceAndRestoresIt() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A white fill at alpha 0x80, i.e. 128.
        val plate = View(activity).apply { background = ColorDrawable(0x80FFFFFF.toInt()) }
        activity.setContentView(plate, ViewGroup.LayoutParams(200, 80))
        idle()
        val effect = GlassSystemSurfaceEffect(GlassMaterial(1f), powerActionIcon = false)

        repeat(2) { effect.update(plate, 50, 12, boundedPlate = true) }
        // 128 faded by 21% once, however often the plate updates.
        assertEquals(101, plate.background.alpha)
        // Level 0 gives back the stock fill; its colour is compared since a ColorDrawable's colour
        // carries its alpha.
        effect.update(plate, 0, 12, boundedPlate = true)
        assertEquals(0x80FFFFFF.toInt(), (plate.background as ColorDrawable).color)
    }

    @Test
    fun lockScreenShowsOnlyOnAnInteractiveKeyguardWithNothingOverIt() {
        val framework = framework()
        // apply is private, so it is fetched reflectively for framework.call to invoke it as
        // SystemUI would.
        val apply = NotificationShadeWindowControllerImpl::class.java
            .getDeclaredMethod("apply", NotificationShadeWindowState::class.java)
        val controller = NotificationShadeWindowControllerImpl()
        // Keyguard showing with status bar state 1 is what the assertions below treat as visible.
        controller.mCurrentState.keyguardShowing = true
        controller.mCurrentState.statusBarState = 1
        // Registers the controller behind ShadeController in the static holder that tearDown
        // clears.
        Dependency.sDependency = Dependency().apply {
            injectTestDependency(ShadeController::class.java, ShadeControllerImpl().apply { mNotificationShadeWindowController = controller })
        }
        val main = Handler(Looper.getMainLooper())

        // A state SystemUI applies before the first read wins over the one read.
        val early = GlassLockScreenState(app, hostLoader, main) {}
        // A default state has keyguardShowing false, so early stays hidden even once interactive.
        framework.call(apply, controller, NotificationShadeWindowState())
        early.setInteractive(true)
        idle()
        assertFalse(early.visible)

        // Otherwise the keyguard state applied before the hook is read once.
        var changes = 0
        // No apply has run since this was built, so it takes the controller's current state, still
        // visible.
        val state = GlassLockScreenState(app, hostLoader, main) { changes++ }
        state.setInteractive(true)
        idle()
        assertTrue(state.visible)
        assertEquals(1, changes)

        // Edits the live state in place, applies it through the hook, drains the loop and reports
        // visibility.
        fun apply(edit: NotificationShadeWindowState.() -> Unit): Boolean {
            controller.mCurrentState.edit()
            framework.call(apply, controller, controller.mCurrentState)
            idle()
            return state.visible
        }
        // Anything over the keyguard, or another status bar state, hides it.
        assertFalse(apply { bouncerShowing = true })
        // Already hidden, so switching to state 2 adds no change: the count stays at 2.
        assertFalse(apply { bouncerShowing = false; statusBarState = 2 })
        assertEquals(2, changes)
        assertTrue(apply { statusBarState = 1 })
        assertEquals(3, changes)

        // Flips within one turn of the main loop are told once.
        framework.call(apply, controller, NotificationShadeWindowState())
        framework.call(apply, controller, controller.mCurrentState)
        idle()
        assertEquals(4, changes)

        // A screen that is off, or reduced transparency, hides it too.
        state.setInteractive(false)
        idle()
        assertFalse(state.visible)
        state.setInteractive(true)
        idle()
        Settings.System.putInt(app.contentResolver, "accessibility_reduce_transparency", 1)
        // The change is notified explicitly so the observer on that setting runs.
        app.contentResolver.notifyChange(Settings.System.getUriFor("accessibility_reduce_transparency"), null)
        idle()
        assertFalse(state.visible)
        assertEquals(7, changes)
    }

    @Test
    fun volumePluginIsHandedOverWhenLoadedAndAfterAReload() {
        // Switches to the Samsung profile; tearDown restores it.
        Device.samsung()
        val framework = framework()
        // Constructing this wrapper through framework.call is how SystemUI's loading of each
        // plugin reaches the hook.
        val wrapper = SPluginInstanceManager.PluginContextWrapper::class.java
            .getConstructor(Context::class.java, ClassLoader::class.java)
        val soundAssistant = app.createPackageContext(Device.SOUND_ASSISTANT, 0)
        val pluginLoader = object : ClassLoader(hostLoader) {}
        val discovery = VolumePluginDiscovery(hostLoader)
        val seen = ArrayList<Pair<String, ClassLoader>>()
        discovery.observe { context, loader -> seen += context.packageName to loader }

        // SystemUI loads another plugin, then the Sound Assistant one.
        framework.call(wrapper, null, app, object : ClassLoader(hostLoader) {})
        framework.call(wrapper, null, soundAssistant, pluginLoader)
        assertEquals(listOf(Device.SOUND_ASSISTANT to pluginLoader), seen)

        // An observer that comes later gets the loaded plugin at once.
        var late: ClassLoader? = null
        discovery.observe { _, loader -> late = loader }
        assertSame(pluginLoader, late)

        // The next module instance takes it over from the saved state; the old one stops.
        val saved = discovery.stateForReload()
        // Closing the old instance after taking its state stops it from reporting further loads.
        discovery.close()
        val next = VolumePluginDiscovery(hostLoader)
        next.reconnect(saved)
        var handed: ClassLoader? = null
        next.observe { _, loader -> handed = loader }
        assertSame(pluginLoader, handed)
        // A later load with a new loader adds nothing to seen, since its observer belongs to the
        // closed instance.
        framework.call(wrapper, null, soundAssistant, object : ClassLoader(hostLoader) {})
        assertEquals(1, seen.size)
    }
}
