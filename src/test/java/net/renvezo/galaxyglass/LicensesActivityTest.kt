/*
 * Robolectric tests of the licenses screens. The list test builds the list activity and walks its
 * decor view to find the one search field and the one list. It types queries and checks the
 * adapter's entries and the empty view. The detail tests start the detail activity with a license
 * id extra and read the text of every TextView it shows.
 */
package net.renvezo.galaxyglass

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LicensesActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Walks the tree depth-first, with each parent ahead of its children. A view that is not a
     * ViewGroup gives only itself.
     */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun texts(root: View) = views(root).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * The id goes under LicensesActivity.LICENSE_ID, and setup() takes the activity through
     * create, start and resume. The decor view is returned so that texts() can search all of it.
     */
    private fun detail(id: String) = Robolectric.buildActivity(
        LicenseDetailActivity::class.java,
        Intent(context, LicenseDetailActivity::class.java).putExtra(LicensesActivity.LICENSE_ID, id),
    ).setup().get().window.decorView

    @Test
    fun searchFiltersTheCatalogAndAnEmptyResultShowsItsText() {
        val screen = Robolectric.buildActivity(LicensesActivity::class.java).setup().get().window.decorView
        val query = views(screen).filterIsInstance<TextInputEditText>().single()
        val list = views(screen).filterIsInstance<ListView>().single()
        // With no query, the adapter shows all seven catalog entries.
        assertEquals(7, list.adapter.count)

        query.setText("dexkit")
        // "dexkit" leaves exactly one entry, and its id is "dexkit".
        assertEquals(listOf("dexkit"), (0 until list.adapter.count).map { (list.adapter.getItem(it) as LicenseEntry).id })

        query.setText("no such library")
        assertEquals(0, list.adapter.count)
        // When no entry matches, the list's empty view becomes visible and shows
        // license_no_results.
        assertEquals(View.VISIBLE, list.emptyView.visibility)
        assertEquals(context.getString(R.string.license_no_results), (list.emptyView as TextView).text.toString())
    }

    @Test
    fun detailShowsTheEntryTextOrTheUnavailableText() {
        val dexkit = texts(detail("dexkit"))
        assertTrue(dexkit.contains("org.luckypray:dexkit:2.0.1 · LGPL-3.0"))
        assertTrue(dexkit.any { it.contains("GNU LESSER GENERAL PUBLIC LICENSE") })

        // An id that is not in the catalog shows license_unavailable in place of license text.
        assertTrue(texts(detail("no-such-entry")).contains(context.getString(R.string.license_unavailable)))
    }
}
