/*
 * Binds GlassSystemSurfaces.installBubbleFlyout to one owner as a zero-argument function object.
 * The superclass receives the arity, the bound owner, the declaring class, the method name and its
 * JVM signature.
 */
package net.renvezo.galaxyglass

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

// Function reference to GlassSystemSurfaces.installBubbleFlyout().
internal class GlassSystemSurfacesBubbleFlyout(owner: GlassSystemSurfaces) :
    FunctionReferenceImpl(
        0,
        owner,
        GlassSystemSurfaces::class.java,
        "installBubbleFlyout",
        "installBubbleFlyout()V",
        0,
    ),
    Function0<Any?> {
    /**
     * Runs the method on the bound owner.
     */
    override fun invoke() {
        (receiver as GlassSystemSurfaces).installBubbleFlyout()
    }
}
