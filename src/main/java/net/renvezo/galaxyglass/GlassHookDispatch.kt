/*
 * Decides whether hook bodies run the glass drawing or the stock behaviour. Before track(), every
 * call simply draws. After it, calls run under a shared read lock and fall back to stock or
 * proceed() once stop() has set retired.
 */
package net.renvezo.galaxyglass

import io.github.libxposed.api.XposedInterface

import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock

internal object GlassHookDispatch {
    @JvmField val calls = ReentrantReadWriteLock()
    @Volatile @JvmField var managed = false; @Volatile @JvmField var retired = false
    fun track() { managed = true }
    /**
     * This returns false at once if any hook call holds the read lock. Otherwise save runs before
     * retired is set, both under the write lock.
     */
    fun stop(save: () -> Unit): Boolean {
        val lock = calls.writeLock()
        if (!lock.tryLock()) return false
        try { save(); retired = true } finally { lock.unlock() }
        return true
    }
    // Re-check retired under the read lock so a concurrent stop() cannot slip in between.
    fun drawOrStock(stock: () -> Any?, draw: () -> Any?): Any? =
        if (!managed) draw() else if (retired) stock()
        else calls.readLock().withLock { if (retired) stock() else draw() }
    fun invoke(chain: XposedInterface.Chain, action: () -> Any?): Any? =
        if (!managed) action() else if (retired) chain.proceed()
        else calls.readLock().withLock { if (retired) chain.proceed() else action() }
}
