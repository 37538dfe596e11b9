package net.renvezo.galaxyglass

import android.content.Context
import java.lang.ref.WeakReference
import net.renvezo.galaxyglass.compat.DexSymbols

/**
 * Tells observers when SystemUI loads the Sound Assistant volume plugin. The plugin manager wraps
 * each plugin's application context in a PluginContextWrapper whose class loader is the plugin's
 * own, so a new wrapper for the Sound Assistant package is the plugin being loaded. Construction
 * throws when SystemUI lacks the wrapper class or its constructors cannot be hooked.
 */
class VolumePluginDiscovery(loader: ClassLoader) {
    private val observers = ArrayList<(Context, ClassLoader) -> Unit>()
    /**
     * Only a weak reference to the plugin context is kept, so it is also safe to hand to the next
     * instance across a hot reload.
     */
    private var plugin: WeakReference<Context>? = null
    private val hooks = ModernHook.hookAllConstructors(
        DexSymbols.findClass(CONTEXT_WRAPPER, false, loader),
        object : ModernHook.Callback() {
            override fun afterHookedMethod(param: ModernHook.Param) {
                val context = param.thisObject as? Context ?: return
                if (!param.hasThrowable() && context.packageName == SOUND_ASSISTANT) loaded(context)
            }
        },
    )

    /**
     * A plugin already loaded is replayed to the new observer right away. Callbacks may run on
     * any thread, including the plugin manager's.
     */
    fun observe(observer: (Context, ClassLoader) -> Unit) {
        // Registering and reading under one lock delivers each load to an observer exactly once.
        val current = synchronized(this) {
            observers += observer
            plugin?.get()
        }
        current?.let { observer(it, it.classLoader) }
    }

    /** Takes over the plugin seen by the previous instance; anything else is ignored. */
    fun reconnect(state: Any?) {
        val context = (state as? WeakReference<*>)?.get() as? Context ?: return
        if (context.packageName == SOUND_ASSISTANT) loaded(context)
    }

    /** Holds no module class, only a weak reference to the host's plugin context. */
    fun stateForReload(): Any? = synchronized(this) { plugin }

    fun close() {
        synchronized(this) { observers.clear() }
        hooks.forEach(ModernHook.Handle::unhook)
    }

    private fun loaded(context: Context) {
        val targets = synchronized(this) {
            plugin = WeakReference(context)
            observers.toList()
        }
        targets.forEach { it(context, context.classLoader) }
    }

    private companion object {
        const val CONTEXT_WRAPPER = "com.samsung.systemui.splugins.SPluginInstanceManager\$PluginContextWrapper"
        const val SOUND_ASSISTANT = "com.samsung.android.soundassistant"
    }
}
