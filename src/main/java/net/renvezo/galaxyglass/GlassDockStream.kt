package net.renvezo.galaxyglass

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.os.Handler
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import java.lang.ref.WeakReference
import java.util.concurrent.Executor
import kotlin.math.ceil

/**
 * Shows the dock's glass through [GlassDockRenderer]: its output goes to a TextureView placed
 * under the dock's icons, with the glass face drawn over it, and its input is fed with the
 * wallpaper under the dock, read the way [GlassDockWallpaper] reads it. The renderer runs on the
 * main thread; only the wallpaper is read and drawn into the input on the worker.
 *
 * [supported] is true from the renderer's start, and [ownsPlate] once its first frame is drawn;
 * both stay true while a close after a transition keeps that frame. Where the renderer cannot
 * start or the wallpaper cannot be read, both are false and the dock keeps its own sampler and
 * lens.
 */
internal class GlassDockStream(
    host: RelativeLayout,
    private val main: Handler,
    private val worker: Executor,
    private val material: GlassMaterial,
    private val changed: () -> Unit,
) : TextureView.SurfaceTextureListener {
    private val host = WeakReference(host)
    private val density = host.resources.displayMetrics.density
    /**
     * Margin read around the dock, the same 44 dp as the sampler's, so the bevel's outward samples
     * stay inside the input.
     */
    private val padding = ceil(44f * density).toInt()
    private val reader = runCatching { GlassDockWallpaper.Reader(host.context) }.getOrNull()
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val localToScreen = Matrix()
    private val mapped = RectF()
    private val bounds = Rect()
    /** The dock on screen as last drawn, and the same rounded out to whole pixels. */
    private val screen = RectF()
    private val area = Rect()
    /** The screen area whose wallpaper the renderer's current frame holds. */
    private val crop = Rect()
    private var corner = 0f
    private var strength = 0
    private var dark = false

    private var output: TextureView? = null
    private var face: View? = null
    private var surface: SurfaceTexture? = null
    private var target: Surface? = null
    private var renderer: GlassDockRenderer? = null
    private var input: Surface? = null
    private var inputWidth = 0
    private var inputHeight = 0

    /**
     * Volatile because the worker compares it against a snapshot. Every increment marks in-flight
     * reads as stale.
     */
    @Volatile
    private var epoch = 0L
    private var running = false
    private var requested = false
    private var reread = false
    private var framed = false
    // A renderer that failed once is not started again by this stream.
    private var failed = false

    var supported = false
        private set

    val ownsPlate: Boolean
        get() = supported && framed

    fun update(bounds: Rect, corner: Float, strength: Int, dark: Boolean) {
        val view = host.get() ?: return
        if (reader == null || failed || bounds.isEmpty) return
        this.corner = corner
        this.strength = strength
        this.dark = dark
        if (output == null || this.bounds != bounds) {
            this.bounds.set(bounds)
            place(view)
        }
        face?.invalidate()
        // A refresh, focus change or new wallpaper reads the wallpaper again even if the dock
        // has not moved.
        reread = true
        // After a close that kept the views, their surface is still there to start on; start
        // aligns itself.
        val texture = surface
        if (renderer == null && texture != null) start(texture) else align()
    }

    /** Follows the dock's current spot on screen; called before every frame. */
    fun align() {
        val view = host.get() ?: return
        val active = renderer ?: return
        localToScreen.reset()
        view.transformMatrixToGlobal(localToScreen)
        mapped.set(bounds)
        localToScreen.mapRect(mapped)
        // Most frames leave the dock where it was, and the renderer keeps its last draw.
        if (mapped == screen && !reread) return
        screen.set(mapped)
        screen.roundOut(area)
        // Once the dock leaves the area read last, the wallpaper under it is read again.
        if (reread || !crop.contains(area)) capture(view)
        reread = false
        draw(active, false)
    }

    /**
     * Stops the renderer. After a transition the views keep its last frame, so the home screen
     * shows its glass when it comes back, until the next update starts the renderer again.
     */
    fun close(afterTransition: Boolean = false) {
        stop()
        if (afterTransition && framed) return
        supported = false
        framed = false
        crop.setEmpty()
        screen.setEmpty()
        val view = host.get()
        output?.let { view?.removeView(it) }
        face?.let { view?.removeView(it) }
        output = null
        face = null
        surface = null
    }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        surface = texture
        // This runs inside the host's draw, where a failed start must not remove the views.
        main.post { if (surface === texture) start(texture) }
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = Unit

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        surface = null
        val wasSupported = supported
        // The views stay: this runs while they are detached, and the dock's own stop removes them.
        stop()
        supported = false
        framed = false
        if (wasSupported) changed()
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit

    private fun stop() {
        epoch += 1L
        running = false
        requested = false
        renderer?.close()
        renderer = null
        input = null
        target?.release()
        target = null
    }

    private fun place(view: RelativeLayout) {
        val params = RelativeLayout.LayoutParams(bounds.width(), bounds.height()).apply {
            // RelativeLayout places children inside its padding, while bounds are in host
            // coordinates.
            leftMargin = bounds.left - view.paddingLeft
            topMargin = bounds.top - view.paddingTop
        }
        val current = output
        if (current != null) {
            current.layoutParams = params
            face?.layoutParams = RelativeLayout.LayoutParams(params)
            return
        }
        // Both go below the icons: the renderer's edge first, the glass face over it.
        output = TextureView(view.context).also {
            it.isOpaque = false
            it.surfaceTextureListener = this
            view.addView(it, 0, params)
        }
        face = Face(view.context).also { view.addView(it, 1, RelativeLayout.LayoutParams(params)) }
    }

    private fun start(texture: SurfaceTexture) {
        if (renderer != null || failed || bounds.isEmpty) return
        val next = GlassDockRenderer()
        var destination: Surface? = null
        // The input holds the dock and its margin at half resolution, as the sampler's crop does.
        inputWidth = (bounds.width() + padding * 2 + 1) / 2
        inputHeight = (bounds.height() + padding * 2 + 1) / 2
        try {
            destination = Surface(texture)
            input = next.start(destination, inputWidth, inputHeight)
        } catch (exception: Exception) {
            next.close()
            destination?.release()
            fail()
            return
        }
        renderer = next
        target = destination
        if (!supported) {
            supported = true
            changed()
        }
        reread = true
        align()
    }

    private fun capture(view: View) {
        val into = input ?: return
        val source = reader ?: return
        // One read at a time; a request made meanwhile runs when it completes.
        if (running) {
            requested = true
            return
        }
        val display = view.context.getSystemService(WindowManager::class.java)
            ?.maximumWindowMetrics?.bounds ?: return
        val width = display.width()
        val height = display.height()
        val region = Rect(area)
        // A negative inset grows the area by the margin before it is clamped to the display.
        region.inset(-padding, -padding)
        if (!region.intersect(0, 0, width, height)) return
        val version = epoch
        running = true
        worker.execute {
            val frame = if (epoch == version) source.capture(width, height, region) else null
            // Drawn in software, so the frame is queued to the renderer's input by the time
            // complete runs.
            val drawn = frame != null && runCatching {
                val canvas = into.lockCanvas(null)
                try {
                    canvas.drawBitmap(frame, null, Rect(0, 0, canvas.width, canvas.height), paint)
                } finally {
                    into.unlockCanvasAndPost(canvas)
                }
            }.isSuccess
            frame?.recycle()
            main.post { complete(version, region, drawn) }
        }
    }

    private fun complete(version: Long, region: Rect, drawn: Boolean) {
        if (epoch != version) return
        running = false
        val active = renderer ?: return
        if (!drawn) {
            // Without a wallpaper image the dock goes back to its sampler until the next update.
            close()
            changed()
            return
        }
        crop.set(region)
        draw(active, true)
        if (requested) {
            requested = false
            host.get()?.let { capture(it) }
        }
    }

    private fun draw(active: GlassDockRenderer, newFrame: Boolean) {
        // Before the first read there is no frame to map the dock into.
        if (crop.isEmpty || bounds.isEmpty) return
        // Input pixels per screen pixel. For example, a 1200 px wide crop in a 600 px input gives
        // 0.5.
        val scaleX = inputWidth / crop.width().toFloat()
        val scaleY = inputHeight / crop.height().toFloat()
        val shape = GlassDockRenderer.Shape(
            width = bounds.width(),
            height = bounds.height(),
            leftInSource = (screen.left - crop.left) * scaleX,
            topInSource = (screen.top - crop.top) * scaleY,
            screenScaleX = screen.width() / bounds.width() * scaleX,
            screenScaleY = screen.height() / bounds.height() * scaleY,
            sourceWidth = inputWidth,
            sourceHeight = inputHeight,
            corner = corner,
            density = density,
            strength = strength / 100f,
            dark = dark,
            edgeMix = 1f,
        )
        try {
            if (active.draw(shape, newFrame) && !framed) {
                framed = true
                face?.invalidate()
                changed()
            }
        } catch (exception: RuntimeException) {
            fail()
        }
    }

    private fun fail() {
        failed = true
        close()
        changed()
    }

    /** The glass face over the renderer's edge, drawn once the stream owns the plate. */
    private inner class Face(context: Context) : View(context) {
        override fun onDraw(canvas: Canvas) {
            if (!ownsPlate) return
            material.draw(canvas, 0f, 0f, width.toFloat(), height.toFloat(), corner, corner, strength, dark)
        }
    }
}
