/*
 * Holds the capture settings shared by the toolbar and dialog glass, notifies registered listeners
 * on any change, and reports READY, OFF or DRAWN status on the worker.
 */
package net.renvezo.galaxyglass

import android.content.Context
import java.util.concurrent.Executor

/** Shared capture-owned state so each target reads identical config once per change. */
class GlassCaptureRuntime(val context: Context, private val worker: Executor) {
  var enabled = false
    private set
  var strength = 0
    private set
  var tint = 50
    private set
  private val listeners = mutableListOf<() -> Unit>()
  private var reported = false

  /**
   * Tint 50 gives 1.0 for both stockTransparency and faceTint; tint 100 gives 0.5 and 1.65.
   */
  val stockTransparency: Float
    get() = 1.5f - tint / 100f

  val faceTint: Float
    get() = 0.35f + tint * 1.3f / 100f

  fun onOptionsChanged(listener: () -> Unit) {
    listeners += listener
  }

  fun update(enabled: Boolean, strength: Int, tint: Int) {
    // Zero strength counts as disabled; an unchanged triple returns before listeners run.
    val nextEnabled = enabled && strength > 0
    val nextTint = GlassAppearance.tintPercent(tint)
    if (
      this.enabled == nextEnabled &&
      this.strength == strength &&
      this.tint == nextTint
    ) {
      return
    }
    val presenceChanged = this.enabled != nextEnabled
    this.enabled = nextEnabled
    this.strength = strength
    this.tint = nextTint
    if (presenceChanged) {
      // Clearing reported lets the first didDraw after each on/off switch report DRAWN again.
      reported = false
      report(if (nextEnabled) "READY" else "OFF")
    }
    listeners.forEach { it() }
  }

  fun didDraw() {
    if (reported) return
    reported = true
    report("DRAWN")
  }

  private fun report(state: String) {
    worker.execute {
      HostStatus.reportFeature(context, "glass_capture_controls", state, "", BuildConfig.VERSION_CODE)
    }
  }
}
