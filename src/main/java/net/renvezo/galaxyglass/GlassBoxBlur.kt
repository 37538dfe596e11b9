/*
 * Finds the rectangle where two ARGB frames differ and box-blurs either a whole frame or just that
 * rectangle, with alpha forced opaque. blurLines writes each pass transposed, so a row pass into
 * scratch followed by a column pass restores the orientation. applyRegion widens its row pass by
 * the radius above and below and writes a compact region-sized result.
 */
package net.renvezo.galaxyglass

import java.util.Arrays

internal object GlassBoxBlur {
  /** Returns a rectangle covering every changed pixel between two equally sized ARGB layers, or null when they match. */
  fun changedBounds(old: IntArray, new: IntArray, width: Int, height: Int): Bounds? {
    val first = Arrays.mismatch(old, new)
    if (first < 0) return null
    // A change in both the first and the last pixel already spans every row and column, so the
    // whole frame is returned without scanning.
    if (first == 0 && old.last() != new.last()) return Bounds(0, 0, width, height)
    // Rows above top are unchanged because first is the earliest mismatch; bottom moves up past
    // rows that match exactly.
    val top = first / width
    var bottom = height - 1
    while (bottom > top) {
      val start = bottom * width
      val end = start + width
      if (!Arrays.equals(old, start, end, new, start, end)) break
      bottom--
    }

    // left starts at the first changed column of the top row and can only shrink; right is
    // exclusive and can only grow.
    var left = first % width
    var right = left + 1
    for (y in top..bottom) {
      val start = y * width
      if (y > top && left > 0) {
        val changed = start + left
        // Only columns before the current left are searched; the mismatch index is relative to the
        // row start, so it becomes the new left.
        left = Arrays.mismatch(old, start, changed, new, start, changed).let { index ->
          if (index < 0) left else index
        }
      }
      if (right < width) {
        val lastStart = start + width - 1
        if (old[lastStart] != new[lastStart]) {
          right = width
        } else {
          val changed = start + right
          val end = start + width - 1
          if (!Arrays.equals(old, changed, end, new, changed, end)) {
            // The range check proved a difference at or after right, so this scan from the
            // second-to-last column stops there.
            var edge = width - 2
            while (old[start + edge] == new[start + edge]) edge--
            right = edge + 1
          }
        }
      }
      // Full width cannot grow further, and bottom is already fixed.
      if (left == 0 && right == width) break
    }
    return Bounds(left, top, right, bottom + 1)
  }

  fun apply(
    source: IntArray,
    scratch: IntArray,
    destination: IntArray,
    width: Int,
    height: Int,
    radius: Int,
  ) {
    blurLines(source, scratch, width, 0, height, 0, width, radius)
    blurLines(scratch, destination, height, 0, width, 0, height, radius)
  }

  fun applyRegion(
    source: IntArray,
    scratch: IntArray,
    destination: IntArray,
    width: Int,
    height: Int,
    radius: Int,
    bounds: Bounds,
  ) {
    val horizontalTop = (bounds.top - radius).coerceAtLeast(0)
    val horizontalBottom = (bounds.bottom + radius).coerceAtMost(height)
    blurLines(
      source,
      scratch,
      width,
      horizontalTop,
      horizontalBottom - horizontalTop,
      bounds.left,
      bounds.right,
      radius,
    )
    blurLines(
      scratch,
      destination,
      horizontalBottom - horizontalTop,
      0,
      bounds.width,
      bounds.top - horizontalTop,
      bounds.bottom - horizontalTop,
      radius,
    )
  }

  private fun blurLines(
    source: IntArray,
    destination: IntArray,
    lineLength: Int,
    firstLine: Int,
    lineCount: Int,
    start: Int,
    end: Int,
    radius: Int,
  ) {
    // Radius 2 gives diameter 5 and reciprocal 209716; five 255s sum to 1275, and 1275 × 209716
    // >>> 20 = 255. Diameters of 64 or more use plain division.
    val diameter = radius * 2 + 1
    // Fixed-point reciprocal (20 fractional bits), rounded up.
    val reciprocal = if (diameter in 1..63) {
      ((1 shl 20) + diameter - 1) / diameter
    } else {
      0
    }
    val lastIndex = lineLength - 1
    // Window indices are clamped to 0..lastIndex, so edge pixels repeat; the first drop and add
    // positions are clamped the same way.
    val dropIndex = (start - radius).coerceAtLeast(0)
    val addIndex = (start + radius + 1).coerceAtMost(lastIndex)

    repeat(lineCount) { offset ->
      val sourceOffset = (firstLine + offset) * lineLength
      var red = 0
      var green = 0
      var blue = 0

      for (index in -radius..radius) {
        val color = source[sourceOffset + (start + index).coerceIn(0, lastIndex)]
        red += color ushr 16 and 0xff
        green += color ushr 8 and 0xff
        blue += color and 0xff
      }

      var dropOffset = sourceOffset + dropIndex
      var addOffset = sourceOffset + addIndex
      var destinationOffset = offset
      repeat(end - start) { index ->
        val alpha = 0xff shl 24
        destination[destinationOffset] = if (reciprocal != 0) {
          alpha or
            ((red * reciprocal ushr 20) shl 16) or
            ((green * reciprocal ushr 20) shl 8) or
            (blue * reciprocal ushr 20)
        } else {
          alpha or ((red / diameter) shl 16) or ((green / diameter) shl 8) or (blue / diameter)
        }

        val removed = source[dropOffset]
        val added = source[addOffset]
        red += (added ushr 16 and 0xff) - (removed ushr 16 and 0xff)
        green += (added ushr 8 and 0xff) - (removed ushr 8 and 0xff)
        blue += (added and 0xff) - (removed and 0xff)
        // Until the window's left edge passes 0, the pixel leaving it is pixel 0 again, so the
        // drop position stays.
        if (start + index >= radius) dropOffset += 1
        if (addOffset < addOffsetEnd(sourceOffset, lastIndex)) addOffset += 1
        // Successive outputs of one line are lineCount apart, which writes the result transposed.
        destinationOffset += lineCount
      }
    }
  }

  private fun addOffsetEnd(sourceOffset: Int, lastIndex: Int): Int =
    sourceOffset + lastIndex

  /**
   * Half-open rectangle: right and bottom are exclusive.
   */
  data class Bounds(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    val width: Int
      get() = right - left

    val height: Int
      get() = bottom - top

    fun expanded(radius: Int, width: Int, height: Int): Bounds =
      Bounds(
        left = (left - radius).coerceAtLeast(0),
        top = (top - radius).coerceAtLeast(0),
        right = (right + radius).coerceAtMost(width),
        bottom = (bottom + radius).coerceAtMost(height),
      )

    fun relativeTo(input: Bounds): Bounds =
      Bounds(left - input.left, top - input.top, right - input.left, bottom - input.top)
  }
}
