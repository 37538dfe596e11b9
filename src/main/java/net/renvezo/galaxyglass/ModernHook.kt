package net.renvezo.galaxyglass

import android.util.Log
import io.github.libxposed.api.XposedInterface
import java.lang.reflect.Executable
import java.util.concurrent.atomic.AtomicLong
import net.renvezo.galaxyglass.compat.DexSymbols
import net.renvezo.galaxyglass.hook.HookCallback

/**
 * Lambda hooks on the libxposed API. Every hook runs through GlassHookDispatch, so once this
 * instance is retired for a hot reload its hooks pass calls straight to the original.
 */
object ModernHook {
    private const val LOG_TAG = "GalaxyGlass"

    @Volatile
    private var framework: XposedInterface? = null
    private val ids = AtomicLong()

    fun interface Around {
        fun intercept(chain: XposedInterface.Chain): Any?
    }

    class Handle internal constructor(private val handle: XposedInterface.HookHandle) {
        fun unhook() {
            handle.unhook()
        }
    }

    /** afterHookedMethod over HookCallback's rules, for constructor hooks. */
    abstract class Callback : HookCallback() {
        open fun afterHookedMethod(param: Param) {}

        final override fun afterHookedMethod(param: MethodHookParam) = afterHookedMethod(Param(param))
    }

    class Param internal constructor(private val param: HookCallback.MethodHookParam) {
        val thisObject: Any? get() = param.thisObject

        fun hasThrowable(): Boolean = param.hasThrowable()
    }

    fun attach(api: XposedInterface) {
        framework = api
    }

    private fun api(): XposedInterface =
        framework ?: error("Modern hook framework not attached")

    fun aroundMethod(executable: Executable, around: Around): Handle =
        Handle(
            api().hook(executable)
                .setExceptionMode(XposedInterface.ExceptionMode.PASSTHROUGH)
                .setId("glass-${ids.incrementAndGet()}")
                .intercept { chain -> GlassHookDispatch.invoke(chain) { around.intercept(chain) } },
        )

    /** All-or-nothing: a constructor that cannot be hooked removes those already hooked. */
    fun hookAllConstructors(type: Class<*>, callback: Callback): List<Handle> {
        val result = ArrayList<Handle>()
        try {
            type.declaredConstructors.forEach { result += aroundMethod(it) { chain -> callback.intercept(chain) } }
            return result
        } catch (failure: Throwable) {
            result.forEach(Handle::unhook)
            throw failure
        }
    }

    fun deoptimize(executable: Executable) {
        check(api().deoptimize(executable)) { "Could not deoptimize $executable" }
    }

    fun findClass(name: String, loader: ClassLoader): Class<*> = DexSymbols.findClass(name, false, loader)

    /** Dropped until the framework is attached. */
    fun log(message: String) {
        framework?.log(Log.INFO, LOG_TAG, message)
    }
}
