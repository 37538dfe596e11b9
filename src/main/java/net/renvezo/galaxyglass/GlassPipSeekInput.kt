/*
 * Intercepts pointer motion events at the PiP input consumer's listener and hands each stroke that
 * starts while the PiP menu view has a registered progress bar to that bar, so the PiP listener
 * never sees it. Setup tries the pip2 and pip shell packages separately. register and unregister
 * keep a weakly keyed map from menu view to bar, which is read on each down event. route keeps the
 * state of at most one stroke per listener and matches later events to it by their down time. Each
 * map is guarded by synchronizing on the map itself.
 */
package net.renvezo.galaxyglass

import android.view.InputDevice
import android.view.InputEvent
import android.view.MotionEvent
import android.view.View
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import net.renvezo.galaxyglass.compat.compatibleDeclaredField
import net.renvezo.galaxyglass.compat.compatibleDeclaredMethod

/**
 * Hooks the PiP input consumer and hands strokes that start on a registered seek bar
 * to that bar instead of the PiP touch handler.
 */
class GlassPipSeekInput(loader: ClassLoader) {
    /**
     * downTime ties later events to the down that began the stroke; reportedDrag limits the drag
     * log to once per stroke; cancelled is set once the bar has been told to terminate.
     */
    private class Stroke(val progress: GlassPipProgress, val downTime: Long) {
        var reportedDrag = false
        var cancelled = false
    }

    /**
     * The weak key lets a dropped menu view leave the map, and the weak value keeps the map from
     * holding a bar alive.
     */
    private val bars = WeakHashMap<View, WeakReference<GlassPipProgress>>()
    private val strokes = WeakHashMap<Any, Stroke>()

    init {
        // A failure in one package is caught and logged and does not stop the other package from
        // installing.
        listOf("pip2", "pip").forEach { packageName ->
            runCatching { install(loader, "com.android.wm.shell.$packageName.phone") }
                .onFailure { HookEntry.log("GLASS_PIP_SEEK_INPUT_UNAVAILABLE $packageName ${it.javaClass.simpleName}") }
        }
    }

    fun register(view: View, bar: GlassPipProgress) {
        synchronized(bars) { bars[view] = WeakReference(bar) }
    }

    fun unregister(view: View) {
        synchronized(bars) { bars.remove(view) }
    }

    private fun install(loader: ClassLoader, packageName: String) {
        val consumerClass = ModernHook.findClass("$packageName.PipInputConsumer", loader)
        val receiverClass = ModernHook.findClass("${consumerClass.name}\$InputEventReceiver", loader)
        val handlerClass = ModernHook.findClass("$packageName.PipTouchHandler", loader)
        val listenerField = compatibleDeclaredField(consumerClass, "mListener")
        val listenerClass = listenerField.type

        // single throws when the listener has no field of the handler type or more than one, and
        // init's runCatching catches that throw.
        val handlerField = listenerClass.declaredFields.single { it.type == handlerClass }
        handlerField.isAccessible = true
        val touchStateField = compatibleDeclaredField(handlerClass, "mTouchState").apply { isAccessible = true }
        val allowField = compatibleDeclaredField(touchStateField.type, "mAllowInputEvents").apply { isAccessible = true }
        val menuControllerField = compatibleDeclaredField(handlerClass, "mMenuController").apply { isAccessible = true }
        val menuViewField = compatibleDeclaredField(menuControllerField.type, "mPipMenuView").apply { isAccessible = true }

        val callback = compatibleDeclaredMethod(listenerClass, "onInputEvent", InputEvent::class.java)
        val receiverCallback = compatibleDeclaredMethod(receiverClass, "onInputEvent", InputEvent::class.java)
        // The hooked callback must return void, because a consumed event returns null without
        // calling proceed.
        check(callback.returnType == Void.TYPE)
        ModernHook.deoptimize(receiverCallback)

        ModernHook.aroundMethod(callback) { chain ->
            val event = chain.args[0] as? MotionEvent ?: return@aroundMethod chain.proceed()
            val listener = chain.thisObject ?: return@aroundMethod chain.proceed()
            if (!event.isFromSource(InputDevice.SOURCE_CLASS_POINTER)) chain.proceed()
            else {
                // route calls this lambda only for ACTION_DOWN. It yields null when there is no
                // handler, when the touch state disallows input, or when the menu view is missing
                // or has no registered bar.
                val consumed = route(listener, event) {
                    val handler = handlerField.get(listener) ?: return@route null
                    val touchState = touchStateField.get(handler)
                    if (!allowField.getBoolean(touchState)) return@route null
                    val menu = menuControllerField.get(handler)
                    val menuView = menuViewField.get(menu) as? View ?: return@route null
                    synchronized(bars) { bars[menuView]?.get() }
                }
                if (consumed) null else chain.proceed()
            }
        }
        HookEntry.log("GLASS_PIP_SEEK_INPUT_READY $packageName")
    }

    // Keeps a stroke with the bar that accepted its down event; once cancelled, the rest of
    // the stroke is still swallowed.
    private fun route(
        listener: Any,
        event: MotionEvent,
        currentBar: () -> GlassPipProgress?,
    ): Boolean {
        val action = event.actionMasked
        if (action == MotionEvent.ACTION_DOWN) {
            // An old stroke is dropped even if this down is then rejected, so it cannot capture
            // later events.
            synchronized(strokes) { strokes.remove(listener) }
            val bar = currentBar() ?: return false
            if (!bar.beginSeekGesture(event)) return false
            synchronized(strokes) { strokes[listener] = Stroke(bar, event.downTime) }
            return true
        }

        val stroke = synchronized(strokes) { strokes[listener] } ?: return false
        // Events from a different gesture pass through to the PiP listener.
        if (stroke.downTime != event.downTime) return false
        // Up and cancel remove the stroke before delivery, so the bar still gets the final event.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            synchronized(strokes) { strokes.remove(listener) }
        // After termination the rest of the stroke is swallowed: for example, a second pointer
        // during a drag sets cancelled, and the moves and up that follow return true without
        // reaching either the bar or the listener.
        if (stroke.cancelled) return true
        // A second finger, or a bar that stops accepting, passes terminate=true to the bar once.
        val terminate = action == MotionEvent.ACTION_POINTER_DOWN || !stroke.progress.acceptsSeekGesture()
        val applied = stroke.progress.deliverSeekGesture(event, terminate)
        if (!terminate && applied && action == MotionEvent.ACTION_MOVE && !stroke.reportedDrag) {
            stroke.reportedDrag = true
            HookEntry.log("GLASS_PIP_SEEK_DRAG_ROUTED")
        }
        stroke.cancelled = terminate
        return true
    }
}
