package net.renvezo.galaxyglass

import android.app.Activity
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import com.android.wm.shell.pip.PipMediaController
import com.android.wm.shell.pip.phone.PhonePipMenuController
import com.android.wm.shell.pip.phone.PipMenuView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The media session's side of a seek: the positions the session was asked to seek to. */
@Implements(MediaController.TransportControls::class)
class RecordedSeeks {
    @Implementation
    fun seekTo(position: Long) {
        positions += position
    }

    companion object {
        val positions = mutableListOf<Long>()
    }
}

/** The PiP menu's playback bar as it joins the shell's PiP menu. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordedSeeks::class])
class PipTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val media = PipMediaController()
    private val menuView = PipMenuView(activity, PhonePipMenuController(media))
    private val menu = menuView.getChildAt(0) as ViewGroup
    private val seeks = RecordedSeeks.positions
    private val down = SystemClock.uptimeMillis()

    @Before
    fun setUp() {
        seeks.clear()
        activity.setContentView(menuView, ViewGroup.LayoutParams(480, 270))
        idle()
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** A session of two minutes at 30 s, with the given state and actions. */
    private fun session(state: Int = PlaybackState.STATE_PAUSED, actions: Long = PlaybackState.ACTION_SEEK_TO) =
        MediaController(activity, MediaSession(activity, "player").sessionToken).also {
            shadowOf(it).setPlaybackState(playback(state, actions))
            shadowOf(it).setMetadata(MediaMetadata.Builder().putLong(MediaMetadata.METADATA_KEY_DURATION, 120_000).build())
        }

    private fun playback(state: Int, actions: Long = PlaybackState.ACTION_SEEK_TO) =
        PlaybackState.Builder().setState(state, 30_000, 1f, SystemClock.elapsedRealtime()).setActions(actions).build()

    /** The shell shows the menu for a session; the bar joins it as the menu's pre-draw does. */
    private fun show(session: MediaController, hideDelay: Int = 5_000): Pair<GlassPipProgress, SeekBar> {
        media.setActiveMediaController(session)
        menuView.showMenu(hideDelay)
        val progress = GlassPipProgress.attach(menu, null) { true }!!
        progress.updateVisibility()
        idle()
        return progress to menu.getChildAt(menu.childCount - 1) as SeekBar
    }

    /** A touch of the stroke in the menu view's coordinates: the bar spans x 12..468 on y 234..264. */
    private fun touch(action: Int, x: Float, y: Float = 249f) =
        MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)

    /** x in the menu view where the bar's track is at the fraction. */
    private fun at(fraction: Float) = 12 + 6 + 444 * fraction

    @Test
    fun playbackPositionFollowsTheSessionClock() {
        assertNull(PipPlaybackPosition(30_000, 1_000, 1f, false).positionAt(0, 5_000))
        assertNull(PipPlaybackPosition(-1, 1_000, 1f, false).positionAt(120_000, 5_000))
        // Paused: where the session left it, within the duration.
        assertEquals(120_000L, PipPlaybackPosition(130_000, 1_000, 1f, false).positionAt(120_000, 5_000))
        // Moving: on from the last update at the session's speed, within the duration.
        assertEquals(4_000L, PipPlaybackPosition(1_000, 1_000, 1.5f, true).positionAt(120_000, 3_000))
        assertEquals(120_000L, PipPlaybackPosition(119_000, 1_000, 2f, true).positionAt(120_000, 3_000))
        assertEquals(0L, PipPlaybackPosition(1_000, 1_000, -2f, true).positionAt(120_000, 3_000))
        // A clock behind the update does not run the position back.
        assertEquals(5_000L, PipPlaybackPosition(5_000, 3_000, 1f, true).positionAt(120_000, 2_000))
    }

    @Test
    fun barShowsWhereThePlaybackIs() {
        val session = session(PlaybackState.STATE_PLAYING)
        val (_, bar) = show(session)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(250, bar.progress)

        // It follows the playing session on its 250 ms ticks: 1.2 s later it is past 31 s of 120 s.
        idle(1_200)
        assertEquals(259f, bar.progress.toFloat(), 1f)

        // A session in error has no position to show.
        shadowOf(session).executeOnPlaybackStateChanged(playback(PlaybackState.STATE_ERROR))
        idle()
        assertEquals(View.GONE, bar.visibility)
    }

    @Test
    fun dragSeeksOnceOnReleaseAndKeepsTheMenuOpen() {
        val (progress, bar) = show(session(), hideDelay = 1_000)

        assertTrue(progress.beginSeekGesture(touch(MotionEvent.ACTION_DOWN, at(.25f))))
        idle(800)
        progress.deliverSeekGesture(touch(MotionEvent.ACTION_MOVE, at(.5f)), false)
        idle(800)
        assertEquals(500, bar.progress)
        assertEquals(emptyList<Long>(), seeks)
        // The stroke pushed the menu's hide back past its first second.
        assertEquals(1f, menu.alpha)

        progress.deliverSeekGesture(touch(MotionEvent.ACTION_UP, at(.75f)), false)
        assertEquals(listOf(90_000L), seeks)
    }

    @Test
    fun seekIsDroppedWhenTheStrokeIsCancelledOrTheSessionChanges() {
        val (progress, _) = show(session())

        assertTrue(progress.beginSeekGesture(touch(MotionEvent.ACTION_DOWN, at(.25f))))
        progress.deliverSeekGesture(touch(MotionEvent.ACTION_MOVE, at(.5f)), false)
        progress.deliverSeekGesture(touch(MotionEvent.ACTION_MOVE, at(.5f)), true)

        assertTrue(progress.beginSeekGesture(touch(MotionEvent.ACTION_DOWN, at(.25f))))
        // Another app's session becomes the PiP one while the bar is held.
        media.setActiveMediaController(session())
        idle(250)
        progress.deliverSeekGesture(touch(MotionEvent.ACTION_UP, at(.75f)), false)

        assertEquals(emptyList<Long>(), seeks)
    }

    @Test
    fun strokesStartOnlyOnTheBarOfAShownSeekableMenu() {
        val (progress, bar) = show(session(), hideDelay = 1_000)
        // Above the bar, on the video.
        assertFalse(progress.beginSeekGesture(touch(MotionEvent.ACTION_DOWN, at(.5f), y = 200f)))

        // Once the menu hid itself, its touches are off.
        idle(1_000)
        assertFalse(progress.beginSeekGesture(touch(MotionEvent.ACTION_DOWN, at(.5f))))

        // A session that cannot seek shows its position on a disabled bar.
        media.setActiveMediaController(session(actions = 0))
        menuView.showMenu(5_000)
        progress.updateVisibility()
        assertFalse(bar.isEnabled)
        assertFalse(progress.beginSeekGesture(touch(MotionEvent.ACTION_DOWN, at(.5f))))
        assertEquals(emptyList<Long>(), seeks)
    }
}
