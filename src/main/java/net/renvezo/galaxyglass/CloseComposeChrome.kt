/*
 * Adapts receiver's close into a no-argument function.
 */
package net.renvezo.galaxyglass

internal class CloseComposeChrome(
    private val receiver: ApplicationComposeChrome,
) : () -> Unit by receiver::close
