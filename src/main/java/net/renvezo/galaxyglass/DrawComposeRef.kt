/*
 * Adapts receiver's drawCompose into a function forwarding all six arguments.
 */
package net.renvezo.galaxyglass

import android.graphics.Canvas
import android.view.View

internal class DrawComposeRef(
    private val receiver: ApplicationGlassHost,
) : (View, Canvas, Float, Float, ApplicationComposeChrome.Surface, Int) -> Unit by receiver::drawCompose
