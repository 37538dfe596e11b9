package net.renvezo.galaxyglass

import android.app.Activity
import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.drawable.Drawable
import android.opengl.EGL14
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.os.Build
import android.os.Looper
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.honeyspace.sdk.source.entity.ItemStyle
import com.honeyspace.ui.common.iconview.IconViewImpl
import com.honeyspace.ui.honeypots.hotseat.presentation.HotseatContainer
import com.honeyspace.ui.honeypots.hotseat.viewmodel.HotseatViewModel
import java.time.Duration
import net.renvezo.galaxyglass.example.CallerIdentityResolver
import net.renvezo.galaxyglass.example.Device
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * The device's wallpaper service. Robolectric's own WallpaperManager shadow names a class this SDK
 * lacks, so without this one the class cannot load and the dock's wallpaper reader is never built.
 */
@Implements(WallpaperManager::class)
class DeviceWallpaperManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CallerIdentityResolver::class, DeviceWallpaperManager::class])
class LauncherGlassTest {
    private val status = Device.app.getSharedPreferences("host_status", Context.MODE_PRIVATE)
    private val setup = HotseatContainer::class.java.getMethod("setup", HotseatViewModel::class.java)
    private var restoreNavigationBar: (() -> Unit)? = null

    @After
    fun tearDown() {
        Device.restore()
        restoreNavigationBar?.invoke()
    }

    private fun state(feature: String) = status.getString("${Device.LAUNCHER}.$feature.state", null)

    /**
     * The launcher process with home glass switched on, on a build whose fingerprint is not a
     * reviewed one: discovery cannot prove the launcher's classes here, so HookEntry falls back to
     * the dock contract.
     */
    private fun launcher(): Device.HostProcess {
        Device.samsung(fingerprint = "samsung/other/m3q:17/X/Y:user/release-keys")
        Device.app.getSharedPreferences(ConfigProvider.PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("glass_home", true).commit()
        return Device.process(Device.LAUNCHER, Device.LAUNCHER).load().also {
            it.attach()
            assertTrue(Device.settle { state("glass_home") == "READY" })
        }
    }

    /**
     * The home screen's window, edge to edge on the 320x470 screen: a hotseat 200 px tall along its
     * bottom (window top 270) holding four icons of 64 px, each in a 72x90 icon view.
     */
    private fun hotseat(): HotseatContainer {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.window.setDecorFitsSystemWindows(false)
        val hotseat = HotseatContainer(activity)
        repeat(4) { hotseat.addView(IconViewImpl(activity, ItemStyle(64)), RelativeLayout.LayoutParams(72, 90)) }
        placeIcons(hotseat, left = 16, top = 40)
        activity.setContentView(FrameLayout(activity).apply {
            addView(hotseat, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 200, Gravity.BOTTOM))
        })
        frame()
        return hotseat
    }

    /** Icon views 70 px apart from left; each icon sits 4 px inside its view, at its top. */
    private fun placeIcons(hotseat: HotseatContainer, left: Int, top: Int) {
        (0 until hotseat.childCount).map(hotseat::getChildAt).filterIsInstance<IconViewImpl>()
            .forEachIndexed { index, icon ->
                icon.layoutParams = (icon.layoutParams as RelativeLayout.LayoutParams).apply {
                    leftMargin = left + 70 * index
                    topMargin = top
                }
            }
    }

    private fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /** The window draws a frame. */
    private fun draw(view: View) {
        val root = view.rootView
        root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
    }

    /** The dock plate's bounds in the hotseat and its corner radius, as the plate holds them. */
    private fun plate(hotseat: View): Pair<Rect, Float> {
        val plate = checkNotNull(hotseat.background)
        fun field(name: String) = plate.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(plate)
        return Rect(field("rect") as Rect) to field("corner") as Float
    }

    /** The dock stream's views in the hotseat: whatever is not an icon. */
    private fun streamViews(hotseat: HotseatContainer) =
        (0 until hotseat.childCount).map(hotseat::getChildAt).filter { it !is IconViewImpl }

    private fun streamBounds(hotseat: HotseatContainer) =
        streamViews(hotseat).map { Rect(it.left, it.top, it.right, it.bottom) }

    /**
     * Robolectric's EGL14 and GLES20 answer as the device's GPU would, but leave EGL14's "none"
     * handles unset, which the device's EGL library sets when the class loads.
     */
    private fun deviceEgl() {
        fun <T> none(type: Class<T>): T = ReflectionHelpers.callConstructor(type, ClassParameter.from(Long::class.javaPrimitiveType, 0L))
        EGL14.EGL_NO_DISPLAY = none(EGLDisplay::class.java)
        EGL14.EGL_NO_CONTEXT = none(EGLContext::class.java)
        EGL14.EGL_NO_SURFACE = none(EGLSurface::class.java)
    }

    /** Gives the screen Robolectric's navigation bar of the given kind, until the test ends. */
    private fun navigationBar(kind: String) {
        val systemUi = Class.forName("org.robolectric.shadows.SystemUi")
        val display = ReflectionHelpers.callStaticMethod<Any>(systemUi, "systemUiForDefaultDisplay")
        val type = Class.forName("org.robolectric.shadows.SystemUi\$NavigationBarBehavior")
        fun set(behavior: Any) =
            ReflectionHelpers.callInstanceMethod<Any>(display, "setNavigationBarBehavior", ClassParameter.from(type, behavior))
        val previous = ReflectionHelpers.callInstanceMethod<Any>(display, "getNavigationBarBehavior")
        set(ReflectionHelpers.getStaticField(systemUi, kind))
        restoreNavigationBar = { set(previous) }
    }

