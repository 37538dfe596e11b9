/*
 * Turns touches into a moving light point. Down and move set a full-strength pointer at screen
 * coordinates. Up and cancel fade its amount to zero over 210 ms, and clear() removes it at once.
 * Every change calls redraw so the owner can repaint with the current pointer.
 */
package net.renvezo.galaxyglass

import android.animation.ValueAnimator
import android.view.MotionEvent
import android.view.View
import android.view.animation.PathInterpolator

internal class GlassTouchLight(private val redraw: () -> Unit) {
    var pointer: GlassPointer? = null
        private set

    private var settle: ValueAnimator? = null

    fun touch(view: View, event: MotionEvent) {
        // Events on a view that has not been measured are ignored.
        if (view.width <= 0 || view.height <= 0) return
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // Cancels any running fade so that it cannot overwrite the new pointer.
                settle?.cancel()
                pointer = GlassPointer(event.rawX, event.rawY, 1f)
                redraw()
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // A release with no active pointer starts no fade.
                val current = pointer ?: return
                settle?.cancel()
                settle = ValueAnimator.ofFloat(current.amount, 0f).apply {
                    duration = 210L
                    interpolator = PathInterpolator(0.20f, 0.68f, 0.26f, 1f)
                    addUpdateListener {
                        val amount = it.animatedValue as Float
                        // Amounts of 0.005 and below drop the pointer, so the fade ends with no
                        // light left.
                        pointer =  if (amount > 0.005f) current.copy(amount = amount) else null
                        redraw()
                    }
                    start()
                }
            }
        }
    }

    fun clear() {
        settle?.cancel()
        settle = null
        // Redraws only when a pointer was actually removed.
        if (pointer == null) return
        pointer = null
        redraw()
    }
}
