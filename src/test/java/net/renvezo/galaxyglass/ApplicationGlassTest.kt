package net.renvezo.galaxyglass

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Looper
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicReference
import net.renvezo.galaxyglass.example.CallerIdentityResolver
import net.renvezo.galaxyglass.example.Device
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import standin.framework.FrameworkService

/** Application glass as HookEntry starts it in a system app's process. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CallerIdentityResolver::class])
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class ApplicationGlassTest {
    private val modes = Device.app.getSharedPreferences(ConfigProvider.PREFS, Context.MODE_PRIVATE)
    /** The framework's remote preferences that the module's app publishes to. */
    private val published = FrameworkService(javaClass.classLoader).getRemotePreferences(ApplicationGlassConfig.REMOTE)

    @Before
    fun setUp() {
        Device.samsung()
        published.edit().clear().commit()
    }

    @After
    fun tearDown() = Device.restore()

    /** The system app's process with the module loaded, its Application attached. */
    private fun systemApp(): Device.HostProcess =
        Device.process(Device.SYSTEM_APP, Device.SYSTEM_APP, remote = true).load()

    /** An activity of the host app, created and resumed on the host's Application, showing a search view. */
    private fun searchView(host: Application): SearchView {
        val activity = Robolectric.buildActivity(Activity::class.java)
            .also { shadowOf(it.get()).setApplication(host) }.setup().get()
        return SearchView(activity).also {
            activity.setContentView(it, ViewGroup.LayoutParams(400, 120))
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** The host's draw of the view's background on a hardware canvas: the stroke widths of the rims drawn. */
    private fun rims(view: SearchView): List<Float> {
        val canvas = object : Canvas(Bitmap.createBitmap(400, 120, Bitmap.Config.ARGB_8888)) {
            override fun isHardwareAccelerated() = true
        }
        view.background.setBounds(0, 0, view.width, view.height)
        view.background.draw(canvas)
        val drawn = shadowOf(canvas) as ShadowLegacyCanvas
        return (0 until drawn.pathPaintHistoryCount).map(drawn::getDrawnPathPaint)
            .filter { it.style == Paint.Style.STROKE }.map { it.strokeWidth }
    }

    /** The glass rim's stroke width at a strength. */
    private fun rim(strength: Int) = (0.54f + strength * 0.0032f) * Device.app.resources.displayMetrics.density

    @Test
    fun systemAppSearchViewDrawsGlass() {
        ApplicationGlassConfig.publish(modes, published)
        val process = systemApp()
        val view = searchView(process.attach())

        assertEquals(listOf(rim(60)), rims(view))
        assertTrue(process.framework.log().any { it.endsWith("GLASS_APP_DRAWN ${Device.SYSTEM_APP} build=75") })
    }

    @Test
    fun publishedSettingsReachTheRunningHost() {
        ApplicationGlassConfig.publish(modes, published)
        val view = searchView(systemApp().attach())
        assertEquals(listOf(rim(60)), rims(view))

        // The module's app publishes each change; the host reads it back on its main thread.
        modes.edit().putInt("glass_strength", 20).commit()
        ApplicationGlassConfig.publish(modes, published)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(rim(20)), rims(view))

        // The master switch turns the system apps off too: the plate is taken away.
        modes.edit().putBoolean("enabled", false).commit()
        ApplicationGlassConfig.publish(modes, published)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(published.getBoolean(ApplicationGlassConfig.SYSTEM_SWITCH, true))
        assertEquals(emptyList<Float>(), rims(view))
    }

    @Test
    fun composeChromeRebuiltOverInstalledHooksTakesOverTheDrawCallbacks() {
        // The earlier instance sharing the set has hooked every target already.
        val installed = linkedSetOf<Method>(
            Class.forName("androidx.compose.material3.NavigationRailKt").getMethod(
                "NavigationRail", Modifier::class.java, Composer::class.java, Integer.TYPE, Integer.TYPE,
            ),
        )
        val draw = AtomicReference<InvocationHandler?>()
        val saved = arrayOf<Any?>(arrayOf<Any?>(arrayOf<Any?>("BAR"), draw))

        ApplicationComposeChrome(javaClass.classLoader!!, installed, { 100 }, { _, _, _, _, _, _ -> }, saved)

        assertTrue(draw.get() != null)
    }

    private fun install(name: String, flags: Int, enabled: Boolean = true, vararg activities: String) =
        shadowOf(Device.app.packageManager).installPackage(PackageInfo().apply {
            packageName = name
            applicationInfo = ApplicationInfo().apply {
                packageName = name
                this.flags = flags
                this.enabled = enabled
            }
            this.activities = activities.map { activity ->
                ActivityInfo().apply { this.name = activity; packageName = name }
            }.toTypedArray()
        })

    @Test
    fun systemAppsWithCodeAreInScope() {
        val system = ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_HAS_CODE
        install("com.example.notes", system, true, "com.example.notes.MainActivity")
        install("com.example.details", system, true, "android.app.AppDetailsActivity")
        install("com.example.disabled", system, false, "com.example.disabled.Main")
        install("com.example.resources", ApplicationInfo.FLAG_SYSTEM, true, "com.example.resources.Main")
        install("com.example.user", ApplicationInfo.FLAG_HAS_CODE, true, "com.example.user.Main")
        // The Samsung keyboard has input surfaces but no activity.
        install("com.samsung.android.honeyboard", system)

        assertEquals(
            // With the device's own system apps beside them.
            listOf("com.example.notes", Device.SYSTEM_APP, "com.samsung.android.honeyboard", Device.SOUND_ASSISTANT),
            ApplicationGlassTargets.packages(Device.app.packageManager),
        )
        // The framework, the module's own app and the glass hosts are never application glass.
        for (name in listOf("android", "net.renvezo.galaxyglass", Device.SYSTEM_UI)) {
            assertFalse(name, ApplicationGlassTargets.includes(name, system, true))
        }

        // A user app's process is left alone: the module detaches there.
        val user = Device.process("com.example.user", "com.example.user", remote = true).load()
        assertTrue(user.framework.isDetached())
        assertFalse(systemApp().framework.isDetached())
    }

    @Test
    fun uninstallConfirmationIsThePackageInstallersDeletePrompt() {
        val installer = ApplicationGlassTargets.PACKAGE_INSTALLER
        val launch = "com.android.packageinstaller.v2.ui.UninstallLaunch"
        assertTrue(ApplicationGlassTargets.isUninstallConfirmation(installer, launch, Intent.ACTION_DELETE))
        assertTrue(ApplicationGlassTargets.isUninstallConfirmation(installer, launch, Intent.ACTION_UNINSTALL_PACKAGE))
        assertFalse(ApplicationGlassTargets.isUninstallConfirmation(installer, launch, Intent.ACTION_VIEW))
        assertFalse(ApplicationGlassTargets.isUninstallConfirmation(installer, "com.android.packageinstaller.v2.ui.InstallLaunch", Intent.ACTION_DELETE))
        assertFalse(ApplicationGlassTargets.isUninstallConfirmation(Device.SYSTEM_APP, launch, Intent.ACTION_DELETE))
    }
}