    @Test
    fun hotseatSetupDrawsTheDockAndReportsHomeGlassDrawn() {
        val process = launcher()
        val hotseat = hotseat()
        assertNull(hotseat.background)

        process.framework.call(setup, hotseat, HotseatViewModel())
        draw(hotseat)

        assertTrue(Device.settle { state("glass_home") == "DRAWN" })
    }

    @Test
    fun launcherWithoutTheHotseatContractReportsHomeGlassUnsupported() {
        Device.samsung()
        // Below SDK 37 the launcher goes straight to the dock contract.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 36)
        // A launcher build whose classes include none of the contract's.
        val process = Device.process(Device.LAUNCHER, Device.LAUNCHER, hostLoader = ClassLoader.getPlatformClassLoader()).load()
        process.attach()

        assertEquals("UNSUPPORTED", state("glass_home"))
        assertEquals("Host contract", status.getString("${Device.LAUNCHER}.glass_home.detail", null))
        // Only the module's own Application.attach hook is in place: no glass host started.
        assertEquals(1, process.framework.hookCount())
    }

    @Test
    fun dockPlateFitsAroundTheIconRowInsideTheNavigationBar() {
        // A 48 px three-button navigation bar: the hotseat's safe bottom is 470 - 48 - 270 = 152.
        navigationBar("THREE_BUTTON_NAVIGATION")
        val process = launcher()
        val hotseat = hotseat()
        process.framework.call(setup, hotseat, HotseatViewModel())

        // Icons 64 px scale sizes by 0.8: inner gap 14, margin 20.8, height 64 + 41.6 = 106. The
        // row spans 20..294 and 40..104, so the plate is centred on it (72 - 53 = 19) and runs the
        // safe width less the gap. Radius: 64 * 0.26 + 20.8 - 4.8 = 32.64, with no screen corner.
        assertEquals(Rect(14, 19, 306, 125) to 33f, plate(hotseat))

        // Lower icons (row 80..144): centred would be 59..165, past the bar; the plate stops at it.
        placeIcons(hotseat, left = 16, top = 80)
        frame()
        assertEquals(Rect(14, 46, 306, 152) to 33f, plate(hotseat))

        // Icons 6 px from the left edge leave a gap of only 6.
        placeIcons(hotseat, left = 2, top = 40)
        frame()
        assertEquals(Rect(6, 19, 314, 125) to 33f, plate(hotseat))

        // Icons reaching into the bar (row 100..164): the plate stays while the layout may still
        // move, and goes when the retry finds them there still, rather than cropping them.
        val kept = hotseat.background
        placeIcons(hotseat, left = 16, top = 100)
        frame()
        assertSame(kept, hotseat.background)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertNull(hotseat.background)
    }

    @Test
    fun dockStreamGivesTheBackdropBackWhenTheWallpaperCannotBeRead() {
        deviceEgl()
        val process = launcher()
        val hotseat = hotseat()
        process.framework.call(setup, hotseat, HotseatViewModel())
        frame()
        // The stream's output surface and the glass face over it, under the icons at the plate.
        val output = streamViews(hotseat).first() as TextureView
        assertEquals(List(2) { Rect(14, 19, 306, 125) }, streamBounds(hotseat))

        // The window's renderer hands the output its surface and the stream's renderer starts,
        // but this device's window manager gives no wallpaper screenshot: the stream takes its
        // views away, and the plate's own blur, hidden while the stream ran, shows again.
        output.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), output.width, output.height)
        assertTrue(Device.settle { streamViews(hotseat).isEmpty() })
        val plate = hotseat.background
        val blur = plate.javaClass.getDeclaredField("blur").apply { isAccessible = true }.get(plate) as Drawable
        assertTrue(blur.isVisible)

        // The next update tries the stream again, where the dock now is.
        placeIcons(hotseat, left = 16, top = 60)
        frame()
        assertEquals(List(2) { Rect(14, 39, 306, 145) }, streamBounds(hotseat))
    }

    @Test
    fun backdropCadenceBacksOffOnIdenticalFrames() {
        val cadence = GlassBackdropCadence()
        // Resampled on every frame until the third identical one in a row.
        repeat(2) { cadence.recordIdenticalFrame() }
        assertEquals(0L, cadence.delayMillis(60f))
        // Then the pause doubles per identical frame at 60 Hz: 33, 67, 133, then 267 held at 200.
        val pauses = (1..5).map {
            cadence.recordIdenticalFrame()
            cadence.delayMillis(60f)
        }
        assertEquals(listOf(33L, 67L, 133L, 200L, 200L), pauses)
        // Without a usable refresh rate an idle sampler waits the longest pause.
        assertEquals(200L, cadence.delayMillis(null))
        assertEquals(200L, cadence.delayMillis(0f))
        // A changed frame starts the count again.
        cadence.reset()
        cadence.recordIdenticalFrame()
        assertEquals(0L, cadence.delayMillis(null))
    }
}
