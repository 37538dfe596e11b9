/*
 * Builds named single-thread executors that run tasks one at a time, in submission order, from an
 * unbounded queue.
 */
package net.renvezo.galaxyglass

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object BackgroundExecutors {
    /**
     * The idle thread exits after idleMillis and is recreated on demand; idleMillis must be
     * positive for core timeout.
     */
    fun serial(name: String, daemon: Boolean = false, idleMillis: Long = 30_000): ThreadPoolExecutor =
        ThreadPoolExecutor(
            1, 1,
            idleMillis, TimeUnit.MILLISECONDS,
            LinkedBlockingQueue(),
            ThreadFactory { runnable -> Thread(runnable, name).apply { isDaemon = daemon } },
        ).apply { allowCoreThreadTimeOut(true) }
}
