/*
 * Samples the wallpaper behind a view's bounds into a half-resolution bitmap and hands it out as a
 * BitmapShader mapped into any view's local coordinates. update maps the view bounds to screen
 * space, pads and clips them to the display, and restarts sampling when that crop changes. Reads
 * are posted as Choreographer frame callbacks, run on the worker executor, and finish in complete
 * on the main handler; running keeps at most one read in flight. An epoch counter discards reads
 * overtaken by a pause or wallpaper change, and publish swaps texture and shader and then invokes
 * changed.
 */
package net.renvezo.galaxyglass

import android.app.KeyguardManager
import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Picture
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.os.Handler
import android.os.PowerManager
import android.os.Trace
import android.view.Choreographer
import android.view.View
import android.view.WindowManager
import java.lang.ref.WeakReference
import java.util.concurrent.Executor
import kotlin.math.ceil
import net.renvezo.galaxyglass.compat.DexSymbols

internal class GlassDockWallpaper(
    view: View,
    private val main: Handler,
    private val worker: Executor,
    private val reader: Reader,
    private val changed: () -> Unit,
) {
    /**
     * Held weakly; once the view is gone, update clears and capture pauses.
     */
    private val host = WeakReference(view)

    private val choreographer = Choreographer.getInstance()
    private val cadence = GlassBackdropCadence()
    private val sample = Choreographer.FrameCallback { capture() }
    /**
     * 44 dp rounded up to pixels, e.g. density 2.75 gives 121 px of margin around the sampled
     * area.
     */
    private val padding = ceil(44f * view.resources.displayMetrics.density).toInt()
    /**
     * Scratch objects reused by update and shaderFor, both main-thread calls, so no allocation per
     * frame.
     */
    private val localToScreen = Matrix()
    private val screenToLocal = Matrix()
    private val shaderToLocal = Matrix()
    private val mappedBounds = RectF()
    private val nextCrop = Rect()

    private var region: Region? = null
    private var texture: Bitmap? = null
    private var shader: BitmapShader? = null

    /**
     * Read on the worker thread; bumped by pause and by wallpaper changes, and any read whose
     * snapshot no longer matches is dropped.
     */
    @Volatile
    private var epoch = 0L
    private var paused = false
    private var requested = false
    /**
     * One-shot allowance: a single Unavailable read is retried before the texture is dropped;
     * success, Unchanged and dirty restore it.
     */
    private var retry = false
    private var running = false
    /**
     * Cached result of reader.isLive; null means unknown and makes the next capture query it
     * again.
     */
    private var live: Boolean? = null
    private var unavailable = false
    private var motionReported = false

    val hasTexture: Boolean
        get() = shader != null

    fun update(bounds: Rect) {
        val panel = host.get()
        if (panel == null || bounds.isEmpty) {
            clear()
            return
        }
        // Keeps region and texture, so becoming visible again only needs the dirty below.
        if (!visible(panel)) {
            pause()
            return
        }

        val wasPaused = paused
        paused = false
        val windowManager = panel.context.getSystemService(WindowManager::class.java)
        // Without a window manager the call returns and leaves all state untouched.
        val display = windowManager?.maximumWindowMetrics?.bounds ?: return
        localToScreen.reset()
        panel.transformMatrixToGlobal(localToScreen)
        mappedBounds.set(bounds)
        localToScreen.mapRect(mappedBounds)
        val width = display.width()
        val height = display.height()
        // E.g. mapped (10.2, 1900.5, 1070.7, 2200) rounds out to (10, 1900, 1071, 2200), pads by
        // 121 to (-111, 1779, 1192, 2321) and clips on 1080x2400 to (0, 1779, 1080, 2321).
        mappedBounds.roundOut(nextCrop)
        nextCrop.inset(-padding, -padding)
        if (!nextCrop.intersect(0, 0, width, height)) {
            clear()
            return
        }

        val current = region
        if (
            current == null ||
            current.width != width ||
            current.height != height ||
            current.crop != nextCrop
        ) {
            // clear pauses, so paused is reset before sampling the new region.
            clear()
            paused = false
            region = Region(width, height, Rect(nextCrop))
            dirty()
        } else if (wasPaused) {
            dirty()
        }
    }

    /**
     * No-op until update has set a region; a wallpaper change also invalidates in-flight reads and
     * forces a fresh live check.
     */
    fun dirty(wallpaperChanged: Boolean = false) {
        if (region == null) return
        if (wallpaperChanged) {
            epoch += 1L
            live = null
        }
        requested = true
        retry = true
        cadence.reset()
        schedule(0L)
    }

    /**
     * Maps texture pixels to screen crop to view-local space; e.g. a 1080-wide crop over a
     * 540-wide texture scales by 2. The single shader's local matrix is overwritten on every call.
     */
    fun shaderFor(view: View): BitmapShader? {
        val source = texture ?: return null
        val crop = region?.crop ?: return null
        val current = shader ?: return null
        localToScreen.reset()
        view.transformMatrixToGlobal(localToScreen)
        // A non-invertible view transform, such as a zero scale, yields no shader.
        if (!localToScreen.invert(screenToLocal)) return null
        shaderToLocal.setScale(
            crop.width().toFloat() / source.width,
            crop.height().toFloat() / source.height,
        )
        shaderToLocal.postTranslate(crop.left.toFloat(), crop.top.toFloat())
        shaderToLocal.postConcat(screenToLocal)
        current.setLocalMatrix(shaderToLocal)
        return current
    }

    fun clear() {
        if (region == null) return
        pause()
        region = null
        publish(null)
    }

    /**
     * Idempotent; a read already running is left to finish and its result is discarded by the
     * epoch check.
     */
    private fun pause() {
        if (paused) return
        paused = true
        epoch += 1L
        requested = false
        retry = false
        choreographer.removeFrameCallback(sample)
    }

    /**
     * While a read runs, complete reschedules instead; removing first leaves at most one pending
     * callback.
     */
    private fun schedule(delay: Long) {
        if (paused || running) return
        choreographer.removeFrameCallback(sample)
        choreographer.postFrameCallbackDelayed(sample, delay)
    }

    private fun capture() {
        val currentRegion = region ?: return
        val panel = host.get()
        if (panel == null || !visible(panel)) {
            pause()
            return
        }

        // Main-thread state is snapshotted here because only epoch is safe to recheck from the
        // worker.
        val version = epoch
        val wallpaperLive = live
        val previous = texture
        // A dirty during the read sets this again, and complete then reschedules immediately.
        requested = false
        running = true
        worker.execute {
            val update = if (epoch == version) {
                readFrame(currentRegion, previous)
            } else {
                Update.Unavailable
            }
            // Queries the reader only when liveness is unknown and the read is still current.
            val nextLive = wallpaperLive ?: (epoch == version && reader.isLive())
            main.post { complete(version, nextLive, update) }
        }
    }

    private fun readFrame(region: Region, previous: Bitmap?): Update {
        Trace.beginSection("GlassDockWallpaper.sample")
        return try {
            val frame = reader.capture(region.width, region.height, region.crop)
                ?: return Update.Unavailable
            // Comparing against the texture from capture time lets identical frames be freed and
            // reported as Unchanged.
            if (frame.sameAs(previous)) {
                frame.recycle()
                Update.Unchanged
            } else {
                Update.Changed(frame)
            }
        } finally {
            Trace.endSection()
        }
    }

    private fun complete(version: Long, wallpaperLive: Boolean, update: Update) {
        running = false
        val panel = host.get()
        // Stale or invisible: the new bitmap is freed, and a pending request is rescheduled unless
        // paused.
        if (epoch != version || panel == null || !visible(panel)) {
            (update as? Update.Changed)?.bitmap?.recycle()
            if (requested) schedule(0L)
            return
        }

        live = wallpaperLive
        var active = true
        when (update) {
            is Update.Changed -> {
                // Logged once, on the first content change after a texture already existed.
                if (texture != null && !motionReported) {
                    motionReported = true
                    HookEntry.log("GLASS_HOME_DOCK_LIVE_UPDATED")
                }
                cadence.reset()
                retry = true
                publish(update.bitmap)
            }
            Update.Unchanged -> {
                // Identical frames count toward idling only when no fresh request is waiting.
                if (!requested) cadence.recordIdenticalFrame()
                retry = true
            }
            Update.Unavailable -> {
                active = false
                // First failure retries on the next frame if requested, else after 80 ms; a second
                // consecutive failure drops the texture and logs once.
                if (retry) {
                    retry = false
                    schedule(if (requested) 0L else 80L)
                } else {
                    publish(null)
                    if (!unavailable) {
                        unavailable = true
                        HookEntry.log("GLASS_HOME_DOCK_WALLPAPER_UNAVAILABLE")
                    }
                }
            }
        }

        // Sampling continues while a request is pending, the wallpaper is live, or the cadence is
        // not idle; otherwise it stops until dirty.
        if (active && (requested || wallpaperLive || !cadence.isIdle)) {
            schedule(cadence.delayMillis(panel.display?.refreshRate))
        }
    }

    private fun publish(frame: Bitmap?) {
        // Avoids calling changed when there is nothing to clear.
        if (texture == null && frame == null) return
        texture = frame
        shader = frame?.let {
            // CLAMP repeats edge pixels outside the crop, and linear filtering smooths the roughly
            // 2x upscale.
            BitmapShader(it, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
                setFilterMode(BitmapShader.FILTER_MODE_LINEAR)
            }
        }
        changed()
    }

    private fun visible(view: View): Boolean =
        view.isAttachedToWindow &&
            view.isShown &&
            view.hasWindowFocus() &&
            view.isHardwareAccelerated

    /**
     * Resolves the window manager service and screenshotWallpaper through reflection once; the
     * init check makes construction throw if the method does not return a Bitmap.
     */
    internal class Reader(context: Context) {
        private val power = context.getSystemService(PowerManager::class.java)
        private val keyguard = context.getSystemService(KeyguardManager::class.java)
        private val wallpapers = WallpaperManager.getInstance(context)
        private val service = DexSymbols.findClass("android.view.WindowManagerGlobal")
            .getMethod("getWindowManagerService")
            .invoke(null)
        private val screenshot = DexSymbols.findClass("android.view.IWindowManager")
            .getMethod("screenshotWallpaper")

        init {
            check(screenshot.returnType == Bitmap::class.java)
        }

        /**
         * Any failure reads as a static wallpaper.
         */
        fun isLive(): Boolean = runCatching { wallpapers.wallpaperInfo != null }.getOrDefault(false)

        fun capture(width: Int, height: Int, crop: Rect): Bitmap? =
            runCatching {
                // Reads only when the screen is interactive and the keyguard is known unlocked; a
                // missing service gives null.
                if (power?.isInteractive != true || keyguard?.isKeyguardLocked != false) {
                    return@runCatching null
                }
                val full = screenshot.invoke(service) as? Bitmap ?: return@runCatching null
                try {
                    // A screenshot not matching the display size, such as after rotation, becomes
                    // Unavailable; full is recycled in every case after cropping.
                    if (full.width != width || full.height != height) return@runCatching null
                    cropTexture(full, crop)
                } finally {
                    full.recycle()
                }
            }.getOrNull()
    }

    private sealed interface Update {
        data object Unchanged : Update
        data object Unavailable : Update
        data class Changed(val bitmap: Bitmap) : Update
    }

    /**
     * Compared by value in update, so a change in display size or crop rebuilds state.
     */
    private data class Region(val width: Int, val height: Int, val crop: Rect)

    companion object {
        // Copies the crop into a half-resolution texture.
        internal fun cropTexture(source: Bitmap, crop: Rect): Bitmap {
            // Rounds up, so a 1080x543 crop gives 540x272.
            val output = Rect(0, 0, (crop.width() + 1) / 2, (crop.height() + 1) / 2)
            val pixels = Picture()
            val canvas = pixels.beginRecording(output.width(), output.height())
            try {
                canvas.drawBitmap(source, crop, output, Paint(Paint.FILTER_BITMAP_FLAG))
            } finally {
                pixels.endRecording()
            }
            return Bitmap.createBitmap(
                pixels,
                output.width(),
                output.height(),
                Bitmap.Config.ARGB_8888,
            )
        }
    }
}
