/*
 * Wraps a draw handler in proxies of a given function interface, whose calls go to a handler built
 * from a class loaded out of a separately configured APK. Each proxy's state is an array holding
 * the descriptor at index 0 and an AtomicReference to the guarded draw handler at index 1, and
 * only a weak reference to it is kept here. stateForReload exports the live states, detach clears
 * their delegates, and reconnect rebinds exported states with new handlers. configure must run
 * before the first create.
 */
package net.renvezo.galaxyglass

import dalvik.system.PathClassLoader
import java.lang.ref.WeakReference
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.atomic.AtomicReference

internal class GlassComposeCallbacks {

    private val callbacks = ArrayList<WeakReference<Array<Any?>>>()

    @Synchronized
    fun create(
        descriptor: Array<Any?>,
        function: Class<*>,
        drawContent: Method,
        invoke: Method,
        unit: Any?,
        draw: InvocationHandler,
    ): Any {
        // The guarded handler sits behind an AtomicReference so detach and reconnect can swap it
        // without rebuilding the proxy.
        val state = arrayOf<Any?>(descriptor, AtomicReference<InvocationHandler?>(guardDraw(drawContent, unit, draw)))
        // Drop entries whose state has already been collected.
        callbacks.removeAll { it.get() == null }
        callbacks.add(WeakReference(state))
        val handler =
            constructor().newInstance(
                state,
                drawContent,
                invoke.name,
                unit,
            ) as InvocationHandler
        // Using the function's own class loader makes the proxy implement the same interface type
        // its callers resolve.
        return Proxy.newProxyInstance(function.classLoader, arrayOf(function), handler)
    }

    @Synchronized
    fun stateForReload(): Array<Array<Any?>> {
        return callbacks.mapNotNull { it.get() }.toTypedArray()
    }

    @Synchronized
    fun detach() {
        stateForReload().forEach { delegate(it)?.set(null) }
        callbacks.clear()
    }

    @Synchronized
    fun reconnect(
        saved: Any?,
        drawContent: Method,
        unit: Any?,
        make: (Array<Any?>) -> InvocationHandler?,
    ) {
        // Input that is not an array yields no work; malformed entries, and ones for which make
        // returns null, are skipped and not tracked again.
        for (item in saved as? Array<*> ?: emptyArray<Any?>()) {
            val state = item as? Array<Any?> ?: continue
            val descriptor = state.getOrNull(0) as? Array<Any?> ?: continue
            val draw = make(descriptor) ?: continue
            delegate(state)?.set(guardDraw(drawContent, unit, draw))
            callbacks.add(WeakReference(state))
        }
    }

    private fun guardDraw(
        drawContent: Method,
        unit: Any?,
        draw: InvocationHandler,
    ): InvocationHandler =
        InvocationHandler { proxy, method, args ->
            GlassHookDispatch.drawOrStock(
                {
                    // Throws IllegalArgumentException when the call has no arguments or a null
                    // first argument.
                    drawContent.invoke(requireNotNull(args?.firstOrNull()))
                    unit
                },
                { draw.invoke(proxy, method, args) },
            )
        }

    private fun delegate(state: Array<Any?>): AtomicReference<InvocationHandler?>? =
        state.getOrNull(1) as? AtomicReference<InvocationHandler?>

    companion object {
        private var apkPath: String? = null
        private var residentConstructor: Constructor<*>? = null

        fun configure(source: String) {
            apkPath = source
        }

        @Synchronized
        private fun constructor(): Constructor<*> {
            // The result is cached after the first lookup, so a later configure call does not
            // change the loaded class.
            residentConstructor?.let { return it }
            val loader = PathClassLoader(requireNotNull(apkPath), ClassLoader.getSystemClassLoader())
            val type =
                Class.forName(
                    "net.renvezo.galaxyglass.resident.ComposeDrawCallback",
                    false,
                    loader,
                )
            // Fails if a parent loader supplied the class instead of the APK loader.
            require(type.classLoader === loader)
            return type
                .getConstructor(
                    Array<Any?>::class.java,
                    Method::class.java,
                    String::class.java,
                    Any::class.java,
                ).also { residentConstructor = it }
        }
    }
}
