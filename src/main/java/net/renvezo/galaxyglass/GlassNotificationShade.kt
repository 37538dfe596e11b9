/*
 * Draws a tinted glass backdrop behind the SystemUI notification panel by hooking three places
 * through reflection. The hook on the controller's expansion update records which panel view and
 * controller belong to the default display, and reports whether the plain shade is open. The hooks
 * on the split-shade helper's state and drag-fraction setters only request a redraw. The hook on
 * the panel's dispatchDraw reads that shared state to decide whether to paint, and paints before
 * the panel's own content. The weak references written by the expansion hook must be set before
 * anything can be drawn.
 */
package net.renvezo.galaxyglass

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.Display
import android.view.View
import java.lang.ref.WeakReference
import kotlin.math.roundToInt
import net.renvezo.galaxyglass.compat.DexSymbols

class GlassNotificationShade(
    loader: ClassLoader,
    private val level: () -> Int,
    private val tintFactor: () -> Float,
    private val dark: () -> Boolean,
    private val density: Float,
    private val onExpansion: (View?, Boolean) -> Unit,
    private val needsCaptureObservation: () -> Boolean,
    private val onDrawn: () -> Unit,
) {
    /**
     * Both references are written only by the expansion hook, and only for a view on the default
     * display. Being weak, they do not keep the panel or controller alive.
     */
    private var panel = WeakReference<View?>(null)
    private var controller = WeakReference<Any?>(null)
    private val edgePaint = Paint()
    private val bodyPaint = Paint()
    /**
     * Caches the inputs of the current gradient so the shader and body colour are rebuilt only
     * when the view height or dark mode changes.
     */
    private var edgeKey: EdgeKey? = null
    private var edgeDepth = 0f
    /**
     * These flags make each log line appear at most once per instance.
     */
    private var reported = false
    private var reportedHandoff = false

    /**
     * Every reflective lookup runs before any hook is installed, so a missing member throws
     * without leaving hooks behind.
     */
    init {
        val panelClass = findSystemUiClass(loader, "shade.NotificationPanelView")
            .asSubclass(View::class.java)
        val controllerClass = findSystemUiClass(loader, "shade.NotificationPanelViewController")
        val viewField = controllerClass.getField("mView")
        val stateField = controllerClass.getField("mBarState")
        val expansionField = controllerClass.getField("mExpandedFraction")
        val splitField = controllerClass.getField("mPanelSplitHelper")
        val qsField = controllerClass.getField("mQsController")
        val qsExpansion = qsField.type.getMethod("computeExpansionFraction")
        val split = splitField.type
        val enabled = split.getField("enabled")
        val currentState = split.getField("currentState")
        val stateOnDown = split.getField("stateOnDown")
        val stateToChange = split.getField("stateToChange")
        val draggedFraction = split.getField("draggedFraction")
        val updateState = split.getDeclaredMethod("updateState", Int::class.javaPrimitiveType)
        val setDragFraction = split.getDeclaredMethod("setDraggedFraction", Float::class.javaPrimitiveType)
        val updateExpansion = controllerClass.getDeclaredMethod("updateExpansionAndVisibility")
        val draw = panelClass.getDeclaredMethod("dispatchDraw", Canvas::class.java)
        val handles = mutableListOf<ModernHook.Handle>()
        try {
            // Split-shade state and drag changes only schedule a redraw, so the backdrop follows a
            // swipe between panes.
            listOf(updateState, setDragFraction).forEach { method ->
                ModernHook.deoptimize(method)
                handles += ModernHook.aroundMethod(method) { chain ->
                    chain.proceed().also {
                        if (level() > 0) refresh()
                    }
                }
            }
            ModernHook.deoptimize(updateExpansion)
            handles += ModernHook.aroundMethod(updateExpansion) { chain ->
                chain.proceed().also {
                    val view = viewField.get(chain.thisObject) as? View
                    // Panels on other displays are ignored, so the stored view and controller
                    // always belong to the default display.
                    if (view?.display?.displayId == Display.DEFAULT_DISPLAY) {
                        if (panel.get() !== view) panel = WeakReference(view)
                        if (controller.get() !== chain.thisObject) {
                            controller = WeakReference(chain.thisObject)
                        }
                        // Bar state 0 is the plain shade (not keyguard).
                        val expanded = stateField.getInt(chain.thisObject) == 0 &&
                            expansionField.getFloat(chain.thisObject) > 0f
                        onExpansion(view, expanded)
                        if (level() > 0) refresh()
                    }
                }
            }
            ModernHook.deoptimize(draw)
            handles += ModernHook.aroundMethod(draw) { chain ->
                val level = level()
                val needsCapture = needsCaptureObservation()
                // Neither drawing nor capture observation is wanted, so the draw runs unchanged.
                if (level <= 0 && !needsCapture) return@aroundMethod chain.proceed()
                val view = chain.thisObject as View
                val controller = controller.get()
                val canvas = chain.args[0] as Canvas
                // A software canvas, an untracked panel or controller, an empty view, or a
                // non-plain bar state all skip the backdrop.
                if (!canvas.isHardwareAccelerated || controller == null ||
                    panel.get() !== view || view.width <= 0 || view.height <= 0 ||
                    stateField.getInt(controller) != 0
                ) return@aroundMethod chain.proceed()

                val shadeProgress = expansionField.getFloat(controller).coerceIn(0f, 1f)
                // The expansion is reported here even at level 0, so capture observation still
                // learns that the shade is open.
                if (shadeProgress > 0f && needsCapture) onExpansion(view, true)
                if (level <= 0) return@aroundMethod chain.proceed()

                val helper = splitField.get(controller)
                // Gives the notifications' share of the panel. In split mode it comes from the
                // helper's state. Otherwise it is the complement of the quick-settings expansion,
                // for example QS 0.25 gives 0.75.
                val notificationProgress = if (helper != null && enabled.getBoolean(helper)) {
                    when (currentState.getInt(helper)) {
                        NOTIFICATIONS -> 1f
                        SLIDING ->
                            draggedFraction.getFloat(helper).coerceIn(0f, 1f).let { dragged ->
                                when {
                                    // While sliding away from notifications with dragged 0.3, the
                                    // share is 0.7. While sliding toward them, it is 0.3.
                                    stateOnDown.getInt(helper) == NOTIFICATIONS -> 1f - dragged
                                    stateToChange.getInt(helper) == NOTIFICATIONS -> dragged
                                    else -> 0f
                                }
                            }
                        else -> 0f
                    }
                } else {
                    1f - (qsExpansion.invoke(qsField.get(controller)) as Float).coerceIn(0f, 1f)
                }
                if (shadeProgress > 0f && notificationProgress > 0f) {
                    // The backdrop is painted before the original dispatch runs, so the panel's
                    // children draw on top of it.
                    drawBackdrop(canvas, view, level, shadeProgress, notificationProgress)
                    if (!reported) {
                        reported = true
                        HookEntry.log("GLASS_NOTIFICATION_SHADE_DRAWN")
                    }
                    if (!reportedHandoff && notificationProgress < 1f &&
                        helper != null && currentState.getInt(helper) == SLIDING
                    ) {
                        reportedHandoff = true
                        HookEntry.log("GLASS_NOTIFICATION_SHADE_HANDOFF")
                    }
                    onDrawn()
                }
                chain.proceed()
            }
        } catch (error: Throwable) {
            // Hooks that were already installed are removed newest first before the error is
            // rethrown.
            handles.asReversed().forEach(ModernHook.Handle::unhook)
            throw error
        }
    }

    /**
     * Does nothing when no panel has been recorded or the view has been collected.
     */
    fun refresh() = panel.get()?.postInvalidateOnAnimation()

    private fun drawBackdrop(
        canvas: Canvas,
        view: View,
        level: Int,
        expansion: Float,
        share: Float,
    ) {
        val dark = dark()
        val key = EdgeKey(view.height, dark)
        if (edgeKey != key) {
            edgeKey = key
            // For a height of 2400 at density 3, 2400 × 0.21 = 504 is capped to 144 × 3 = 432
            // pixels.
            edgeDepth = (view.height * 0.21f).coerceAtMost(144f * density)
            edgePaint.shader = LinearGradient(
                0f, 0f, 0f, edgeDepth,
                if (dark) intArrayOf(0x8c161a20.toInt(), 0x29161a20, 0x00161a20)
                else intArrayOf(0x9ef5f6f9.toInt(), 0x3af5f6f9.toInt(), 0x00f5f6f9),
                floatArrayOf(0f, 0.42f, 1f), Shader.TileMode.CLAMP,
            )
            bodyPaint.color = if (dark) 0xff181a20.toInt() else 0xfff2f4f8.toInt()
        }
        // Level is treated as a percentage. For example, share 1 at level 50 gives 0.5.
        val ownerAlpha = share * level / 100f
        val width = view.width.toFloat()
        val height = view.height.toFloat()
        // With tint 1, full expansion and ownerAlpha 0.5, the body alpha is round(28 × 0.5) = 14
        // out of 255.
        bodyPaint.alpha = (28 * tintFactor() * expansion * ownerAlpha).roundToInt()
        canvas.drawRect(0f, 0f, width, height, bodyPaint)
        // The edge fades in over the first quarter of expansion. At 0.1 with ownerAlpha 0.5, the
        // alpha is round(255 × 0.4 × 0.5) = 51.
        edgePaint.alpha = (255 * (expansion * 4f).coerceAtMost(1f) * ownerAlpha).roundToInt()
        canvas.drawRect(0f, 0f, width, edgeDepth, edgePaint)
    }

    private data class EdgeKey(val height: Int, val night: Boolean)

    private companion object {
        // Split-shade helper states.
        const val NOTIFICATIONS = 1
        /**
         * A helper in SLIDING is between panes, and the drag fraction measures the move away from
         * stateOnDown.
         */
        const val SLIDING = 2

        /**
         * Resolves a name relative to the com.android.systemui package through the given loader.
         */
        fun findSystemUiClass(loader: ClassLoader, className: String): Class<*> =
            DexSymbols.findClass("com.android.systemui.$className", false, loader)
    }
}
