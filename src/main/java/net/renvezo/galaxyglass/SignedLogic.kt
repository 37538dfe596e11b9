/*
 * Keeps a current implementation of the contract type. It starts from the bundled instance and
 * swaps in a newer one loaded from another installed package's APK whenever that package is
 * replaced. start registers a package-replaced receiver and queues update on a single worker
 * thread. update checks the installed package's signer and APK path, then loads and constructs the
 * entry class and tests it with accepts. It re-reads the package before publishing a Snapshot with
 * a higher generation. reject drops a failing loaded snapshot back to the bundled instance, and
 * every outcome is passed to report as a short tag.
 */
package net.renvezo.galaxyglass

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.PatternMatcher
import android.os.Process
import androidx.core.content.ContextCompat
import dalvik.system.PathClassLoader
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal class SignedLogic<T : Any>(
    private val packageName: String,
    initialVersion: Long,
    private val signer: String,
    private val contract: Class<T>,
    private val entry: String,
    private val bundled: T,
    private val accepts: (T) -> Boolean,
    private val report: (String) -> Unit,
) {
    /**
     * reject compares snapshots by identity, and the generation rises by one on every swap in
     * either direction.
     */
    data class Snapshot<T>(
        val generation: Long,
        val logic: T,
    )

    /**
     * For example, entry "a.b.Impl" gives "a.b.". If entry has no dot, substringBeforeLast returns
     * the whole string, giving "Impl.".
     */
    private val prefix = entry.substringBeforeLast('.') + "."
    /**
     * With one thread and an unbounded queue, updates run one at a time in submission order, so
     * examined is only touched on this thread. The core thread ends after 15 idle seconds, and the
     * daemon flag keeps it from holding the process open.
     */
    private val worker by lazy {
        ThreadPoolExecutor(
            1,
            1,
            15,
            TimeUnit.SECONDS,
            LinkedBlockingQueue(),
        ) { task ->
            Thread(task, "OneUiModsLiveLogic").apply {
                isDaemon = true
            }
        }.apply {
            allowCoreThreadTimeOut(true)
        }
    }
    private var watching = false
    /**
     * A load is only tried for an installed version strictly above this value. It advances only
     * after a successful swap, so a rejected version is retried on the next broadcast.
     */
    private var examined = initialVersion

    /**
     * Readers on other threads see the latest snapshot without locking, while writes happen under
     * this object's monitor.
     */
    @Volatile
    var current = Snapshot<T>(0, bundled)
        private set

    @Synchronized
    fun start(host: Context) {
        // A failed registration leaves watching false, so a later call tries again.
        if (watching) return
        val app = host.applicationContext ?: host
        val filter = IntentFilter(Intent.ACTION_PACKAGE_REPLACED).apply {
            addDataScheme("package")
            addDataSchemeSpecificPart(packageName, PatternMatcher.PATTERN_LITERAL)
        }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == Intent.ACTION_PACKAGE_REPLACED &&
                    intent.data?.schemeSpecificPart == packageName
                ) {
                    // The broadcast only queues work, so loading never runs on the receiver's
                    // thread.
                    worker.execute { update(app) }
                }
            }
        }
        try {
            ContextCompat.registerReceiver(
                app,
                receiver,
                filter,
                ContextCompat.RECEIVER_EXPORTED,
            )
            watching = true
            // This first check picks up a version installed before the receiver existed.
            worker.execute { update(app) }
        } catch (error: RuntimeException) {
            report("LIVE_LOGIC_WATCH_FAILED ${error.javaClass.simpleName}")
        }
    }

    @Synchronized
    fun reject(failed: Snapshot<T>, error: Throwable) {
        // A stale or repeated failure report is ignored. For example, a failed generation 3
        // becomes bundled generation 4.
        if (current !== failed || failed.logic === bundled) return
        current = Snapshot(failed.generation + 1, bundled)
        report("LIVE_LOGIC_FALLBACK ${error.javaClass.simpleName}")
    }

    private fun update(app: Context) {
        try {
            val installed = read(app)
            if (installed.version <= examined) return
            // The parent is the contract's own loader, so the APK's class sees the same contract
            // type and asSubclass succeeds. The class needs a no-argument constructor.
            val loaded = LogicLoader(
                installed.path,
                checkNotNull(contract.classLoader),
            ).loadClass(entry).asSubclass(contract)
                .getDeclaredConstructor()
                .newInstance()
            check(accepts(loaded)) { "Incompatible live logic contract" }
            // Installed equality compares version and path. If the package changed while loading,
            // the result is discarded and the later broadcast handles the new install.
            if (installed != read(app)) return
            examined = installed.version
            // This shares the monitor with reject, so concurrent generation increments cannot be
            // lost.
            synchronized(this) {
                current = Snapshot(current.generation + 1, loaded)
            }
            report(
                "ONEUI_MODS_HOT_RELOAD package=$packageName " +
                    "version=${installed.version} pid=${Process.myPid()}",
            )
        } catch (error: Exception) {
            report("LIVE_LOGIC_REJECTED ${error.javaClass.simpleName}")
        } catch (error: LinkageError) {
            // LinkageError is an Error, not an Exception, so class-loading failures from the APK
            // need their own catch.
            report("LIVE_LOGIC_REJECTED ${error.javaClass.simpleName}")
        }
    }

    /**
     * A missing package, a signer count other than one, a fingerprint mismatch or an unexpected
     * path all throw, and update reports any of these as a rejection.
     */
    private fun read(app: Context): Installed {
        val packageInfo = app.packageManager.getPackageInfo(
            packageName,
            PackageManager.GET_SIGNING_CERTIFICATES,
        )
        val signature = checkNotNull(packageInfo.signingInfo?.apkContentsSigners?.singleOrNull())
        // This produces lowercase hex with two digits per byte, e.g. byte -1 gives "ff" and byte
        // 10 gives "0a".
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
            .joinToString("") { byte -> (byte.toInt() and 0xff).toString(16).padStart(2, '0') }
        check(fingerprint == signer) { "Installed APK signer changed" }
        val path = checkNotNull(packageInfo.applicationInfo?.sourceDir)
        val file = File(path)
        check(
            path.startsWith("/data/app/") &&
                file.isFile &&
                file.name == "base.apk" &&
                file.canonicalPath == path,
        )
        return Installed(packageInfo.longVersionCode, path)
    }

    // Classes in the entry's package come from the installed APK itself;
    // everything else is delegated to the parent loader.
    private inner class LogicLoader(
        path: String,
        parent: ClassLoader,
    ) : PathClassLoader(path, parent) {
        /**
         * findLoadedClass runs first so a class is never defined twice. The lock keeps two threads
         * from defining the same name at once.
         */
        @Synchronized
        override fun loadClass(name: String, resolve: Boolean): Class<*> {
            if (!name.startsWith(prefix)) {
                return super.loadClass(name, resolve)
            }
            val type = findLoadedClass(name) ?: findClass(name)
            if (resolve) resolveClass(type)
            return type
        }
    }

    private data class Installed(
        val version: Long,
        val path: String,
    )
}
