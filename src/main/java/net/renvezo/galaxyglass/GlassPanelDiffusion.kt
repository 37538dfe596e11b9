/*
 * Turns a frame bitmap into two blurred textures: a bevel from one box blur, and a diffuse layer
 * from two more blurs of that result. apply reads the frame into an int buffer and, when
 * skipUnchanged is set, compares it with the last frame. It then returns null, re-blurs only an
 * area around the change through patch, or blurs the whole frame. With skipUnchanged, pixels and
 * previous swap roles on each accepted frame, and previousBackdrops keeps the last output so
 * unchanged textures come back as the same Bitmap objects.
 */
package net.renvezo.galaxyglass

import android.graphics.Bitmap

import java.util.Arrays

internal class GlassPanelDiffusion(private val skipUnchanged: Boolean) {
    private var width = 0
    private var height = 0
    private var pixels = IntArray(0)
    private var scratch = IntArray(0)
    /**
     * Last accepted frame; allocated only when skipUnchanged is set, the only case in which it is
     * compared or swapped.
     */
    private var previous = IntArray(0)
    private var hasPrevious = false
    private var bevelRadius = 1
    private var diffuseRadius = 1
    /**
     * Output that patch compares against and copies from; cleared together with the frame history.
     */
    private var previousBackdrops: Backdrops? = null
    /**
     * Becomes true once apply gets past the unchanged-frame check, even if patch then returns
     * null; stays false when an identical frame makes apply return null.
     */
    var inputChanged = false
        private set

    data class Backdrops(
        val diffuse: Bitmap,
        val bevel: Bitmap,
        private val diffuseReused: Boolean = false,
        private val bevelReused: Boolean = false,
    ) {
        /**
         * Recycles only bitmaps newly made for this result; reused ones still belong to the
         * earlier output and must stay valid.
         */
        fun recycleUnpublished() {
            if (!diffuseReused) diffuse.recycle()
            if (!bevelReused) bevel.recycle()
        }
    }

    fun forgetPrevious() {
        hasPrevious = false
        previousBackdrops = null
    }

