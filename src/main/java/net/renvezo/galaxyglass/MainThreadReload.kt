package net.renvezo.galaxyglass

import android.os.Handler
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/** Runs a hot-reload step on the host's main thread and hands back its answer. */
object MainThreadReload {
    private const val TIMEOUT_MS = 5_000L

    /** False when the thread does not take the step in time; the step's own failure is rethrown. */
    fun run(main: Handler, block: () -> Boolean): Boolean {
        if (main.looper.isCurrentThread) return block()
        val task = FutureTask(block)
        if (!main.post(task)) return false
        return try {
            task.get(TIMEOUT_MS, TimeUnit.MILLISECONDS)
        } catch (timeout: TimeoutException) {
            task.cancel(false)
            false
        } catch (failure: ExecutionException) {
            throw failure.cause ?: failure
        }
    }
}
