package net.renvezo.galaxyglass

import android.app.Activity
import android.content.Context
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.annotation.StyleRes
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textview.MaterialTextView
import kotlin.math.roundToInt

private const val CATALOG = "licenses/catalog.tsv"

/**
 * Rows of the catalog asset in their listed order: id, title, artifact, licence, text asset and
 * source, separated by tabs. The row without an artifact is the module's own licence.
 */
fun readLicenseCatalog(context: Context): List<LicenseEntry> =
    context.assets.open(CATALOG).bufferedReader().useLines { lines ->
        lines.filter { it.isNotBlank() && !it.startsWith("#") }.map { line ->
            val field = line.split('\t')
            val own = field[2].isEmpty()
            LicenseEntry(
                id = field[0],
                title = if (own) context.getString(R.string.own_license) else field[1],
                summary = if (own) context.getString(R.string.license_reference)
                else context.getString(R.string.license_artifact_summary, field[2], field[3]),
                license = field[3],
                asset = field[4],
                source = field[5],
            )
        }.toList()
    }

/** Sets a vertical root with a back bar and the title as the content view, and returns the root. */
fun licenseScreen(activity: Activity, title: String): LinearLayout {
    val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    // The top bar style gives its height, padding and vertical centring.
    val bar = LinearLayout(activity, null, 0, R.style.GlassHairlineTopBar)
    bar.addView(ImageButton(activity).apply { setImageResource(R.drawable.ic_back); contentDescription = activity.getString(R.string.back); background = null; setOnClickListener { activity.finish() } }, LinearLayout.LayoutParams(licenseDp(activity, 48), licenseDp(activity, 48)))
    bar.addView(licenseText(activity, title, R.style.GlassHairlineHeader), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = licenseDp(activity, 4) })
    root.addView(bar, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    activity.setContentView(root)
    return root
}

fun licenseDp(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density).roundToInt()

/** A text view; a style of 0 keeps the default text appearance. */
fun licenseText(context: Context, text: String, @StyleRes style: Int = 0): MaterialTextView =
    MaterialTextView(context).apply { if (style != 0) setTextAppearance(style); this.text = text }

// The same helpers as the licence activity's own.
fun AppCompatActivity.readLicenseCatalog(): List<LicenseEntry> = readLicenseCatalog(this)

fun AppCompatActivity.licenseScreen(title: String): LinearLayout = licenseScreen(this, title)

fun AppCompatActivity.licenseDp(dp: Int): Int = licenseDp(this, dp)

fun AppCompatActivity.licenseText(text: String, @StyleRes style: Int = 0): MaterialTextView = licenseText(this, text, style)
