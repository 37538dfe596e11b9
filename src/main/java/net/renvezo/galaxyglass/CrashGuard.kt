/*
 * Counts how many times a process starts without reaching a healthy state and blocks it after
 * three such starts. State lives in a Properties file per process, written through AtomicFile. An
 * enter function loads the file, asks ActivityManager how the previous run of the same process and
 * pid ended, passes that to StartupPolicy.nextCount, then saves the run as unhealthy. A later
 * healthy() call resets the attempt count. The resume functions only reload state and do not count
 * a start.
 */
package net.renvezo.galaxyglass

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.SystemClock
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.Properties
import kotlin.math.max

/**
 * The constructor is private, so instances come only from the companion, which loads state from
 * the file first.
 */
class CrashGuard private constructor(context: Context, name: String) {
    private val file = AtomicFile(File(context.filesDir, name))
    private val state = Properties()

    /**
     * Reads the in-memory state from the last load or enter; it does not read the file again.
     */
    fun blocked() = state.getProperty("blocked", "false").toBoolean()

    @Synchronized fun healthy() {
        // Once blocked, the state is never reset here, so the block stays until the file itself
        // changes.
        if (blocked()) return
        state["healthy"] = "true"
        state["attempts"] = "0"
        // Write failures are only logged.
        try { save() } catch (error: Exception) { HookEntry.log("GUARD_HEALTH_WRITE_ERROR ${error.javaClass.simpleName}") }
    }

    @Synchronized private fun save() {
        var stream: FileOutputStream? = null
        try {
            // AtomicFile writes to a separate file and commits it in finishWrite, so readers see
            // either the old contents or the complete new ones.
            stream = file.startWrite(); state.store(stream, "One UI Home Tweaks startup protection"); file.finishWrite(stream)
        } catch (error: IOException) {
            // failWrite discards the partial write, and the error is rethrown to the caller.
            stream?.let(file::failWrite); throw error
        }
    }

