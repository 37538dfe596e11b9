/*
 * Adapts libxposed's chain-based interception to a before/after callback model. intercept builds a
 * fresh MethodHookParam from the chain, runs beforeHookedMethod, calls the original unless skip is
 * set, runs afterHookedMethod, and then either throws the stored throwable or returns the stored
 * result. If either callback throws, the error is logged and that callback's changes to the
 * outcome are undone.
 */
package net.renvezo.galaxyglass.hook

import io.github.libxposed.api.XposedInterface
import java.lang.reflect.Executable

abstract class HookCallback {
    protected open fun beforeHookedMethod(param: MethodHookParam) {}

    protected open fun afterHookedMethod(param: MethodHookParam) {}

    fun intercept(chain: XposedInterface.Chain): Any? {
        val param = MethodHookParam()
        param.method = chain.executable
        param.thisObject = chain.thisObject
        param.args = chain.args.toTypedArray()

        // If beforeHookedMethod throws, skip, result and throwable are cleared so the original
        // still runs, but any edits it made to args are kept.
        runCatching { beforeHookedMethod(param) }
            .onFailure {
                Hooks.log(it)
                param.skip = false
                param.result = null
                param.throwable = null
            }

        if (!param.skip) {
            runCatching { chain.proceed(param.args) }
                .onSuccess { param.result = it }
                .onFailure { param.throwable = it }
        }

        // Snapshot of the outcome, so a failing afterHookedMethod cannot leave half-applied
        // changes.
        val previousResult = param.result
        val previousThrowable = param.throwable
        runCatching { afterHookedMethod(param) }
            .onFailure {
                Hooks.log(it)
                param.result = previousResult
                param.throwable = previousThrowable
            }

        // A stored throwable takes precedence over result and is rethrown to the hooked method's
        // caller.
        param.throwable?.let { throw it }
        return param.result
    }

    class MethodHookParam {
        @JvmField
        var method: Executable? = null
        @JvmField
        var thisObject: Any? = null
        @JvmField
        var args: Array<Any?> = emptyArray()
        @JvmField
        var result: Any? = null
        @JvmField
        var throwable: Throwable? = null
        @JvmField
        var skip: Boolean = false
        /**
         * Created on first setObjectExtra and scoped to one call, since intercept makes a new
         * param each time.
         */
        private var extras: MutableMap<String, Any?>? = null

        fun getResult(): Any? = result

        fun getThrowable(): Throwable? = throwable

        fun hasThrowable(): Boolean = throwable != null

        /**
         * In beforeHookedMethod this prevents the original from running; in afterHookedMethod it
         * only replaces the returned value.
         */
        fun setResult(value: Any?) {
            result = value
            throwable = null
            skip = true
        }

        fun setThrowable(value: Throwable?) {
            throwable = value
            result = null
            skip = true
        }

        fun getObjectExtra(key: String): Any? = extras?.get(key)

        fun setObjectExtra(key: String, value: Any?) {
            (extras ?: hashMapOf<String, Any?>().also { extras = it })[key] = value
        }
    }

    class Unhook(private val handle: XposedInterface.HookHandle) {
        fun unhook() {
            handle.unhook()
        }
    }
}
