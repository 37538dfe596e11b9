/*
 * Holds one SignedLogic for lighting gradients, backed by the bundled GlassLighting and given a
 * predicate that requires apiVersion 1. Callers take a snapshot with capture and pass it to
 * gradients. If the snapshot's logic throws a RuntimeException or LinkageError, that snapshot is
 * rejected and the bundled implementation computes the result instead. A failure in the bundled
 * implementation itself propagates to the caller.
 */
package net.renvezo.galaxyglass

import android.content.Context
import android.util.Log

import net.renvezo.galaxyglass.live.GlassLighting

internal object GlassLightingRuntime {
    private val bundled = GlassLighting()
    private val api = SignedLogic(
        "net.renvezo.galaxyglass",
        75L,
        "e19cfbca86a4988919d8eb58a9655518a126f3d2d96f03cf96285438364bad7e",
        GlassLightingV1::class.java,
        "net.renvezo.galaxyglass.live.GlassLighting",
        bundled,
        { it.apiVersion == 1 },
        { Log.i("GalaxyGlassTools", it) }
    )

    fun start(host: Context) {
        api.start(host)
    }

    fun capture(): SignedLogic.Snapshot<GlassLightingV1> = api.current

    fun gradients(
        code: SignedLogic.Snapshot<GlassLightingV1>,
        width: Int,
        height: Int,
        strength: Int,
        dark: Boolean,
        tint: Int,
        profile: GlassMaterial.Profile
    ): GlassGradients {
        return try {
            code.logic.gradients(width, height, strength, dark, tint, profile)
        } catch (throwable: LinkageError) {
            // Rethrowing here keeps the bundled code from being rejected and then retried with the
            // same failing call.
            if (code.logic === bundled) throw throwable
            api.reject(code, throwable)
            bundled.gradients(width, height, strength, dark, tint, profile)
        } catch (t: RuntimeException) {
            // Fall back to the bundled implementation unless it is the one that failed.
            if (code.logic === bundled) throw t
            api.reject(code, t)
            bundled.gradients(width, height, strength, dark, tint, profile)
        }
    }
}