    companion object {
        const val FILE = "net.glassmaker.galaxyglass.guard"
        private const val SYSTEM_UI_PREFIX = "com.android.systemui:"
        private val appearanceHelpers = setOf("edgelighting", "screenshot", "appclips.screenshot", "fgservices", "multiwindowui")

        /**
         * For example "com.android.systemui:screenshot" is true, while "com.android.systemui" or
         * ":settings" are false.
         */
        internal fun isSystemUiAppearanceHelper(process: String?) =
            process?.startsWith(SYSTEM_UI_PREFIX) == true && process.removePrefix(SYSTEM_UI_PREFIX) in appearanceHelpers

        internal fun systemUiFiles() =
            listOf(FILE) + appearanceHelpers.map { "$FILE.$it" }

        @JvmStatic
        fun enter(context: Context): CrashGuard =
            enter(context, context.packageName, FILE)

        /**
         * Unlike enter, a missing file is not caught here, so FileNotFoundException reaches the
         * caller.
         */
        internal fun resume(context: Context) = CrashGuard(context, FILE).also { guard ->
            guard.file.openRead().use(guard.state::load)
        }

        internal fun resumeAppearanceHelper(context: Context, process: String) =
            CrashGuard(context, if (isSystemUiAppearanceHelper(process)) "$FILE.${process.removePrefix(SYSTEM_UI_PREFIX)}" else "$FILE.systemapp.${process.substringAfter(':', "main")}").also { guard ->
                guard.file.openRead().use(guard.state::load)
            }

        internal fun enterSystemUiAppearanceHelper(context: Context, process: String): CrashGuard {
            require(isSystemUiAppearanceHelper(process))
            return enter(context, process, "$FILE.${process.removePrefix(SYSTEM_UI_PREFIX)}")
        }

        internal fun resumeApplicationGlass(context: Context, process: String) =
            CrashGuard(context, applicationGlassFile(process)).also { guard ->
                guard.file.openRead().use(guard.state::load)
            }

        internal fun enterApplicationGlass(context: Context, process: String): CrashGuard {
            // Only Chrome's main process carries a recovery tag; state saved under another tag is
            // cleared when it enters.
            val recovery = "chrome-custom-tab-background".takeIf { process == "com.android.chrome" }
            return enter(context, process, applicationGlassFile(process), recovery)
        }

        /**
         * For example "com.foo:bar/baz" becomes "….systemapp.bar_baz", and a name with no colon
         * uses "main".
         */
        private fun applicationGlassFile(process: String) =
            "$FILE.systemapp.${process.substringAfter(':', "main").replace(Regex("[^a-zA-Z0-9._-]"), "_")}"

        private fun enter(context: Context, processName: String, fileName: String, recovery: String? = null): CrashGuard {
            val guard = CrashGuard(context, fileName)
            // On a first start the file is absent, so the empty state makes every default below
            // apply.
            try { guard.file.openRead().use(guard.state::load) } catch (_: FileNotFoundException) {}
            // A changed recovery tag starts the guard state afresh.
            if (recovery != null && guard.state.getProperty("appearanceRecovery") != recovery) { guard.state.clear(); guard.state["appearanceRecovery"] = recovery }
            val now = System.currentTimeMillis()
            val elapsed = SystemClock.elapsedRealtime()
            var attempts = guard.state.getProperty("attempts", "0").toInt()
            // State saved before schema 2 loses one attempt once, with a floor of 0; schema 2 is
            // then saved below.
            if ("2" != guard.state.getProperty("schema")) attempts = max(0, attempts - 1)
            val started = guard.state.getProperty("started", "0").toLong()
            val pid = guard.state.getProperty("pid", "0").toInt()
            val healthy = guard.state.getProperty("healthy", "true").toBoolean()
            // A blocked guard skips counting but still records this start below.
            if (!guard.state.getProperty("blocked", "false").toBoolean()) {
                var observed = StartupPolicy.Exit.UNKNOWN
                try {
                    val activityManager = context.getSystemService(ActivityManager::class.java)
                    // The lookup is narrowed to the saved pid when one is known (0 means no
                    // filter) and returns at most 8 entries.
                    val exits = activityManager?.getHistoricalProcessExitReasons(context.packageName, if (pid > 0) pid else 0, 8).orEmpty()
                    for (entry in exits) {
                        // Skips entries from other processes, from another pid, or older than the
                        // saved start time.
                        if (processName != entry.processName || (pid > 0 && entry.pid != pid) || entry.timestamp < started) continue
                        // The first matching entry decides: a crash, a native crash or an ANR
                        // counts as CRASH, and any other reason counts as INTENTIONAL; with no
                        // match the value stays UNKNOWN.
                        observed = if (entry.reason == ApplicationExitInfo.REASON_CRASH || entry.reason == ApplicationExitInfo.REASON_CRASH_NATIVE || entry.reason == ApplicationExitInfo.REASON_ANR) StartupPolicy.Exit.CRASH else StartupPolicy.Exit.INTENTIONAL
                        break
                    }
                } catch (_: RuntimeException) {}
                attempts = StartupPolicy.nextCount(attempts, healthy, guard.state.getProperty("elapsed", "0").toLong(), elapsed, observed)
                // Three or more counted attempts set blocked, and the time and exit kind of the
                // block are recorded.
                guard.state["blocked"] = (attempts >= 3).toString()
                if (attempts >= 3) {
                    guard.state["blockedSince"] = now.toString()
                    guard.state["blockedReason"] = observed.name
                }
                guard.state["lastExit"] = observed.name
            }
            // healthy is set to false on each entry and stays false until healthy() runs, which is
            // how the next enter can tell that this start never finished; an IOException from save
            // leaves enter.
            guard.state["schema"] = "2"; guard.state["attempts"] = attempts.toString(); guard.state["started"] = now.toString(); guard.state["elapsed"] = elapsed.toString(); guard.state["pid"] = android.os.Process.myPid().toString(); guard.state["healthy"] = "false"; guard.save()
            return guard
        }
    }
}
