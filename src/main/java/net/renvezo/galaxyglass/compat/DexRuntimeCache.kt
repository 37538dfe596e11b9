package net.renvezo.galaxyglass.compat

import android.content.Context
import java.io.File
import java.util.Properties
import org.luckypray.dexkit.DexKitBridge

/**
 * Runs a DexKit query once per APK build and feature key, and keeps its answer in the host's cache
 * folder, so a later start reads it back instead of scanning the APK again.
 */
object DexRuntimeCache {
    @Volatile
    private var store: File? = null
    private val answers = HashMap<String, Map<String, String>>()
    private val nativeLoaded by lazy { System.loadLibrary("dexkit") }

    fun configure(context: Context) {
        store = File(context.cacheDir, "galaxyglass-dexkit.properties")
    }

    /** The block runs with a bridge on the APK; an APK that changes gets a new answer. */
    @Synchronized
    fun query(sourcePath: String, key: String, block: (DexKitBridge) -> Map<String, String>): Map<String, String> {
        require(key in DexKitConfig.FEATURE_PREFIXES) { "Unknown DexKit feature $key" }
        val apk = File(sourcePath)
        val id = "$key|$sourcePath|${apk.length()}|${apk.lastModified()}"
        answers[id]?.let { return it }
        val saved = load()
        val prefix = "$id|"
        val stored = saved.stringPropertyNames().filter { it.startsWith(prefix) }
            .associate { it.removePrefix(prefix) to saved.getProperty(it) }
        if (stored.isNotEmpty()) return stored.also { answers[id] = it }
        nativeLoaded
        val answer = DexKitBridge.create(sourcePath).use(block)
        answers[id] = answer
        // Answers of an older build of the same APK and key are dropped.
        saved.stringPropertyNames().filter { it.startsWith("$key|$sourcePath|") }.forEach(saved::remove)
        answer.forEach { (name, value) -> saved.setProperty(prefix + name, value) }
        store?.let { file -> runCatching { file.outputStream().use { saved.store(it, null) } } }
        return answer
    }

    private fun load(): Properties = Properties().apply {
        store?.takeIf { it.isFile }?.let { file -> runCatching { file.inputStream().use(::load) } }
    }
}
