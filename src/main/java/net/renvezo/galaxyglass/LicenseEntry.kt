/*
 * One license catalog record; the list shows and searches title, id and summary.
 */
package net.renvezo.galaxyglass

data class LicenseEntry(
    val id: String,
    val title: String,
    val summary: String,
    val license: String,
    val asset: String,
    val source: String,
)
