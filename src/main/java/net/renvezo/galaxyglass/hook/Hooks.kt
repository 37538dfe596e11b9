/*
 * Holds the single libxposed interface and registers hooks through it in PASSTHROUGH exception
 * mode. attach must run before hook or deoptimize, otherwise api() throws; log does nothing until
 * attach has run. Each intercept checks GlassHookDispatch. Unmanaged calls go straight to the
 * callback, retired dispatch runs the original, and otherwise the callback runs under the read
 * lock of calls. The bulk helpers unhook whatever they registered if any registration fails.
 */
package net.renvezo.galaxyglass.hook

import android.util.Log
import io.github.libxposed.api.XposedInterface
import java.lang.reflect.Executable
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.read
import net.renvezo.galaxyglass.GlassHookDispatch
import net.renvezo.galaxyglass.compat.compatibleName

private const val LOG_TAG = "GalaxyModule"

object Hooks {
    @Volatile
    private var framework: XposedInterface? = null
    /**
     * Shared across all hooks, so ids run galaxy-1, galaxy-2 and so on.
     */
    private val ids = AtomicLong()

    @JvmStatic
    fun attach(api: XposedInterface) {
        check(api.apiVersion >= 102) { "libxposed API 102 required" }
        framework = api
        api.log(Log.INFO, LOG_TAG, "libxposed API 102 attached")
    }

    private fun api(): XposedInterface =
        framework ?: error("Modern hook framework not attached")

    @JvmStatic
    fun hook(method: Executable, callback: HookCallback): HookCallback.Unhook {
        val handle = api().hook(method)
            .setExceptionMode(XposedInterface.ExceptionMode.PASSTHROUGH)
            .setId("galaxy-${ids.incrementAndGet()}")
            .intercept { chain ->
                // Once dispatch is retired, calls pass straight through to the original.
                if (!GlassHookDispatch.managed) {
                    callback.intercept(chain)
                } else if (GlassHookDispatch.retired) {
                    // proceed with no arguments runs the original with the caller's own args.
                    chain.proceed()
                } else {
                    // retired is checked again inside the lock because it can change before the
                    // lock is taken. While a callback holds the read lock, a write-lock holder
                    // waits for it to finish.
                    GlassHookDispatch.calls.read {
                        if (GlassHookDispatch.retired) chain.proceed()
                        else callback.intercept(chain)
                    }
                }
            }
        return HookCallback.Unhook(handle)
    }

    @JvmStatic
    fun hookAllMethods(type: Class<*>, name: String?, callback: HookCallback): Set<HookCallback.Unhook> {
        val result = linkedSetOf<HookCallback.Unhook>()
        try {
            type.declaredMethods.forEach {
                // Only declared methods are considered, so inherited methods are not hooked.
                if (compatibleName(it) == name) result += hook(it, callback)
            }
            return result
        } catch (failure: Throwable) {
            // Hooks already registered are removed before the error is rethrown, so a failure
            // leaves nothing partly hooked.
            result.forEach(HookCallback.Unhook::unhook)
            throw failure
        }
    }

    @JvmStatic
    fun hookAllConstructors(type: Class<*>, callback: HookCallback): Set<HookCallback.Unhook> {
        val result = linkedSetOf<HookCallback.Unhook>()
        try {
            type.declaredConstructors.forEach { result += hook(it, callback) }
            return result
        } catch (failure: Throwable) {
            result.forEach(HookCallback.Unhook::unhook)
            throw failure
        }
    }

    @JvmStatic
    fun deoptimize(method: Executable) {
        // A false return from deoptimize becomes an IllegalStateException.
        check(api().deoptimize(method)) { "Could not deoptimize $method" }
    }

    @JvmStatic
    fun log(message: String) {
        framework?.log(Log.INFO, LOG_TAG, message)
    }

    @JvmStatic
    fun log(error: Throwable) {
        framework?.log(Log.ERROR, LOG_TAG, error.toString(), error)
    }
}
