/*
 * Tests the glass lighting. GlassMaterial.drawSurface is run on a Canvas that records a copy of
 * every paint handed to drawPath, so the tests can check the style, shader and stroke width of
 * each pass. GlassLightingRuntime is tested two ways. In one, a live logic object throws and the
 * bundled gradients are used instead. In the other, a package-replaced broadcast arrives for an
 * update that fails the module-key check, and the captured snapshot stays the same object.
 */
package net.renvezo.galaxyglass

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.net.Uri
import android.util.Log
import net.renvezo.galaxyglass.example.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class GlassLightingTest {
    /** The paths a surface paints, with the paint each one had. */
    private class Recorder : Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)) {
        val painted = mutableListOf<Paint>()

        override fun drawPath(path: Path, paint: Paint) {
            // Paint(paint) copies the paint as it was at this draw, so if the drawing code changes
            // a reused Paint later, the record stays correct.
            painted += Paint(paint)
        }
    }

    /**
     * Eight radii of 24 give each corner an x and y radius of 24. Returns whether anything was
     * drawn, paired with the paints recorded.
     */
    private fun surface(material: GlassMaterial, strength: Int, size: Float = 120f) = Recorder().let { canvas ->
        val drawn = material.drawSurface(canvas, 0f, 0f, size, size, FloatArray(8) { 24f }, strength, false, fill = true, rim = true)
        drawn to canvas.painted
    }

    @Test
    fun bundledLightingPaintsTheFaceAndTheRim() {
        val (drawn, painted) = surface(GlassMaterial(2f), 50)

        assertTrue(drawn)
        // The face is filled with the body gradient, then the rim stroked with the edge gradient,
        // (0.54 + 50 * 0.0032) * 2 = 1.4 px wide.
        assertEquals(listOf(Paint.Style.FILL, Paint.Style.STROKE), painted.map { it.style })
        assertTrue(painted.all { it.shader is LinearGradient })
        // 0.54 + 50 × 0.0032 = 0.7, times 2 = 1.4, with a small tolerance for float rounding.
        assertEquals(1.4f, painted[1].strokeWidth, 0.001f)
    }

    @Test
    fun nothingIsDrawnBelowSixDpOrWithoutStrength() {
        val material = GlassMaterial(2f)
        // An 11 px square at strength 60 and a 120 px square at strength 0 both return false and
        // paint nothing.
        assertEquals(false to emptyList<Paint>(), surface(material, 60, size = 11f))
        assertEquals(false to emptyList<Paint>(), surface(material, 0))
    }

    @Test
    fun failingLiveLogicFallsBackToTheBundledOne() {
        // Live logic whose gradients call always throws, so the runtime must recover.
        val broken = object : GlassLightingV1 {
            override val apiVersion = 1
            override fun gradients(width: Int, height: Int, strength: Int, dark: Boolean, tint: Int, profile: GlassMaterial.Profile) =
                throw IllegalStateException("broken build")
        }
        // The failing snapshot is passed in directly and is never installed.
        val gradients = GlassLightingRuntime.gradients(
            SignedLogic.Snapshot(7, broken), 100, 60, 50, false, 50, GlassMaterial.Profile.STANDARD,
        )
        // The bundled logic's gradients stand in, and the bundled logic stays the one in use.
        assertTrue(gradients.body is android.graphics.LinearGradient && gradients.edge is android.graphics.LinearGradient)
        // The generation is still 0, so the failure did not replace the bundled logic.
        assertEquals(0L, GlassLightingRuntime.capture().generation)
    }

    @Test
    fun updateNotSignedByTheModuleKeyKeepsTheBundledLogic() {
        val app = RuntimeEnvironment.getApplication()
        // Taken first so assertSame can show that no new snapshot was installed.
        val before = GlassLightingRuntime.capture()
        // Started before the broadcast, so the runtime is running when the package-replaced intent
        // for the module's own package arrives.
        GlassLightingRuntime.start(app)
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:net.renvezo.galaxyglass")))
        // Waits for the rejection to be logged; the assertion below also checks that it was logged
        // at INFO level.
        Device.settle { ShadowLog.getLogsForTag("GalaxyGlassTools").any { it.msg.startsWith("LIVE_LOGIC_REJECTED") } }

        assertTrue(ShadowLog.getLogsForTag("GalaxyGlassTools").any { it.msg.startsWith("LIVE_LOGIC_REJECTED") && it.type == Log.INFO })
        assertSame(before, GlassLightingRuntime.capture())
    }
}