    fun apply(bitmap: Bitmap): Backdrops? {
        inputChanged = false
        // Hardware bitmaps are read through an ARGB_8888 copy, which the finally block recycles
        // whether or not reading succeeds.
        val input = if (bitmap.config == Bitmap.Config.HARDWARE) {
            bitmap.copy(Bitmap.Config.ARGB_8888, false)
                ?: error("Backdrop software copy failed")
        } else {
            bitmap
        }
        try {
            if (width != input.width || height != input.height) {
                width = input.width
                height = input.height
                pixels = IntArray(width * height)
                scratch = IntArray(pixels.size)
                if (skipUnchanged) previous = IntArray(pixels.size)
                // Radii scale with the short side and are at least 1: a 1080x2400 frame gives
                // bevel 24 and diffuse 60, so totalRadius is 144.
                val short = minOf(width, height)
                bevelRadius = (short / 44).coerceAtLeast(1)
                diffuseRadius = (short / 18).coerceAtLeast(1)
                // History from another size can't be compared, so the next frame takes the full
                // path.
                forgetPrevious()
            }
            input.getPixels(pixels, 0, width, 0, 0, width, height)
        } finally {
            if (input !== bitmap) input.recycle()
        }

        val current = pixels
        val totalRadius = bevelRadius + diffuseRadius * 2
        // A null from changedBounds means the frame matches the stored one, so apply returns null
        // before the buffers are swapped.
        val changed = if (skipUnchanged && hasPrevious) {
            GlassBoxBlur.changedBounds(previous, current, width, height) ?: return null
        } else {
            null
        }
        inputChanged = true
        // Swap: the current frame is stored and the old frame's buffer becomes the blur work area,
        // so no array is allocated per frame.
        if (skipUnchanged) {
            pixels = previous
            previous = current
            hasPrevious = true
        }
        val previousOutput = previousBackdrops
        // Patching is used only when both the changed box and that box grown by twice totalRadius
        // cover at most half the pixels; a 1000x1000 frame allows 500000.
        val patchLimit = pixels.size / 2
        val patchBounds = when {
            changed == null || changed.width * changed.height > patchLimit -> null
            else -> changed.expanded(totalRadius * 2, width, height)
        }
        val output = if (
            changed != null &&
            patchBounds != null &&
            previousOutput != null &&
            patchBounds.width * patchBounds.height <= patchLimit
        ) {
            patch(current, changed, previousOutput, totalRadius)
        } else {
            // Full path: the bevel blur writes into pixels, is copied into a Bitmap, then two
            // diffuse passes blur that same buffer in place.
            GlassBoxBlur.apply(current, scratch, pixels, width, height, bevelRadius)
            val bevel = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
            repeat(2) {
                GlassBoxBlur.apply(pixels, scratch, pixels, width, height, diffuseRadius)
            }
            Backdrops(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888), bevel)
        }
        // A null patch result keeps the older output as the base for later patches.
        if (skipUnchanged && output != null) previousBackdrops = output
        return output
    }

    // Re-blurs only the area around the changed pixels; returns null when neither texture changes.
    private fun patch(
        current: IntArray,
        changed: GlassBoxBlur.Bounds,
        previous: Backdrops,
        totalRadius: Int,
    ): Backdrops? {
        // Margins shrink from the outside in: the bevel pass covers bevelBounds, and each diffuse
        // pass needs diffuseRadius less. With radii 24 and 60, bevelBounds is the change grown by
        // 264, the middle box by 204 and the diffuse area by 144.
        val diffuseBounds = changed.expanded(totalRadius, width, height)
        val bevelBounds = changed.expanded(totalRadius + diffuseRadius * 2, width, height)
        val diffuseMiddleBounds = changed.expanded(totalRadius + diffuseRadius, width, height)
        GlassBoxBlur.applyRegion(current, scratch, pixels, width, height, bevelRadius, bevelBounds)

        // Only pixels within bevelRadius of the change can differ in the bevel texture, so just
        // that box is compared and written back.
        val bevelOutput = changed.expanded(bevelRadius, width, height)
        val bevel = patchTexture(previous.bevel, bevelBounds, bevelOutput)
        val reusedBevel = bevel === previous.bevel
        try {
            // pixels is passed as an image bevelBounds.width wide, so the target box is given
            // relative to bevelBounds.
            GlassBoxBlur.applyRegion(
                pixels,
                scratch,
                pixels,
                bevelBounds.width,
                bevelBounds.height,
                diffuseRadius,
                diffuseMiddleBounds.relativeTo(bevelBounds),
            )
            GlassBoxBlur.applyRegion(
                pixels,
                scratch,
                pixels,
                diffuseMiddleBounds.width,
                diffuseMiddleBounds.height,
                diffuseRadius,
                diffuseBounds.relativeTo(diffuseMiddleBounds),
            )
            val diffuse = patchTexture(previous.diffuse, diffuseBounds, diffuseBounds)
            val reusedDiffuse = diffuse === previous.diffuse
            return if (reusedDiffuse && reusedBevel) {
                null
            } else {
                Backdrops(
                    diffuse = diffuse,
                    bevel = bevel,
                    diffuseReused = reusedDiffuse,
                    bevelReused = reusedBevel,
                )
            }
        } catch (error: Exception) {
            // A freshly copied bevel is released if the diffuse passes fail; a reused one still
            // belongs to previous.
            if (!reusedBevel) bevel.recycle()
            throw error
        }
    }

    // Returns the previous bitmap when the output area is unchanged, otherwise a patched copy.
    private fun patchTexture(
        previousBitmap: Bitmap,
        regionBounds: GlassBoxBlur.Bounds,
        output: GlassBoxBlur.Bounds,
    ): Bitmap {
        // The region is read with stride regionBounds.width. With region left 10, top 20, width
        // 100 and output left 15, top 25, regionOffset is 2010 and offset is 505, which is row 5,
        // column 5.
        val regionOffset = regionBounds.top * regionBounds.width + regionBounds.left
        val offset = output.top * regionBounds.width + output.left - regionOffset
        // The old bitmap's output area goes into scratch with stride output.width, and each row is
        // then compared with the new pixels.
        previousBitmap.getPixels(scratch, 0, output.width, output.left, output.top, output.width, output.height)
        var same = true
        for (row in 0 until output.height) {
            val sourceStart = row * output.width
            val outputStart = offset + row * regionBounds.width
            if (!Arrays.equals(
                    scratch,
                    sourceStart,
                    sourceStart + output.width,
                    pixels,
                    outputStart,
                    outputStart + output.width,
                )
            ) {
                same = false
                break
            }
        }
        // Returning the same object lets patch detect reuse by identity.
        if (same) return previousBitmap
        // Copies the whole previous bitmap as mutable, so the earlier output is left untouched.
        val patched = previousBitmap.copy(Bitmap.Config.ARGB_8888, true)
            ?: error("Backdrop copy failed")
        patched.setPixels(
            pixels,
            offset,
            regionBounds.width,
            output.left,
            output.top,
            output.width,
            output.height,
        )
        return patched
    }
}
