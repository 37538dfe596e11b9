/*
 * Adjusts picture-in-picture menu buttons while they are attached: it lightens a dark backing disk
 * in their vector icons, swaps a matching stock blur on action views for a lighter one, and lets
 * the action rows around them draw outside their bounds. attach records a Button per view and
 * detach undoes each change that Button recorded, so calls pair per view. Hooks installed at
 * construction forward hotspot and pressed state of attached views to their
 * GlassSystemSurfaceEffect and rewrite blur info set on them later. The blur parts are skipped
 * when the reflective blur lookups fail.
 */
package net.renvezo.galaxyglass

import android.graphics.Color
import android.graphics.drawable.VectorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.Collections
import java.util.WeakHashMap
import kotlin.math.abs
import kotlin.math.roundToInt
import net.renvezo.galaxyglass.compat.DexSymbols

internal class GlassPipControls {
    /**
     * Synchronized because the hooks on every View read it; weak keys let entries go once a view
     * is collected without detach.
     */
    private val buttons: MutableMap<View, Button> =
        Collections.synchronizedMap(WeakHashMap())
    /**
     * Counts shared by all buttons under the same row; every access synchronizes on this map.
     */
    private val actionRows = WeakHashMap<ViewGroup, Row>()
    /**
     * Null when any reflective lookup fails, which turns icon lightening off.
     */
    private val vector by lazy { runCatching { VectorPaths() }.getOrNull() }
    /**
     * Set only when PipBlur and its hook were prepared in init; null skips every blur step.
     */
    private var blur: PipBlur? = null

    private class Button(val effect: GlassSystemSurfaceEffect) {
        var disk: VectorDisk? = null
        var artwork: VectorDrawable? = null
        var rows: List<WeakReference<ViewGroup>> = emptyList()
        /**
         * stockBlur is the info the view had before the swap and appliedBlur the one put in its
         * place; detach restores the former only while the latter is still current.
         */
        var stockBlur: Any? = null
        var appliedBlur: Any? = null
    }

    /**
     * count is how many attached buttons use the row; originallyClipped is its clipChildren value
     * when the first one arrived.
     */
    private class Row(val originallyClipped: Boolean, var count: Int)

    private class VectorPaths {
        private val state: Field =
            VectorDrawable::class.java.getDeclaredField("mVectorState").accessible()
        private val group: Field = state.type.getDeclaredField("mRootGroup").accessible()
        private val children: Field = group.type.getDeclaredField("mChildren").accessible()
        private val fullPath: Class<*> = DexSymbols.findClass(
            "android.graphics.drawable.VectorDrawable\$VFullPath",
        )
        private val color = fullPath.getDeclaredMethod("getFillColor").apply { isAccessible = true }
        private val alpha = fullPath.getDeclaredMethod("getFillAlpha").apply { isAccessible = true }
        private val writer = fullPath.getDeclaredMethod(
            "setFillAlpha",
            java.lang.Float.TYPE,
        ).apply { isAccessible = true }

        /**
         * Follows the drawable's state to the root group's first child; null when that list is
         * empty.
         */
        private fun firstPath(drawable: VectorDrawable): Any? =
            (children.get(group.get(state.get(drawable))) as? List<*>)?.firstOrNull()

        // Lightens a black backing disk drawn at 18% alpha as the first path of the icon.
        fun lighten(drawable: VectorDrawable): VectorDisk? {
            val path = firstPath(drawable) ?: return null
            // The icon must start with a black path at 0.18 alpha, within 0.001, or it is left
            // untouched.
            if (!fullPath.isInstance(path) || color.invoke(path) != Color.BLACK ||
                abs((alpha.invoke(path) as Float) - 0.18f) > 0.001f
            ) {
                return null
            }
            // mutate can give the drawable its own state, so the path is looked up again to write
            // on that copy and not on the shared one.
            drawable.mutate()
            val live = firstPath(drawable) ?: return null
            val stock = alpha.invoke(live) as Float
            writer.invoke(live, LIGHT_DISK_ALPHA)
            drawable.invalidateSelf()
            return VectorDisk(drawable, live, alpha, writer, stock)
        }
    }

    private class VectorDisk(
        private val drawable: VectorDrawable,
        private val path: Any,
        private val alpha: Method,
        private val writer: Method,
        private val original: Float,
    ) {
        fun restore() {
            // The original alpha goes back only if nothing rewrote the path since lightening, so a
            // later write is kept.
            if (alpha.invoke(path) == LIGHT_DISK_ALPHA) writer.invoke(path, original)
            drawable.invalidateSelf()
        }
    }

