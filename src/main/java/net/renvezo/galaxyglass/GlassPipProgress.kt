/*
 * Adds a thin seek bar along the bottom of a picture-in-picture menu container and keeps it in
 * step with the media session that the menu's controller holder currently selects. attach climbs
 * from a view to the menu view, reads its container, action row and controller holder through
 * declared fields, and builds an instance only when all of them fit. While active, a 250 ms tick
 * re-reads the selected controller, rebinds a MediaController.Callback when the session token
 * changes, and renders position, enabled state and vertical placement. Gestures from
 * GlassPipSeekInput are gated by acceptsSeekGesture and shifted into bar coordinates before
 * dispatch, and bar drags end in seekTo. close reposts itself to the main handler, then
 * unregisters input, stops the tick and removes the bar.
 */
package net.renvezo.galaxyglass

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.SeekBar
import java.lang.reflect.Field
import java.lang.reflect.Method
import kotlin.math.roundToInt
import net.renvezo.galaxyglass.compat.compatibleDeclaredField
import net.renvezo.galaxyglass.compat.compatibleDeclaredMethod

/**
 * The constructor is private, so instances come only from attach, after every field and method
 * handle has been resolved.
 */
class GlassPipProgress private constructor(
    private val ownerView: ViewGroup,
    private val menu: FrameLayout,
    private val actions: View,
    private val mediaOwner: Any,
    private val controllerField: Field,
    private val main: Handler,
    private val allowed: () -> Boolean,
    private val input: GlassPipSeekInput?,
    private val allowTouches: Field,
    private val allowTimeout: Field,
    private val deferMenuHide: Method,
) {
    companion object {
        private const val UPDATE_INTERVAL_MS = 250L
        /**
         * Matched by exact class name against each ancestor's runtime class.
         */
        private val menuTypes = setOf(
            "com.android.wm.shell.pip.phone.PipMenuView",
            "com.android.wm.shell.pip2.phone.PipMenuView",
        )

        /**
         * Returns null when no ancestor matches, the menu has no handler, the call is off that
         * handler's looper, a field is missing or has the wrong type, or the action row is outside
         * the container; thrown exceptions are logged by class name only.
         */
        fun attach(root: View, input: GlassPipSeekInput?, allowed: () -> Boolean): GlassPipProgress? {
            // The walk starts at root's parent, so root itself is never taken as the menu.
            val ownerView = generateSequence(root.parent as? View) { it.parent as? View }
                .firstOrNull { it.javaClass.name in menuTypes } as? ViewGroup ?: return null
            val main = ownerView.handler ?: return null
            // The constructor adds a child view and registers input, so it must run on the menu's
            // own thread.
            if (main.looper != Looper.myLooper()) return null
            return runCatching {
                // Reach into the PiP menu view for its container, actions and media controller holder.
                val menu = ownerView.javaClass.compatibleDeclaredField("mMenuContainer")
                    .get(ownerView) as? FrameLayout ?: return null
                val actions = ownerView.javaClass.compatibleDeclaredField("mActionsGroup")
                    .get(ownerView) as? View ?: return null
                val presenter = ownerView.javaClass.compatibleDeclaredField("mController")
                    .get(ownerView) ?: return null
                val owner = presenter.javaClass.compatibleDeclaredField("mMediaController")
                    .get(presenter) ?: return null
                val controller = owner.javaClass.compatibleDeclaredField("mMediaController")
                // Checking the declared type up front lets later reads treat a non-controller
                // value as simply absent.
                if (controller.type != MediaController::class.java) return null
                // bottomMargin maps the action row into the container's coordinates, which
                // offsetDescendantRectToMyCoords allows only for descendants.
                val actionsAreInMenu = generateSequence(actions.parent as? View) { it.parent as? View }
                    .any { it === menu }
                if (!actionsAreInMenu) return null
                GlassPipProgress(ownerView, menu, actions, owner, controller, main, allowed, input,
                    ownerView.javaClass.compatibleDeclaredField("mAllowTouches"),
                    ownerView.javaClass.compatibleDeclaredField("mAllowMenuTimeout"),
                    ownerView.javaClass.compatibleDeclaredMethod("repostDelayedHide", Int::class.java)
                )
            }.getOrElse {
                HookEntry.log("GLASS_PIP_PROGRESS_UNAVAILABLE ${it.javaClass.simpleName}")
                null
            }
        }
    }

    private val bar = PlaybackBar(menu.context)
    private val actionBounds = Rect()
    private val touchBounds = Rect()
    /**
     * Re-posted by updateSession every interval while active; removed in suspendUpdates.
     */
    private val tick = Runnable { updateSession() }

    private var controller: MediaController? = null
    /**
     * Identity of this object is how callbacks from a replaced binding recognise themselves as
     * stale.
     */
    private var callback: MediaController.Callback? = null
    private var playback: PlaybackState? = null
    private var duration = 0L
    private var dragging = false
    /**
     * Session that was bound when a drag began; release seeks only if the same session is still
     * bound.
     */
    private var dragSession: MediaSession.Token? = null
    /**
     * Mirrors the last result of updateVisibility and gates ticking, rendering and seeking.
     */
    private var active = false

    init {
        val side = bar.dp(12)
        val lift = bar.dp(6)
        menu.addView(
            bar,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                bar.dp(30),
                Gravity.BOTTOM,
            ).apply {
                setMargins(side, 0, side, lift)
            },
        )
        bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                dragging = true
                dragSession = controller?.sessionToken
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                dragging = false
                // A cancelled gesture or a session switch mid-drag ends the drag without seeking.
                if (!bar.cancelled &&
                    dragSession == controller?.sessionToken
                ) seek(seekBar.progress)
                dragSession = null
                render()
            }

            // Non-drag user changes, such as key or accessibility adjustments, seek at once; drags
            // wait for release.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                bar.invalidate()
                if (fromUser && !dragging) seek(progress)
            }
        })
        input?.register(ownerView, this)
    }

    /**
     * Reads mAllowTouches through its field on every call, so the menu's current touch policy
     * always applies.
     */
    public fun acceptsSeekGesture(): Boolean = Looper.myLooper() == main.looper &&
        active &&
        allowed() &&
        bar.isShown &&
        bar.isEnabled &&
        menu.alpha > 0.0f &&
        allowTouches.getBoolean(ownerView)

    public fun beginSeekGesture(event: MotionEvent): Boolean {
        if (!acceptsSeekGesture()) return false
        locateSeekBar()
        // Bounds are half-open in ownerView coordinates: a bar at left 40, right 240 accepts x 40
        // up to 239.
        if (event.x < touchBounds.left || event.x >= touchBounds.right ||
            event.y < touchBounds.top || event.y >= touchBounds.bottom
        ) return false
        return deliverSeekGesture(event, false)
    }

    /**
     * Works on a copy shifted into bar-local space: with touchBounds at (40, 200), a touch at
     * (100, 215) reaches the bar as (60, 15).
     */
    public fun deliverSeekGesture(event: MotionEvent, cancel: Boolean): Boolean {
        locateSeekBar()
        val forwarded = MotionEvent.obtain(event)
        try {
            forwarded.offsetLocation(-touchBounds.left.toFloat(), -touchBounds.top.toFloat())
            if (cancel) forwarded.action = MotionEvent.ACTION_CANCEL
            // While mAllowMenuTimeout is true, every forwarded event calls repostDelayedHide with
            // 2_000.
            if (allowTimeout.getBoolean(ownerView)) deferMenuHide.invoke(ownerView, 2_000)
            return bar.dispatchTouchEvent(forwarded)
        } finally {
            // Recycled in finally so the copy is released even if dispatch throws.
            forwarded.recycle()
        }
    }

    private fun locateSeekBar() {
        bar.getDrawingRect(touchBounds)
        // The offset applies only while the bar is still attached to the container; otherwise the
        // rect stays bar-local.
        if (bar.parent === menu) ownerView.offsetDescendantRectToMyCoords(bar, touchBounds)
    }

    /**
     * Requires a container of at least 112×84 dp; only changes of the result act, starting the
     * tick on entry and suspending it on exit.
     */
    public fun updateVisibility() {
        val visible = allowed() && menu.isShown && menu.alpha > 0.0f &&
            menu.width >= bar.dp(112) &&
            menu.height >= bar.dp(84)
        if (visible == active) return
        active = visible
        // Shown or not, the bar stays hidden until render finds a position.
        if (visible) updateSession() else suspendUpdates()
    }

    public fun close() {
        if (Looper.myLooper() != main.looper) {
            main.post { close() }
            return
        }
        active = false
        input?.unregister(ownerView)
        suspendUpdates()
        bar.setOnSeekBarChangeListener(null)
        menu.removeView(bar)
    }

    private fun suspendUpdates() {
        // Clears the pending tick, unbinds the controller, abandons any drag and hides the bar.
        main.removeCallbacks(tick)
        bind(null)
        dragging = false
        dragSession = null
        bar.visibility = View.GONE
    }

    private fun updateSession() {
        if (!active) return
        // updateVisibility may switch active off and suspend, hence the second check.
        updateVisibility()
        if (!active) return
        // A failed or non-controller read counts as no session and unbinds.
        val selected = runCatching { controllerField.get(mediaOwner) as? MediaController }.getOrNull()
        // Comparing tokens keeps the binding when a new controller object wraps the same session.
        if (selected?.sessionToken != controller?.sessionToken) bind(selected)
        render()
        main.postDelayed(tick, UPDATE_INTERVAL_MS)
    }

    private fun bind(selected: MediaController?) {
        // The old callback is unregistered before new state is set, and failures there are
        // ignored.
        callback?.let { runCatching { controller?.unregisterCallback(it) } }
        callback = null
        controller = selected
        playback = null
        duration = 0L
        if (selected == null) return
        val nextCallback = object : MediaController.Callback() {
            override fun onPlaybackStateChanged(state: PlaybackState?) {
                if (callback !== this) return
                playback = state
                render()
            }

            override fun onMetadataChanged(metadata: MediaMetadata?) {
                if (callback !== this) return
                duration = metadata?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0L
                render()
            }

            override fun onSessionDestroyed() {
                if (callback !== this) return
                duration = 0L
                playback = null
                render()
            }
        }
        callback = nextCallback
        val registered = runCatching {
            // Registers on the main handler so callbacks run on the same thread as the tick, then
            // seeds duration and state from the controller.
            selected.registerCallback(nextCallback, main)
            duration = selected.metadata?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0L
            playback = selected.playbackState
        }
        // On failure the callback is dropped, so later events from it would be ignored by the
        // identity checks.
        if (registered.isFailure) {
            runCatching { selected.unregisterCallback(nextCallback) }
            callback = null
        }
    }

    /**
     * Hides the bar unless active, with a position from the playback timeline and a usable bottom
     * margin.
     */
    private fun render() {
        val timeline = playback?.timeline()
        val position = timeline?.positionAt(duration, SystemClock.elapsedRealtime())
        val bottom = if (active && position != null) bottomMargin() else null
        if (position == null || bottom == null) {
            bar.visibility = View.GONE
            return
        }
        val layout = bar.layoutParams as FrameLayout.LayoutParams
        if (layout.bottomMargin != bottom) {
            layout.bottomMargin = bottom
            bar.layoutParams = layout
        }
        // playback is non-null here because position was derived from it.
        val canSeek = (playback!!.actions and PlaybackState.ACTION_SEEK_TO) != 0L
        if (bar.isEnabled != canSeek) bar.isEnabled = canSeek
        if (!dragging) {
            // Skipped while dragging so the thumb follows the finger; position 30 000 of 120 000
            // ms with max 1 000 gives 250.
            bar.progress = (position.toDouble() / duration * bar.max).roundToInt()
        }
        bar.visibility = View.VISIBLE
    }

    // Lifts the bar above the action row when they would overlap; null when there is no room left.
    private fun bottomMargin(): Int? {
        val height = bar.dp(30)
        val lift = bar.dp(6)
        val barBottom = menu.height - lift
        // A hidden or zero-height action row leaves the bar at its default lift.
        if (!actions.isShown || actions.height == 0) return lift
        actions.getDrawingRect(actionBounds)
        menu.offsetDescendantRectToMyCoords(actions, actionBounds)
        // There is no overlap when the bar's span [barBottom - height, barBottom] lies
        // wholly below the action row's bottom or wholly above its top.
        if (barBottom - height >= actionBounds.bottom || barBottom <= actionBounds.top) {
            return lift
        }
        // With density 1, container height 400 and row [330, 380], the span [364, 394] overlaps,
        // so margin is 400 - 330 + 6 = 76, leaving the bar bottom 6 px above the row.
        val margin = menu.height - actionBounds.top + lift
        // The lifted bar's top must still be at least 46 dp from the container top; in the example
        // 294 qualifies, otherwise null hides the bar.
        return margin.takeIf { actionBounds.top - lift - height >= bar.dp(46) }
    }

    private fun seek(progress: Int) {
        // Conditions are rechecked at seek time because a drag can outlive the state it began
        // with.
        val selected = controller ?: return
        val state = playback ?: return
        if (!active || !allowed() || duration <= 0L ||
            (state.actions and PlaybackState.ACTION_SEEK_TO) == 0L ||
            (runCatching { controllerField.get(mediaOwner) as? MediaController }.getOrNull()
                ?.sessionToken) != selected.sessionToken
        ) return
        // Maps progress back to milliseconds: 250 of 1 000 over 120 000 ms seeks to 30 000.
        runCatching { selected.transportControls.seekTo((progress.toDouble() / bar.max * duration).toLong()) }
    }

    /**
     * NONE and ERROR give no timeline, which hides the bar; playing, fast-forwarding and rewinding
     * are passed as moving.
     */
    private fun PlaybackState.timeline(): PipPlaybackPosition? = when (state) {
        PlaybackState.STATE_NONE, PlaybackState.STATE_ERROR -> null
        else -> PipPlaybackPosition(
            position,
            lastPositionUpdateTime,
            playbackSpeed,
            state == PlaybackState.STATE_PLAYING ||
                state == PlaybackState.STATE_FAST_FORWARDING ||
                state == PlaybackState.STATE_REWINDING,
        )
    }

    /**
     * A SeekBar without background or thumb that draws its own track while keeping SeekBar touch
     * handling.
     */
    private class PlaybackBar(context: Context) : SeekBar(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            strokeCap = Paint.Cap.ROUND
        }
        private var loggedDraw = false
        /**
         * Set before super.onTouchEvent, so onStopTrackingTouch sees whether the ending event was
         * ACTION_CANCEL.
         */
        public var cancelled = false
            private set

        init {
            visibility = View.GONE
            // Gives progress a resolution of a thousand steps over the whole duration.
            max = 1_000
            background = null
            thumb = null
            thumbOffset = 0
            setPadding(dp(6), 0, dp(6), 0)
            // Loads the label from the module package's resources and falls back to a fixed
            // English string if that fails.
            contentDescription = runCatching {
                context.createPackageContext("net.renvezo.galaxyglass", 0)
                    .getText(R.string.glass_pip_playback_position)
            }.getOrDefault("Playback position")
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            cancelled = event.actionMasked == MotionEvent.ACTION_CANCEL
            return super.onTouchEvent(event)
        }

        /**
         * Replaces SeekBar drawing entirely: an underlay 2 dp wider than the stroke, the track,
         * then the filled part from the start edge to progress.
         */
        override fun onDraw(canvas: Canvas) {
            val start = paddingLeft.toFloat()
            val end = (width - paddingRight).toFloat()
            if (end <= start) return
            val y = height / 2f + dp(4)
            val active = isEnabled && (isPressed || isFocused)
            val stroke = dp(if (active) 5 else 3).toFloat()
            val rightToLeft = layoutDirection == View.LAYOUT_DIRECTION_RTL
            // In right-to-left layouts the fill grows from the right edge, so progress 250 of 1
            // 000 on a 200 px track sits 50 px in from the right.
            val fillStart = if (rightToLeft) end else start
            val fillEnd = if (rightToLeft) start else end
            val position = fillStart + (fillEnd - fillStart) * (progress.toFloat() / max)

            paint.color = 0x78051220
            paint.strokeWidth = stroke + dp(2)
            canvas.drawLine(start, y, end, y, paint)
            paint.color = 0x72e6edf4
            paint.strokeWidth = stroke
            canvas.drawLine(start, y, end, y, paint)
            paint.color = 0xffedf3f8.toInt()
            if (progress > 0) canvas.drawLine(fillStart, y, position, y, paint)
            if (active) canvas.drawCircle(position, y, dp(4).toFloat(), paint)
            // Logs only the first draw of each bar.
            if (!loggedDraw) {
                loggedDraw = true
                HookEntry.log("GLASS_PIP_PROGRESS_DRAWN")
            }
        }

        /**
         * Pressed and focused changes alter stroke width and the dot, so they force a redraw.
         */
        override fun drawableStateChanged() {
            super.drawableStateChanged()
            invalidate()
        }

        /**
         * Rounds to whole pixels: at density 2.75, 12 dp becomes 33 px.
         */
        public fun dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()
    }
}
