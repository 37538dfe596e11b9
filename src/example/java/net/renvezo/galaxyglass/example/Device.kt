package net.renvezo.galaxyglass.example

import android.app.Application
import android.content.AttributionSource
import android.content.ContentResolver
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.UserHandle
import java.io.File
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.util.ReflectionHelpers
import standin.framework.XposedFramework

/**
 * Stand-in for the device under Robolectric: a Samsung build on SDK 37, the host packages
 * installed where the module looks for them, and content-provider calls that carry the calling
 * package's identity, as binder calls between processes do.
 */
object Device {
    const val FINGERPRINT = "samsung/m3qjpnw/m3q:17/CP2A.260605.016/S948QOPU1BZI9_SJP1BZI9:user/release-keys"
    const val SYSTEM_UI = "com.android.systemui"
    const val LAUNCHER = "com.sec.android.app.launcher"
    const val CAPTURE = "com.samsung.android.app.smartcapture"
    const val SOUND_ASSISTANT = "com.samsung.android.soundassistant"
    const val SYSTEM_APP = "com.samsung.android.app.notes"

    private val sdk = Build.VERSION.SDK_INT
    private var nextUid = 10100
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** The build, and the host packages at their reviewed paths and versions. */
    fun samsung(fingerprint: String = FINGERPRINT) {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 37)
        ShadowBuild.setManufacturer("samsung")
        ShadowBuild.setFingerprint(fingerprint)
        install(SYSTEM_UI, 37, "/system_ext/priv-app/SystemUI/SystemUI.apk")
        install(LAUNCHER, 1800705053, "/system/priv-app/TouchWizHome_2017/TouchWizHome_2017.apk")
        install(SOUND_ASSISTANT, 900000011, "/system/priv-app/SoundAssistant/SoundAssistant.apk")
        install(CAPTURE, 1, "/system/priv-app/SmartCapture/SmartCapture.apk")
        install(SYSTEM_APP, 1, "/system/app/Notes/Notes.apk")
    }

    /** Puts the SDK level back for the tests that follow in the same sandbox. */
    fun restore() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }

    fun install(packageName: String, version: Long, sourceDir: String) {
        val uid = nextUid++
        val data = File(app.applicationInfo.dataDir).parentFile!!.resolve(packageName).apply { mkdirs() }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            longVersionCode = version
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                this.sourceDir = sourceDir
                dataDir = data.path
                this.uid = uid
                enabled = true
                flags = ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_HAS_CODE
            }
            // Each app has its main screen.
            activities = arrayOf(ActivityInfo().also {
                it.name = "$packageName.MainActivity"
                it.packageName = packageName
                it.applicationInfo = applicationInfo
            })
        })
        shadowOf(app.packageManager).setPackagesForUid(uid, packageName)
        // A lookup made before the install must not answer from the cache.
        PackageManager.invalidatePackageInfoCache()
    }

    /**
     * A new process of an installed package: the framework loads the module into it. The host's
     * classes come from hostLoader (by default the host stand-ins in stubs/hosts).
     */
    fun process(
        name: String,
        packageName: String,
        remote: Boolean = false,
        hostLoader: ClassLoader = Device::class.java.classLoader!!,
    ): HostProcess = HostProcess(name, packageName, remote, hostLoader)

    /**
     * Runs the main looper, with its clock going on as the module's worker threads take real time,
     * until done() holds.
     */
    fun settle(timeoutMs: Long = 60_000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return true
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        return done()
    }

    class HostProcess(val name: String, val packageName: String, remote: Boolean, private val hostLoader: ClassLoader) {
        val framework = XposedFramework(
            name,
            if (remote) XposedFramework.PROP_CAP_REMOTE else 0L,
            app.applicationInfo,
            Device::class.java.classLoader!!,
        )
        private val info = app.packageManager.getApplicationInfo(packageName, 0)

        /** The framework's part: load the module and tell it the package is ready. */
        fun load(): HostProcess = apply {
            // The system names the process; Application.getProcessName() answers with it.
            ShadowApplication.setProcessName(name)
            framework.loadModule()
            framework.packageReady(packageName, info, hostLoader, true)
        }

        /**
         * The host's Application.attach, run through the framework's hooks. The hosts are
         * installed without their APKs, so the host's resource names that the module looks up
         * ("type/entry") are given here.
         */
        fun attach(vararg resourceNames: String): Application {
            val host = Application()
            val base = app.createPackageContext(packageName, Context.CONTEXT_INCLUDE_CODE or Context.CONTEXT_IGNORE_SECURITY)
            val resources = HostResources(base.resources, packageName, resourceNames.toList())
            framework.call(ATTACH, host, object : ContextWrapper(base) {
                override fun getResources(): Resources = resources
            })
            return host
        }
    }

    private class HostResources(base: Resources, private val host: String, names: List<String>) :
        @Suppress("DEPRECATION") Resources(base.assets, base.displayMetrics, base.configuration) {
        private val ids = names.withIndex().associate { (index, name) -> name to 0x7f7f0000 + index }

        override fun getIdentifier(name: String, defType: String?, defPackage: String?): Int =
            if (defPackage == host) ids["$defType/$name"] ?: 0 else super.getIdentifier(name, defType, defPackage)
    }

    private val ATTACH = Application::class.java.getDeclaredMethod("attach", Context::class.java)
}

/** Provider calls go through the provider's binder side with the caller's package and uid. */
@Implements(ContentResolver::class)
class CallerIdentityResolver : ShadowContentResolver() {
    @RealObject
    private lateinit var resolver: ContentResolver

    @Implementation
    override fun call(uri: Uri, method: String, arg: String?, extras: Bundle?): Bundle? {
        val context = ReflectionHelpers.getField<Context>(resolver, "mContext")
        val uid = context.applicationInfo.uid
        val provider = resolver.acquireProvider(uri.authority!!)
            ?: throw IllegalArgumentException("Unknown authority ${uri.authority}")
        // The caller's identity holds for this thread only, as a binder call's does.
        val previous = ShadowBinder.setCallingIdentityForCurrentThread(
            ShadowBinder.CallingIdentity.newBuilder().setUid(uid).setPid(android.os.Process.myPid())
                .setUserHandle(UserHandle.getUserHandleForUid(uid)).build(),
        )
        try {
            return provider.call(AttributionSource(uid, context.packageName, null), uri.authority!!, method, arg, extras)
        } finally {
            ShadowBinder.setCallingIdentityForCurrentThread(previous)
        }
    }
}
