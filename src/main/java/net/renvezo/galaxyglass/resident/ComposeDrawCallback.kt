/*
 * Handles calls on a proxy draw callback. The method named by invocation goes to a replacement
 * handler if one is set in the shared reference. Otherwise drawContent runs on the first argument
 * and unit is returned. Object methods use identity.
 */
package net.renvezo.galaxyglass.resident

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicReference

internal class ComposeDrawCallback(
    state: Array<Any?>,
    private val drawContent: Method,
    private val invocation: String,
    private val unit: Any?,
) : InvocationHandler {
    /**
     * The reference object is taken from state[1] once, and later replacements stored in it take
     * effect.
     */
    @Suppress("UNCHECKED_CAST")
    private val delegate =
        state[1] as AtomicReference<InvocationHandler?>

    override fun invoke(proxy: Any, method: Method, args: Array<Any?>?): Any? =
        when (method.name) {
            invocation -> {
                val replacement = delegate.get()
                if (replacement != null) replacement.invoke(proxy, method, args)
                else {
                    // The first argument is the receiver and no arguments are passed. A missing
                    // argument throws IllegalArgumentException.
                    drawContent.invoke(requireNotNull(args?.firstOrNull()))
                    unit
                }
            }
            "equals" -> proxy === args?.firstOrNull()
            "hashCode" -> System.identityHashCode(proxy)
            "toString" -> "Galaxy Glass Compose draw callback"
            else -> null
        }
}