    private class PipBlur {
        private val info = DexSymbols.findClass("android.view.SemBlurInfo")
        private val builder = DexSymbols.findClass("android.view.SemBlurInfo\$Builder")
        private val curve = info.getMethod("getColorCurve")
        private val fields = listOf(
            "mSaturation", "mCurveBias", "mMinX", "mMaxX", "mMinY", "mMaxY",
        ).map { curve.returnType.getField(it) }
        /**
         * Preset values used as the reference curve; index 0 is never compared.
         */
        private val stock = builder.getMethod("getBlurPresetAttrs", Int::class.javaPrimitiveType)
            .invoke(null, 116) as FloatArray
        private val attachedInfo = View::class.java.getDeclaredField("mBlurInfo").accessible()
        val setInfo = View::class.java.getMethod("semSetBlurInfo", info)
        private val mode = info.getMethod("getBlurMode")
        private val radius = info.getMethod("getBlurRadius")
        private val corners = info.getMethod(
            "getBackgroundBlurCornerRadius",
            FloatArray::class.java,
        )
        private val background = info.getMethod("getBackgroundBlurColor")
        private val constructor = builder.getConstructor(Int::class.javaPrimitiveType)
        private val setRadius = builder.getMethod(
            "setRadius",
            Int::class.javaPrimitiveType,
        )
        private val setCorners = builder.getMethod(
            "setBackgroundCornerRadius",
            Float::class.javaPrimitiveType,
            Float::class.javaPrimitiveType,
            Float::class.javaPrimitiveType,
            Float::class.javaPrimitiveType,
        )
        private val setCurve = builder.getMethod(
            "setColorCurve",
            Float::class.javaPrimitiveType,
            Float::class.javaPrimitiveType,
            Float::class.javaPrimitiveType,
            Float::class.javaPrimitiveType,
            Float::class.javaPrimitiveType,
            Float::class.javaPrimitiveType,
        )
        private val build = builder.getMethod("build")

        fun currentInfo(view: View): Any? = attachedInfo.get(view)

        // Rebuilds a stock, transparent-background blur as a lighter one with a smaller radius;
        // returns null for anything else.
        fun clearer(input: Any): Any? {
            // Only blur mode 0 with a fully transparent background qualifies; a background
            // 0x80FFFFFF gives 0x80 after the shift and is rejected.
            if (mode.invoke(input) != 0 ||
                (background.invoke(input) as Int ushr 24) != 0
            ) return null
            val curves = curve.invoke(input) ?: return null
            // Each curve field must match its preset within 0.001, e.g. mSaturation against
            // stock[1] and mMaxY against stock[6].
            if (fields.indices.any {
                    abs(fields[it].getFloat(curves) - stock[it + 1]) > 0.001f
                }) return null
            val strength = radius.invoke(input) as Int
            if (strength <= 0) return null
            val edge = FloatArray(4)
            // Copies the four corner radii into edge so the new blur keeps the same shape.
            corners.invoke(input, edge)
            val draft = constructor.newInstance(0)
            // Radius becomes 64% rounded, at least 1: 25 gives 16, and 1 gives 0.64, rounded to 1.
            setRadius.invoke(draft, (strength * 0.64f).roundToInt().coerceAtLeast(1))
            setCorners.invoke(draft, edge[0], edge[1], edge[2], edge[3])
            setCurve.invoke(draft, 0.08f, 0f, 0f, 255f, 0f, 226f)
            return build.invoke(draft)
        }
    }

    fun attach(view: View, effect: GlassSystemSurfaceEffect) {
        // Only the first attach for a view builds its Button; later calls just refresh artwork and
        // pressed state.
        val button = buttons.getOrPut(view) {
            val created = Button(effect)
            val blur = blur
            if (view.javaClass.name == ACTION_VIEW) created.rows = allowActionExpansion(view)
            // Blur is swapped only on the action view class and only when clearer accepts its
            // current info; otherwise stockBlur and appliedBlur stay null.
            if (blur != null && view.javaClass.name == ACTION_VIEW) {
                runCatching {
                    val stock = blur.currentInfo(view)
                    val clear = stock?.let(blur::clearer)
                    if (clear != null) {
                        blur.setInfo.invoke(view, clear)
                        created.stockBlur = stock
                        created.appliedBlur = clear
                    }
                }
            }
            created
        }
        updateArtwork(view, button)
        // A disabled view counts as not pressed, the same rule the setPressed hook uses.
        effect.setPipPressed(view, view.isPressed && view.isEnabled)
    }

    fun refreshArtwork(view: View) {
        buttons[view]?.let { updateArtwork(view, it) }
    }

    private fun updateArtwork(view: View, button: Button) {
        val image = view as? ImageButton ?: return
        val drawable = image.drawable as? VectorDrawable
        // The same drawable instance means it was already handled; a new one first gets the old
        // disk restored.
        if (drawable === button.artwork) return
        button.disk?.restore()
        button.artwork = drawable
        // A failed or non-matching lightening leaves disk null, and the icon is drawn as is.
        button.disk = drawable?.let { runCatching { vector?.lighten(it) }.getOrNull() }
        if (button.disk != null) view.invalidate()
    }

