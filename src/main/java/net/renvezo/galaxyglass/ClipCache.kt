package net.renvezo.galaxyglass

/** The bounded clip cache. Evicts the least recently used entry when more than 24 are held. */
@Suppress("MagicNumber")
internal class ClipCache : LinkedHashMap<GlassQuickTiles.Clip, Any>(24, 0.75f, true) {
    /**
     * Because the map is in access order, gets refresh entries too. The 25th put evicts the eldest
     * entry, leaving 24.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<GlassQuickTiles.Clip, Any>): Boolean =
        size > 24
}
