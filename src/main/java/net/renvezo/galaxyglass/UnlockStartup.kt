/*
 * Calls ready once the device reports unlocked: immediately if it already is, or otherwise from a
 * subscribed check callback. There is also one direct check after subscribing, which catches an
 * unlock between the first test and the subscription. completed makes ready run at most once, and
 * disposed does the same for unsubscribe.
 */
package net.renvezo.galaxyglass

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class UnlockStartup(
    private val isUnlocked: () -> Boolean,
    private val subscribe: (() -> Unit) -> (() -> Unit),
) {
    fun run(ready: () -> Unit) {
        if (isUnlocked()) {
            ready()
            return
        }
        val completed = AtomicBoolean()
        val disposed = AtomicBoolean()
        val unsubscribe = AtomicReference<(() -> Unit)?>(null)
        fun check() {
            if (isUnlocked() && completed.compareAndSet(false, true)) {
                dispose(unsubscribe, disposed)
                ready()
            }
        }
        unsubscribe.set(subscribe(::check))
        // If check fired inside subscribe, unsubscribe was still null when it tried to dispose, so
        // disposal happens here instead.
        if (completed.get()) {
            dispose(unsubscribe, disposed)
        } else {
            check()
        }
    }

    private companion object {
        private fun dispose(
            unsubscribe: AtomicReference<(() -> Unit)?>,
            disposed: AtomicBoolean,
        ) {
            val dispose = unsubscribe.get()
            if (dispose != null && disposed.compareAndSet(false, true)) dispose()
        }
    }
}