    // Lets the action rows around a menu button draw outside their bounds while buttons are attached.
    private fun allowActionExpansion(view: View): List<WeakReference<ViewGroup>> {
        // Climbs ancestors while their resource entry name is one of ACTION_ROW_IDS, stopping at
        // the first that is not or has no resolvable id.
        val rows = generateSequence(view.parent as? ViewGroup) { it.parent as? ViewGroup }
            .takeWhile {
                runCatching { it.resources.getResourceEntryName(it.id) in ACTION_ROW_IDS }
                    .getOrDefault(false)
            }
            .toList()
        synchronized(actionRows) {
            rows.forEach { row ->
                val state = actionRows.getOrPut(row) { Row(row.clipChildren, 0) }
                // Only the first button in a row turns clipping off, and only if the row clipped
                // before.
                val primary = state.count++ == 0
                if (primary && state.originallyClipped) row.clipChildren = false
            }
        }
        return rows.map { WeakReference(it) }
    }

    private fun releaseActionExpansion(rows: List<WeakReference<ViewGroup>>) {
        synchronized(actionRows) {
            rows.forEach { reference ->
                val row = reference.get() ?: return@forEach
                val state = actionRows[row] ?: return@forEach
                state.count--
                if (state.count == 0) {
                    // The last release puts clipping back, and only if it is still off.
                    if (state.originallyClipped && !row.clipChildren) row.clipChildren = true
                    actionRows.remove(row)
                }
            }
        }
    }

    fun detach(view: View) {
        // An unattached or already detached view returns here; removal comes first, so the blur
        // hook no longer treats this view as attached while restoring.
        val button = buttons.remove(view) ?: return
        runCatching { button.disk?.restore() }
        releaseActionExpansion(button.rows)
        val blur = blur ?: return
        val applied = button.appliedBlur ?: return
        runCatching {
            // Identity, not equality: anything set on the view since the swap is left in place.
            if (blur.currentInfo(view) === applied) blur.setInfo.invoke(view, button.stockBlur)
        }
    }

    private companion object {
        const val LIGHT_DISK_ALPHA = 0.04f
        const val ACTION_VIEW =
            "com.android.wm.shell.pip2.phone.PipMenuActionView"
        val ACTION_ROW_IDS = setOf("actions_group", "actions_container", "menu_container")

        fun Field.accessible(): Field = apply { isAccessible = true }
    }

    init {
        ModernHook.aroundMethod(
            View::class.java.getMethod(
                "drawableHotspotChanged",
                java.lang.Float.TYPE,
                java.lang.Float.TYPE,
            ),
        ) { chain ->
            val view = chain.thisObject as? View
            if (view != null) {
                // Hotspot reaches the effect before the original method runs.
                buttons[view]?.effect?.setPipHotspot(
                    chain.args[0] as Float,
                    chain.args[1] as Float,
                )
            }
            chain.proceed()
        }
        ModernHook.aroundMethod(
            View::class.java.getMethod("setPressed", java.lang.Boolean.TYPE),
        ) { chain ->
            val view = chain.thisObject as? View
            // The original runs first so isPressed reads the new value.
            val result = chain.proceed()
            if (view != null) {
                buttons[view]?.effect?.setPipPressed(view, view.isPressed && view.isEnabled)
            }
            result
        }

        runCatching {
            PipBlur().also { prepared ->
                ModernHook.aroundMethod(prepared.setInfo) { chain ->
                    val view = chain.thisObject as? View ?: return@aroundMethod chain.proceed()
                    val button = buttons[view] ?: return@aroundMethod chain.proceed()
                    val incoming = chain.args[0]
                    // Info this class produced passes through unchanged, so it is not run through
                    // clearer a second time.
                    if (incoming != null && incoming === button.appliedBlur) {
                        return@aroundMethod chain.proceed()
                    }
                    val replacement = incoming?.let { runCatching { prepared.clearer(it) }.getOrNull() }
                    // When clearer rejects the info or throws, the call runs with its own
                    // argument.
                    val result = if (replacement == null) chain.proceed() else chain.proceed(arrayOf(replacement))
                    // Recorded even without a swap; appliedBlur then is null, and detach leaves
                    // the view alone.
                    button.stockBlur = incoming
                    button.appliedBlur = replacement
                    result
                }
            }
        }.onSuccess { prepared ->
            blur = prepared
        }.onFailure {
            // blur stays null, so attach and detach skip their blur steps while the two button
            // hooks above remain installed.
            HookEntry.log("GLASS_PIP_BLUR_TONE_UNAVAILABLE ${it.javaClass.simpleName}")
        }
    }
}
