/*
 * Shows one license entry, chosen by the ID extra, from the license catalog. The screen holds its
 * summary, a button that opens its web source and its full text read from assets. An unknown ID or
 * unreadable catalog shows an unavailable message under the default title. The scroll offset is
 * saved with the instance state and restored after layout.
 */
package net.renvezo.galaxyglass

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import java.io.IOException

class LicenseDetailActivity : AppCompatActivity() {
    private var scrollView: ScrollView? = null

    override fun onCreate(state: Bundle?) {
        // The theme is applied before super.onCreate, so it is already set when the activity
        // builds its views.
        AppUiTheme.apply(this)
        super.onCreate(state)
        // A catalog read failure and an ID with no match both give null.
        val entry = runCatching { readLicenseCatalog() }
            .getOrNull()
            .orEmpty()
            .firstOrNull { it.id == intent.getStringExtra(LicensesActivity.LICENSE_ID) }
        val root = licenseScreen(entry?.title ?: getString(R.string.license_title))
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                licenseDp(20), licenseDp(12), licenseDp(20),
                licenseDp(24),
            )
        }
        val scroll = ScrollView(this).apply {
            addView(content)
        }
        // Zero height with weight 1 makes the scroll view fill the space below the screen header.
        root.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        if (entry == null) {
            content.addView(licenseText(getString(R.string.license_unavailable)))
            // Returning here leaves scrollView null, so onSaveInstanceState stores 0.
            return
        }
        content.addView(
            licenseText(entry.summary, com.google.android.material.R.style.TextAppearance_Material3_TitleSmall),
        )
        val source = Uri.parse(entry.source)
        // Only http and https sources get a button; any other scheme, or none, shows no button.
        if (source.scheme == "https" || source.scheme == "http") {
            content.addView(
                MaterialButton(
                    this,
                    null,
                    com.google.android.material.R.attr.materialButtonOutlinedStyle,
                ).apply {
                    setText(R.string.license_source)
                    setOnClickListener {
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW, source))
                        } catch (e: ActivityNotFoundException) {
                            Snackbar.make(
                                root,
                                R.string.license_browser_unavailable,
                                Snackbar.LENGTH_SHORT,
                            ).show()
                        }
                    }
                },
                LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                    topMargin = licenseDp(8)
                },
            )
        }
        val text = try {
            assets.open(entry.asset).bufferedReader().use { it.readText() }
        } catch (e: IOException) {
            getString(R.string.license_unavailable)
        }
        content.addView(
            licenseText(text).apply {
                setTextIsSelectable(true)
                setLineSpacing(licenseDp(3).toFloat(), 1f)
            },
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                topMargin = licenseDp(16)
            },
        )
        // Posted so the scroll runs after layout, when the content has height; on a first launch
        // the offset is 0.
        scroll.post { scroll.scrollTo(0, state?.getInt(SCROLL) ?: 0) }
        scrollView = scroll
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        // Stores 0 when no scroll view was recorded.
        out.putInt(SCROLL, scrollView?.scrollY ?: 0)
    }

    companion object {
        private const val SCROLL = "license_scroll"
    }
}
