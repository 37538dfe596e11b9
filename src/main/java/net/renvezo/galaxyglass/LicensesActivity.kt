/*
 * Shows a searchable list of license entries from readLicenseCatalog and opens
 * LicenseDetailActivity for the tapped one. The search field, list and empty-state text are built
 * into the root screen only when the catalog read succeeds, and a single unavailable message is
 * shown otherwise. LicenseAdapter keeps the full list and a filtered view of it, which the field
 * rebuilds on every edit. The query and scroll position are saved and then restored in onCreate
 * before the change listener is attached.
 */
package net.renvezo.galaxyglass

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import com.google.android.material.card.MaterialCardView
import com.google.android.material.color.MaterialColors
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView

class LicensesActivity : AppCompatActivity() {
    /**
     * Set only after the catalog loads, and read by onSaveInstanceState, so a failed load saves a
     * null query and no scroll position.
     */
    private var queryView: TextInputEditText? = null
    private var listView: ListView? = null

    override fun onCreate(state: Bundle?) {
        // Called before super.onCreate so the theme is in place before any view is created.
        AppUiTheme.apply(this)
        super.onCreate(state)
        val root = licenseScreen(this, getString(R.string.license_title))
        // Any exception from reading the catalog goes to onFailure, which adds only the
        // unavailable message, so no field or list exists.
        runCatching { readLicenseCatalog(this) }
            .onSuccess { entries ->
                TextInputLayout(this).apply {
                    // The clear icon empties the text, which fires the change listener and brings
                    // back the full list.
                    hint = getString(R.string.license_search); boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE; setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT)
                    val text = TextInputEditText(context).apply { isSingleLine = true }; addView(text, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                    root.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(licenseDp(this@LicensesActivity, 20), licenseDp(this@LicensesActivity, 8), licenseDp(this@LicensesActivity, 20), licenseDp(this@LicensesActivity, 12)) })
                    val list = ListView(this@LicensesActivity).apply { divider = null; dividerHeight = licenseDp(this@LicensesActivity, 8); setPadding(licenseDp(this@LicensesActivity, 20), 0, licenseDp(this@LicensesActivity, 20), licenseDp(this@LicensesActivity, 12)); clipToPadding = false }
                    val empty = licenseText(this@LicensesActivity, getString(R.string.license_no_results)).apply { gravity = Gravity.CENTER }
                    // ListView shows the empty text stacked with it only while the adapter count
                    // is 0, and height 0 with weight 1 gives the frame the space left below the
                    // field.
                    root.addView(FrameLayout(this@LicensesActivity).apply { addView(list, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); addView(empty, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); list.emptyView = empty }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
                    val adapter = LicenseAdapter(entries); list.adapter = adapter
                    list.setOnItemClickListener { _, _, position, _ ->
                        val entry = adapter.getItem(position)
                        // Hides the keyboard before leaving for the detail screen, which receives
                        // only the entry's id.
                        getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(text.windowToken, 0)
                        startActivity(Intent(this@LicensesActivity, LicenseDetailActivity::class.java).putExtra(LICENSE_ID, entry.id))
                    }
                    // Restore the saved query and scroll position.
                    text.setText(state?.getString(QUERY).orEmpty()); adapter.search(text.text.toString()); list.setSelectionFromTop(state?.getInt(FIRST) ?: 0, state?.getInt(TOP) ?: 0)
                    // Attached after the restore so the setText above does not jump back to row 0,
                    // while later edits refilter and scroll to the top.
                    text.doAfterTextChanged { adapter.search(it.toString()); list.setSelection(0) }
                    root.requestFocus(); queryView = text; listView = list
                }
            }
            .onFailure { root.addView(licenseText(this, getString(R.string.license_unavailable))) }
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        out.putString(QUERY, queryView?.text?.toString())
        // The index of the first visible row and its pixel offset are saved together, so row 5
        // scrolled 40px up gives 5 and -40, and setSelectionFromTop replays both. With no child,
        // the offset falls back to 0.
        listView?.let { list ->
            out.putInt(FIRST, list.firstVisiblePosition)
            out.putInt(TOP, list.getChildAt(0)?.top ?: 0)
        }
    }

    /**
     * Holds all entries unchanged and points filtered at the subset matching the last query, and
     * count, items and rows all read filtered.
     */
    private inner class LicenseAdapter(private val all: List<LicenseEntry>) : BaseAdapter() {
        private var filtered = all
        /**
         * Case-insensitive substring match on title, id or summary after trimming, where a blank
         * query matches every entry and " mit " matches the title "MIT License".
         */
        fun search(query: String) { val needle = query.trim(); filtered = all.filter { listOf(it.title, it.id, it.summary).any { f -> f.contains(needle, true) } }; notifyDataSetChanged() }
        override fun getCount() = filtered.size
        override fun getItem(position: Int) = filtered[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, recycled: View?, parent: ViewGroup): View {
            val entry = getItem(position)
            // Recycled cards come from newRow, which gave the two text views these ids.
            val row = recycled as? MaterialCardView ?: newRow()
            row.requireViewById<MaterialTextView>(android.R.id.text1).text = entry.title
            row.requireViewById<MaterialTextView>(android.R.id.text2).text = entry.summary
            return row
        }
        /**
         * A card holding a horizontal row, where the text column (width 0, weight 1) takes the
         * space left after the 20dp icon and its 12dp margin.
         */
        private fun newRow(): MaterialCardView {
            val card = MaterialCardView(this@LicensesActivity).apply {
                radius = licenseDp(this@LicensesActivity, 18).toFloat()
                strokeWidth = 0
                setCardBackgroundColor(MaterialColors.getColor(this, com.google.android.material.R.attr.colorSurfaceContainer))
            }
            val content = LinearLayout(card.context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(licenseDp(this@LicensesActivity, 16), licenseDp(this@LicensesActivity, 12), licenseDp(this@LicensesActivity, 16), licenseDp(this@LicensesActivity, 12)) }
            val text = LinearLayout(content.context).apply { orientation = LinearLayout.VERTICAL; addView(licenseText(this@LicensesActivity, "", com.google.android.material.R.style.TextAppearance_Material3_TitleMedium).apply { id = android.R.id.text1 }); addView(licenseText(this@LicensesActivity, "").apply { id = android.R.id.text2; setTextColor(MaterialColors.getColor(this, com.google.android.material.R.attr.colorOnSurfaceVariant)) }) }
            content.addView(text, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            // The icon is excluded from accessibility, leaving the title and summary to describe
            // the row.
            content.addView(ImageView(content.context).apply { setImageResource(R.drawable.ic_license_details); setColorFilter(MaterialColors.getColor(this, com.google.android.material.R.attr.colorOnSurfaceVariant)); importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }, LinearLayout.LayoutParams(licenseDp(this@LicensesActivity, 20), licenseDp(this@LicensesActivity, 20)).apply { marginStart = licenseDp(this@LicensesActivity, 12) })
            return card.apply { addView(content) }
        }
    }
    /**
     * LICENSE_ID is the extra key the detail activity receives, and the others are saved-state
     * keys.
     */
    companion object { const val LICENSE_ID = "license_id"; private const val QUERY = "license_query"; private const val FIRST = "license_first"; private const val TOP = "license_top" }
}
