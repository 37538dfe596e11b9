/*
 * Exposes the tooltip key string as a top-level constant.
 */
@file:JvmName("GlassSamsungTipsKt")

package net.renvezo.galaxyglass

const val SAMSUNG_TOOLTIP = "samsung_tooltip"
