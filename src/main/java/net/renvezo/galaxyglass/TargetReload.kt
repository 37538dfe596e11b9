/*
 * Runs one target reload at a time through su. start claims the running flag and queues reload on
 * a serial worker, then clears the flag and calls complete on that worker. reload builds a shell
 * script that first requires uid 0 and current user 0, then runs the target's steps. Each outcome
 * leaves the script through a distinct exit code that is mapped back to a Result. Output is
 * discarded and only the exit code is read.
 */
package net.renvezo.galaxyglass

import androidx.annotation.IdRes
import androidx.annotation.StringRes
import java.io.File
import java.io.IOException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Restarts a Samsung target package through a root shell. SmartCapture is
 * only stopped when no screen recording is active.
 */
internal object TargetReload {
    enum class Target(
        val packageName: String,
        @param:IdRes val button: Int,
    ) {
        HOME(
            packageName = "com.sec.android.app.launcher",
            button = R.id.glass_reload_home,
        ),
        CAPTURE(
            packageName = "com.samsung.android.app.smartcapture",
            button = R.id.glass_reload_capture,
        ),
    }

    enum class Result(@param:StringRes val message: Int) {
        HOME_READY(R.string.glass_reload_home_ready),
        CAPTURE_STOPPED(R.string.glass_reload_capture_ready),
        CAPTURE_BUSY(R.string.glass_reload_capture_busy),
        ROOT_REQUIRED(R.string.glass_reload_root_required),
        FAILED(R.string.glass_reload_failed),
    }

    /**
     * These codes are shared by the script and the mapping in reload. Any other exit code,
     * including one from su itself, becomes ROOT_REQUIRED.
     */
    private const val ROOT_MISSING = 10
    private const val UNEXPECTED_CALL = 11
    private const val SCREEN_RECORD_ACTIVE = 12
    private const val HOME_READY = 20
    private const val CAPTURE_STOPPED = 21
    private const val COMMAND_TIMEOUT_SECONDS = 30L

    private val worker = BackgroundExecutors.serial("GlassTargetReload")
    private val running = AtomicBoolean()

    fun start(target: Target, complete: (Result) -> Unit): Boolean {
        // This returns false without queueing anything while another reload is in progress.
        if (!running.compareAndSet(false, true)) return false
        worker.execute {
            val result = try {
                target.reload()
            } finally {
                running.set(false)
            }
            complete(result)
        }
        return true
    }

    private fun Target.reload(): Result {
        val targetCommand = when (this) {
            // stop-app ends the launcher, then am start with -W waits for the home activity launch
            // before reporting ready.
            Target.HOME -> """
                /system/bin/am stop-app --user 0 $packageName || exit $UNEXPECTED_CALL
                /system/bin/am start --user 0 -W -a android.intent.action.MAIN \
                    -c android.intent.category.HOME -p $packageName || exit $UNEXPECTED_CALL
                exit $HOME_READY
            """.trimIndent()
            // ${'$'} puts a literal $ into the raw string so the shell expands it, while
            // $packageName is filled in by Kotlin. The line after "Media Projection:" must read
            // exactly null; an empty line counts as unexpected. A ScreenRecorderService record for
            // this package in user 0 also counts as busy.
            Target.CAPTURE -> """
                state=$(/system/bin/dumpsys -t 3 media_projection) || exit $UNEXPECTED_CALL
                projection=$(printf '%s\n' "${'$'}state" | /system/bin/awk '/^Media Projection:/ { getline; print; exit }')
                [ -n "${'$'}projection" ] || exit $UNEXPECTED_CALL
                [ "${'$'}projection" = null ] || exit $SCREEN_RECORD_ACTIVE
                recorder=$(/system/bin/dumpsys -t 3 activity services ScreenRecorderService) || exit $UNEXPECTED_CALL
                if printf '%s\n' "${'$'}recorder" | /system/bin/grep -q 'ServiceRecord.* u0 $packageName/'; then
                    exit $SCREEN_RECORD_ACTIVE
                fi
                /system/bin/am stop-app --user 0 $packageName || exit $UNEXPECTED_CALL
                exit $CAPTURE_STOPPED
            """.trimIndent()
        }
        // The root and user checks run before either target's steps.
        val command = """
            [ "${'$'}(/system/bin/id -u)" = 0 ] || exit $ROOT_MISSING
            [ "${'$'}(/system/bin/am get-current-user)" = 0 ] || exit $UNEXPECTED_CALL
        """.trimIndent() + "\n" + targetCommand
        val process = try {
            ProcessBuilder("su", "-c", command)
                .redirectErrorStream(true)
                .redirectOutput(File("/dev/null"))
                .start()
        } catch (e: IOException) {
            // Failing to start su at all, e.g. when the binary is absent, is treated as missing
            // root.
            return Result.ROOT_REQUIRED
        }
        try {
            // After 30 seconds without exit, the result is FAILED, and the finally block kills the
            // process.
            if (!process.waitFor(COMMAND_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                return Result.FAILED
            }
            return when (process.exitValue()) {
                HOME_READY -> Result.HOME_READY
                CAPTURE_STOPPED -> Result.CAPTURE_STOPPED
                SCREEN_RECORD_ACTIVE -> Result.CAPTURE_BUSY
                UNEXPECTED_CALL -> Result.FAILED
                else -> Result.ROOT_REQUIRED
            }
        } catch (e: InterruptedException) {
            // The interrupt status is restored so code further up the worker thread can still see
            // it.
            Thread.currentThread().interrupt()
            return Result.FAILED
        } finally {
            if (process.isAlive) {
                process.destroyForcibly()
            }
        }
    }
}
