package net.renvezo.galaxyglass

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.util.Log
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GlassLightingTest {
    private fun surface(material: GlassMaterial, strength: Int, size: Int = 120, dark: Boolean = false): Pair<Boolean, Bitmap> {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val drawn = material.drawSurface(
            Canvas(bitmap), 0f, 0f, size.toFloat(), size.toFloat(), FloatArray(8) { 24f },
            strength, dark, fill = true, rim = true,
        )
        return drawn to bitmap
    }

    @Test
    fun bundledLightingPaintsATranslucentFaceAndABrighterRim() {
        val material = GlassMaterial(1f)
        val (drawn, bitmap) = surface(material, 60)

        assertTrue(drawn)
        val face = bitmap.getPixel(60, 60)
        // The face lets content through; the top-left rim is lit more than the face.
        assertTrue(Color.alpha(face) in 1..254)
        assertTrue(Color.alpha(bitmap.getPixel(30, 1)) > Color.alpha(face))
        // Stronger glass gives a denser face, and the night palette a darker one.
        assertTrue(Color.alpha(surface(material, 100).second.getPixel(60, 60)) > Color.alpha(face))
        assertTrue(Color.red(surface(material, 60, dark = true).second.getPixel(60, 60)) < Color.red(face))
    }

    @Test
    fun nothingIsDrawnBelowSixDpOrWithoutStrength() {
        val material = GlassMaterial(2f)
        assertFalse(surface(material, 60, size = 11).first)
        assertFalse(surface(material, 0).first)
        assertEquals(0, surface(material, 0).second.getPixel(60, 60))
    }

    @Test
    fun failingLiveLogicFallsBackToTheBundledOne() {
        val broken = object : GlassLightingV1 {
            override val apiVersion = 1
            override fun gradients(width: Int, height: Int, strength: Int, dark: Boolean, tint: Int, profile: GlassMaterial.Profile) =
                throw IllegalStateException("broken build")
        }
        val gradients = GlassLightingRuntime.gradients(
            SignedLogic.Snapshot(7, broken), 100, 60, 50, false, 50, GlassMaterial.Profile.STANDARD,
        )
        // The bundled logic's gradients stand in, and the bundled logic stays the one in use.
        assertTrue(gradients.body is android.graphics.LinearGradient && gradients.edge is android.graphics.LinearGradient)
        assertEquals(0L, GlassLightingRuntime.capture().generation)
    }

    @Test
    fun updateNotSignedByTheModuleKeyKeepsTheBundledLogic() {
        val app = RuntimeEnvironment.getApplication()
        val before = GlassLightingRuntime.capture()
        GlassLightingRuntime.start(app)
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:net.renvezo.galaxyglass")))
        shadowOf(Looper.getMainLooper()).idle()
        val deadline = System.currentTimeMillis() + 5_000
        while (ShadowLog.getLogsForTag("GalaxyGlassTools").none { it.msg.startsWith("LIVE_LOGIC_REJECTED") } &&
            System.currentTimeMillis() < deadline
        ) Thread.sleep(20)

        assertTrue(ShadowLog.getLogsForTag("GalaxyGlassTools").any { it.msg.startsWith("LIVE_LOGIC_REJECTED") && it.type == Log.INFO })
        assertSame(before, GlassLightingRuntime.capture())
    }
}
