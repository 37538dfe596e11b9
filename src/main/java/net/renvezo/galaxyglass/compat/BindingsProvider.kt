/*
 * Answers the "bindings" call for the installed target packages. Each call first lists their APK
 * paths and an identity string per package. It returns the cached snapshot when that identity
 * matches. Otherwise it queues a rebuild on a serial worker and answers ready=false. When the
 * rebuild finishes, it stores the new generation and notifies READY. The call runs under the
 * provider's own binder identity, and only the module itself or a caller accepted by
 * ConfigProvider.hostCaller may make it.
 */
package net.renvezo.galaxyglass.compat

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.util.Log
import net.renvezo.galaxyglass.BackgroundExecutors
import net.renvezo.galaxyglass.ConfigProvider
import org.luckypray.dexkit.DexKitBridge

/**
 * Serves DexSymbols the symbol bindings of the installed target packages ("bindings"). A new
 * generation is built on a worker; callers get ready=false until it is done, then a change of
 * READY tells them to ask again.
 */
class BindingsProvider : ContentProvider() {
    private val worker by lazy { BackgroundExecutors.serial("GlassBindings", daemon = true) }
    /**
     * Identity list paired with the encoded snapshot. It is written on the worker and read on
     * binder threads.
     */
    @Volatile private var generation: Pair<List<String>, ByteArray>? = null
    /**
     * Identity of the build in progress, so repeated calls for the same install state queue only
     * one build.
     */
    @Volatile private var building: List<String>? = null

    override fun onCreate() = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val context = checkNotNull(context)
        val caller = Binder.getCallingUid()
        if (!(caller == android.os.Process.myUid() || ConfigProvider.hostCaller(context, caller, callingPackage))) {
            throw SecurityException("Unsupported caller")
        }
        if (method != "bindings") throw UnsupportedOperationException(method)
        // The package manager queries below run as this process rather than as the caller; the
        // finally block restores the caller.
        val identity = Binder.clearCallingIdentity()
        try {
            val installed = installed(context)
            // Any change of version code, update time or APK paths of any target makes the cached
            // generation stale.
            val current = generation?.takeIf { it.first == installed.identity }
            if (current == null) build(context, installed)
            return Bundle().apply {
                putInt("moduleVersion", DexKitConfig.MODULE_VERSION)
                // Reflects the generation seen at entry, even if a build completes during this
                // call.
                putBoolean("ready", current != null)
                current?.let { putByteArray("snapshot", it.second) }
            }
        } finally {
            Binder.restoreCallingIdentity(identity)
        }
    }

    private class Installed(val targets: Map<String, List<String>>, val reviewed: Set<String>, val identity: List<String>)

    /** APK paths of each installed target; a reviewed stock APK needs no bindings. */
    private fun installed(context: Context): Installed {
        val targets = LinkedHashMap<String, List<String>>()
        val reviewed = HashSet<String>()
        val identity = ArrayList<String>()
        for ((target, versions) in DexKitConfig.KNOWN_VERSIONS) {
            // Targets that are not installed are skipped and leave no entry in the identity.
            val info = runCatching { context.packageManager.getPackageInfo(target, 0) }.getOrNull() ?: continue
            val app = info.applicationInfo ?: continue
            // Base APK first, then any splits.
            val paths = listOf(app.sourceDir) + (app.splitSourceDirs ?: emptyArray())
            targets[target] = paths
            if (DexSymbols.reviewedStock(target, info.longVersionCode in versions, paths)) reviewed += target
            // For example "target@12@34@[a.apk, b.apk]" for version code 12 and update time 34.
            identity += "$target@${info.longVersionCode}@${info.lastUpdateTime}@$paths"
        }
        return Installed(targets, reviewed, identity)
    }

    private fun build(context: Context, installed: Installed) {
        synchronized(this) {
            // A different identity replaces the marker and queues another build behind the current
            // one on the serial worker.
            if (building == installed.identity) return
            building = installed.identity
        }
        worker.execute {
            // Keys are "target|paths.count", "target|paths.N" and "target|C:name". A class value
            // is its name, or null when no APK defines it.
            val bindings = LinkedHashMap<String, String?>()
            installed.targets.forEach { (target, paths) ->
                bindings["$target|paths.count"] = paths.size.toString()
                paths.forEachIndexed { index, path -> bindings["$target|paths.$index"] = path }
                // Reviewed targets get only their paths, with no class lookup.
                if (target !in installed.reviewed) {
                    val found = present(paths, DexKitConfig.CLASSES_BY_TARGET[target].orEmpty())
                    DexKitConfig.CLASSES_BY_TARGET[target].orEmpty().forEach { name ->
                        bindings["$target|C:$name"] = name.takeIf { it in found }
                    }
                }
            }
            // The generation is published before the marker is cleared and READY is notified, so a
            // caller that asks again finds it.
            generation = installed.identity to GenerationStore.encode(bindings)
            synchronized(this) { building = null }
            context.contentResolver.notifyChange(READY, null)
        }
    }

    /** The classes that one of the APKs defines; none when DexKit cannot open them. */
    private fun present(paths: List<String>, names: List<String>): Set<String> = try {
        // Loaded inside the try, so a missing native library also ends in the catch.
        System.loadLibrary("dexkit")
        // A class counts as present when any one of the APKs defines it.
        paths.flatMapTo(HashSet()) { path ->
            DexKitBridge.create(path).use { bridge -> names.filter { bridge.getClassData(it) != null } }
        }
    } catch (error: Throwable) {
        // Only the error's class name is logged. Every class lookup then yields null.
        Log.w("GalaxyGlassBindings", "DexKit unavailable: ${error.javaClass.simpleName}")
        emptySet()
    }

    /**
     * Only call is served; queries return null and writes throw.
     */
    override fun getType(uri: Uri) = null
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) = null
    override fun insert(uri: Uri, values: ContentValues?) = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = throw UnsupportedOperationException()

    companion object {
        // Callers observe this URI to learn when a new generation is ready.
        val READY: Uri = Uri.parse("content://net.renvezo.galaxyglass.dexkit/ready")
    }
}
