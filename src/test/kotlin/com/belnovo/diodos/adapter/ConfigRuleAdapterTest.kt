/*
 * Builds ConfigRuleAdapter for each Int kind used in the config editors and checks the summary
 * text of the rows. It also checks that row taps reach the callback outside sort mode but not
 * inside it. show lays out a RecyclerView at a fixed size, so each item exists as a child view
 * that text and getChildAt can read.
 */
package com.belnovo.diodos.adapter

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.meta.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** The rows of the config editors (jobs 23, 25, 26, 27): summaries, and taps only outside sort mode. */
@RunWith(AppTestRunner::class)
class ConfigRuleAdapterTest {
    /**
     * The theme wrapper lets the row layouts resolve their theme attributes when inflated.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.DiodosTheme)
    /**
     * Collects each Int passed to the adapter's first callback.
     */
    private val tapped = mutableListOf<Int>()

    private fun show(kind: Int, vararg items: Any): RecyclerView {
        val adapter = ConfigRuleAdapter(kind, { tapped.add(it) }, {})
        adapter.items.addAll(items)
        return RecyclerView(context).apply { layoutManager = LinearLayoutManager(context); this.adapter = adapter; lay() }
    }

    private fun RecyclerView.lay() {
        // An exact 1080 by 3000 size gives the rows room to be laid out as children.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 3000)
    }

    private fun RecyclerView.text(row: Int, id: Int) = getChildAt(row).findViewById<TextView>(id).text.toString()

    @Test
    fun summariesLeaveOutEmptyPartsAndSortModeStopsTaps() {
        // Trace: the name is absent from the summary; an empty type shows as unknown, and a null
        // server leaves only the port, giving unknown · 80.
        val proxies = show(3, ConfigProxyAdapter.ProxyItem("hk", "ss", "1.2.3.4", "443"), ConfigProxyAdapter.ProxyItem("", "", null, "80"))
        assertEquals("ss · 1.2.3.4:443", proxies.text(0, R.id.text_proxy_summary))
        assertEquals("unknown · 80", proxies.text(1, R.id.text_proxy_summary))
        val groups = show(1, ConfigGroupAdapter.GroupItem("Auto", 3, 2, ""))
        // Trace: the count shown is 3 + 2 = 5, and the empty last value still shows select as the
        // type.
        assertEquals("select · " + context.getString(R.string.config_visual_groups_count, 5), groups.text(0, R.id.text_group_summary))
        val providers = show(2, ConfigProviderAdapter.ProviderItem("sub", "Proxy", "", "http"))
        // The empty third value is left out, leaving Proxy · http.
        assertEquals("Proxy · http", providers.text(0, R.id.text_provider_summary))

        val rules = show(0, "MATCH,DIRECT", "DOMAIN,a.com,Proxy")
        rules.getChildAt(1).performClick()
        // Tapping row 1 passes 1 to the callback.
        assertEquals(listOf(1), tapped)
        assertEquals(View.GONE, rules.getChildAt(1).findViewById<View>(R.id.drag_handle).visibility)
        val adapter = rules.adapter as ConfigRuleAdapter
        adapter.sortMode = true
        adapter.notifyDataSetChanged()
        // After notifyDataSetChanged, the rows are bound again only on a new layout pass, so the
        // test lays out again before reading the drag handle.
        rules.lay()
        assertEquals(View.VISIBLE, rules.getChildAt(1).findViewById<View>(R.id.drag_handle).visibility)
        rules.getChildAt(1).performClick()
        // Still [1], so the tap in sort mode did not reach the callback.
        assertEquals(listOf(1), tapped)
    }
}
