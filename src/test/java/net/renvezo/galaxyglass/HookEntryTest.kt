package net.renvezo.galaxyglass

import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Build
import android.os.Looper
import android.os.Process
import java.time.Duration
import java.util.Properties
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import net.renvezo.galaxyglass.example.CallerIdentityResolver
import net.renvezo.galaxyglass.example.Device
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivityManager
import org.robolectric.shadows.ShadowProcess
import org.robolectric.util.ReflectionHelpers

/** An Application of another package whose attach is held until the test lets it go. */
class HeldApplication(private val entered: CountDownLatch, private val release: CountDownLatch) : Application() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        entered.countDown()
        release.await()
    }
}

/** HookEntry as the framework loads it into each process of the device stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CallerIdentityResolver::class])
class HookEntryTest {
    private val status = Device.app.getSharedPreferences("host_status", Context.MODE_PRIVATE)
    private val modes = Device.app.getSharedPreferences(ConfigProvider.PREFS, Context.MODE_PRIVATE)

    @After
    fun tearDown() = Device.restore()

    /** A new process: the framework loads the module, the host attaches. */
    private fun start(name: String, packageName: String, remote: Boolean = false): Pair<Device.HostProcess, Application> {
        val process = Device.process(name, packageName, remote).load()
        return process to process.attach()
    }

    private fun reported(packageName: String, feature: String): String? = status.getString("$packageName.$feature.state", null)

    /** Waits until the SystemUI host has reported every feature it runs. */
    private fun systemUiReported() = Device.settle { SYSTEM_UI_FEATURES.all { reported(Device.SYSTEM_UI, it) != null } }

    /** Waits until the module's host in the process has no background work left, as a hot reload asks. */
    private fun hostIdle(process: Device.HostProcess, host: String, idle: String) = Device.settle {
        ReflectionHelpers.getField<Any?>(process.framework.module(), host)
            ?.let { ReflectionHelpers.callInstanceMethod<Boolean>(it, idle) } == true
    }

    private fun guard(host: Application, name: String = CrashGuard.FILE) =
        host.filesDir.resolve(name).takeIf { it.exists() }?.let { file -> Properties().apply { file.inputStream().use(::load) } }

    /** The host process dies of a crash now, as the activity manager records it. */
    private fun crash(process: String) {
        shadowOf(Device.app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
            ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(process)
                .setPid(Process.myPid())
                .setReason(ApplicationExitInfo.REASON_CRASH)
                .setTimestamp(System.currentTimeMillis())
                .build(),
        )
    }

    @Test
    fun eachHostProcessStartsItsOwnHost() {
        Device.samsung()
        modes.edit().putBoolean(GlassTargets.CAPTURE_SETTING, true).commit()

        // SystemUI's own process runs every SystemUI feature, and reports each.
        start("com.android.systemui", Device.SYSTEM_UI).second.let { host ->
            assertTrue(systemUiReported())
            assertTrue(guard(host) != null)
        }
        // Its edge-lighting helper runs a host of its own behind a guard of its own.
        start("com.android.systemui:edgelighting", Device.SYSTEM_UI).let { (process, host) ->
            assertFalse(process.framework.isDetached())
            assertTrue(guard(host, "${CrashGuard.FILE}.edgelighting") != null)
        }
        start("com.sec.android.app.launcher", Device.LAUNCHER).second.let { host ->
            assertTrue(Device.settle { reported(Device.LAUNCHER, "glass_home") != null })
            assertTrue(guard(host) != null)
        }
        // The launcher's edge-panel settings process is guarded apart from the launcher.
        start("com.sec.android.app.launcher:cocktailsettings", Device.LAUNCHER).let { (process, host) ->
            assertFalse(process.framework.isDetached())
            assertTrue(guard(host, "${CrashGuard.FILE}.systemapp.cocktailsettings") != null)
        }
        // Smart Capture starts its host in its other processes too.
        start("com.samsung.android.app.smartcapture:screenrecorder", Device.CAPTURE)
        assertTrue(Device.settle { reported(Device.CAPTURE, GlassTargets.CAPTURE_SETTING) == "READY" })

        // A system app with the framework's remote preferences waits for its activities.
        val (systemApp, _) = start(Device.SYSTEM_APP, Device.SYSTEM_APP, remote = true)
        assertFalse(systemApp.framework.isDetached())
        assertTrue(systemApp.framework.log().any { it.endsWith("GLASS_APP_SCOPE_READY ${Device.SYSTEM_APP} process=${Device.SYSTEM_APP} build=75") })
    }

    @Test
    fun processesOutsideTheScopeDetach() {
        val userApp = "com.example.weather"
        shadowOf(Device.app.packageManager).installPackage(PackageInfo().apply {
            packageName = userApp
            applicationInfo = ApplicationInfo().apply {
                packageName = userApp
                flags = ApplicationInfo.FLAG_HAS_CODE
                enabled = true
            }
        })
        val uid = Process.myUid()

        fun detaches(name: String, packageName: String, remote: Boolean = false, device: () -> Unit = {}) {
            Device.samsung()
            device()
            val process = Device.process(name, packageName, remote).load()
            ShadowProcess.setUid(uid)
            assertTrue(name, process.framework.isDetached())
            assertEquals(name, 0, process.framework.hookCount())
            assertTrue(name, process.framework.log().any { it.endsWith("GLASS_MODULE_DETACHED process=$name") })
        }
        // A user's own app, and a system app where the framework has no remote preferences.
        detaches(userApp, userApp, remote = true)
        detaches(Device.SYSTEM_APP, Device.SYSTEM_APP)
        // A host's process that hosts no glass, and a host in another user.
        detaches("com.android.systemui:ui", Device.SYSTEM_UI)
        detaches(Device.SYSTEM_UI, Device.SYSTEM_UI) { ShadowProcess.setUid(10 * 100_000 + 10_123) }
        // SystemUI off Android 17, and edge-panel settings on a build whose system glass is unreviewed.
        detaches(Device.SYSTEM_UI, Device.SYSTEM_UI) { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 36) }
        detaches("com.sec.android.app.launcher:cocktailsettings", Device.LAUNCHER) { Device.samsung("samsung/other/m3q:17/X/Y:user/release-keys") }

        // A package loaded after the first one is left alone: no hook, and the module stays.
        val later = Device.process(Device.SYSTEM_UI, Device.SYSTEM_UI)
        later.framework.loadModule()
        later.framework.packageReady(Device.SYSTEM_UI, Device.app.packageManager.getApplicationInfo(Device.SYSTEM_UI, 0), javaClass.classLoader, false)
        assertFalse(later.framework.isDetached())
        assertEquals(0, later.framework.hookCount())
    }

    @Test
    fun threeQuickCrashesBlockTheNextStart() {
        Device.samsung()
        repeat(3) {
            start(Device.SYSTEM_UI, Device.SYSTEM_UI)
            assertTrue(systemUiReported())
            status.edit().clear().commit()
            crash(Device.SYSTEM_UI)
        }

        val (process, host) = start(Device.SYSTEM_UI, Device.SYSTEM_UI)
        assertEquals("CRASH_GUARD", reported(Device.SYSTEM_UI, "glass_system_surfaces"))
        assertEquals("true", guard(host)!!.getProperty("blocked"))
        // Nothing starts: no host hooks beside the attach hook, no feature reports.
        Device.settle(timeoutMs = 300)
        assertEquals(1, process.framework.hookCount())
        assertEquals(null, reported(Device.SYSTEM_UI, "glass_quick"))
    }

    @Test
    fun aStartThatLastsClearsTheCrashCount() {
        Device.samsung()
        repeat(2) {
            start(Device.SYSTEM_UI, Device.SYSTEM_UI)
            crash(Device.SYSTEM_UI)
        }
        // The third start stays up for 90 s before it crashes.
        start(Device.SYSTEM_UI, Device.SYSTEM_UI)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90))
        crash(Device.SYSTEM_UI)

        val (_, host) = start(Device.SYSTEM_UI, Device.SYSTEM_UI)
        assertEquals("false", guard(host)!!.getProperty("blocked"))
    }

    @Test
    fun crashesOfACaptureHelperProcessCount() {
        Device.samsung()
        val recorder = "com.samsung.android.app.smartcapture:screenrecorder"
        repeat(3) {
            start(recorder, Device.CAPTURE)
            crash(recorder)
        }
        start(recorder, Device.CAPTURE)
        assertEquals("CRASH_GUARD", reported(Device.CAPTURE, GlassTargets.CAPTURE_SETTING))
    }

    @Test
    fun crashCountGrowsOnlyForQuickCrashesOfUnhealthyStarts() {
        val crash = StartupPolicy.Exit.CRASH
        // A crash up to ten minutes after an unhealthy start counts one more, up to three; a count
        // stored out of range is clamped first.
        assertEquals(1, StartupPolicy.nextCount(0, false, 1_000, 601_000, crash))
        assertEquals(3, StartupPolicy.nextCount(3, false, 1_000, 2_000, crash))
        assertEquals(1, StartupPolicy.nextCount(-4, false, 1_000, 2_000, crash))
        // Anything else starts again from zero: a start that was healthy, a crash later than ten
        // minutes after the start, an exit that was no crash or is unknown, no earlier start
        // recorded, a clock that went back (a reboot).
        assertEquals(0, StartupPolicy.nextCount(2, true, 1_000, 2_000, crash))
        assertEquals(0, StartupPolicy.nextCount(2, false, 1_000, 601_001, crash))
        assertEquals(0, StartupPolicy.nextCount(2, false, 1_000, 2_000, StartupPolicy.Exit.INTENTIONAL))
        assertEquals(0, StartupPolicy.nextCount(2, false, 1_000, 2_000, StartupPolicy.Exit.UNKNOWN))
        assertEquals(0, StartupPolicy.nextCount(2, false, 0, 2_000, crash))
        assertEquals(0, StartupPolicy.nextCount(2, false, 2_000, 1_000, crash))
    }

    @Test
    fun hotReloadWaitsForHookedCallsAndHandsTheHostOver() {
        Device.samsung()
        val (systemUi, host) = start(Device.SYSTEM_UI, Device.SYSTEM_UI)
        val framework = systemUi.framework
        assertTrue(systemUiReported())
        assertTrue(hostIdle(systemUi, "appearanceHost", "idleForHotReload"))

        // Another Application attaches on another thread, inside the module's attach hook.
        val entered = CountDownLatch(1)
        val release = CountDownLatch(1)
        val attach = Application::class.java.getDeclaredMethod("attach", Context::class.java)
        val call = thread(isDaemon = true) { framework.call(attach, HeldApplication(entered, release), Device.app) }
        entered.await()
        val first = framework.module()
        assertFalse(framework.hotReload())
        assertSame(first, framework.module())
        release.countDown()
        call.join()

        // Idle, a minute into the host's 90 s health wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        status.edit().clear().commit()
        val hooks = framework.hookCount()
        assertTrue(framework.hotReload())
        assertNotSame(first, framework.module())
        assertTrue(Device.settle { framework.log().any { it.contains("ONEUI_MODS_HOT_RELOAD package=net.renvezo.galaxyglass version=75") } })
        // The new instance's host runs in the handed-over Application and reports afresh.
        assertTrue(systemUiReported())
        // Its host hooks replace all of the old instance's, whose attach hook is not made again.
        assertEquals(hooks - 1, framework.hookCount())
        // The health wait goes on from where it was, not from the reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals("true", guard(host)!!.getProperty("healthy"))
    }

    @Test
    fun captureHelperProcessReloadsAtOnceUnderItsOwnGuard() {
        Device.samsung()
        val (recorder, _) = start("com.samsung.android.app.smartcapture:screenrecorder", Device.CAPTURE)
        assertTrue(hostIdle(recorder, "capture", "readyForHotReload"))

        // Capture does not wait for symbol discovery: the new instance has restored on return.
        assertTrue(recorder.framework.hotReload())
        assertTrue(recorder.framework.log().last().contains("ONEUI_MODS_HOT_RELOAD"))
    }

    private companion object {
        val SYSTEM_UI_FEATURES = listOf("glass_quick", "glass_notifications", "glass_volume", "glass_system_surfaces", "glass_lock_screen")
    }
}
