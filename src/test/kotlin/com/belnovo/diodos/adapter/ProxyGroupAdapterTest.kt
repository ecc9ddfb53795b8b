/*
 * Checks how ProxyGroupAdapter draws ProxyGroup rows in its three display modes, and how it
 * handles node taps, selection changes and delay updates. Each group row holds a nested
 * proxiesRecyclerView of nodes, which is reached through ViewHolder fields after layout. The
 * adapter, list and selection log are fields, so JUnit's new instance for each test gives each
 * test fresh ones. Every state change is followed by layout() so that the outer and nested lists
 * rebind before rows are read.
 */
package com.belnovo.diodos.adapter

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.TextView
import androidx.core.app.NavUtilsMerged
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.Proxy
import com.belnovo.diodos.model.ProxyDisplayMode
import com.belnovo.diodos.model.ProxyGroup
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** The proxy page's group list (job 32): display modes, node selection and delay colours. */
@RunWith(AppTestRunner::class)
class ProxyGroupAdapterTest {
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.DiodosTheme)
    private val selected = mutableListOf<String>()
    /**
     * Only the first callback is used, and it records each tapped node as group/name.
     */
    private val adapter = ProxyGroupAdapter(context, { group, proxy, _, _ -> selected.add("$group/${proxy.name}") }, { _, _ -> }, null, { _, _ -> })
    private val list = RecyclerView(context).apply { layoutManager = LinearLayoutManager(context); adapter = this@ProxyGroupAdapterTest.adapter }

    /**
     * Every node is a SHADOWSOCKS proxy, with a default delay of 0 and a default selected value of
     * false.
     */
    private fun proxy(name: String, delay: Int = 0, selected: Boolean = false) = Proxy(name, Proxy.Type.SHADOWSOCKS, delay, selected, "ss")

    /**
     * The list is 4000 pixels tall so that both group rows and an open node list fit.
     */
    private fun layout() {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
    }

    /**
     * This is null if the position has no bound row, and the cast then throws.
     */
    private fun row(position: Int) = list.findViewHolderForAdapterPosition(position) as ProxyGroupAdapter.ViewHolder

    private fun nodes(position: Int) = row(position).proxiesRecyclerView

    /**
     * Proxy is a SELECTOR with hk selected and jp at delay 65535. Auto is a URLTEST whose last
     * argument is us.
     */
    private fun groups() = listOf(
        ProxyGroup("Proxy", Proxy.Type.SELECTOR, listOf(proxy("hk", selected = true), proxy("jp", 65535)), "hk", null, null),
        ProxyGroup("Auto", Proxy.Type.URLTEST, listOf(proxy("sg"), proxy("us")), "", null, "us"),
    )

    @Test
    fun displayModesShowHeadersCardsOrOnePageOfNodes() {
        // The expanded flag lives in the adapter's sharedPreferences under expanded_group_ plus
        // the group name. It is written before updateProxyGroups so that the first bind sees it.
        adapter.sharedPreferences.edit().putBoolean("expanded_group_Auto", true).commit()
        adapter.updateProxyGroups(groups())
        layout()
        // In the default mode both groups get a row, and only Auto, which is flagged expanded,
        // shows its two nodes.
        assertEquals(2, list.childCount)
        assertEquals(View.GONE, nodes(0).visibility)
        assertEquals(View.VISIBLE, nodes(1).visibility)
        assertEquals(2, nodes(1).adapter!!.itemCount)
        // The SELECTOR group shows this fixed type label.
        assertEquals("手动选择", row(0).typeTextView.text.toString())
        // The URLTEST row shows its lock icon in the vertical layout.
        assertEquals(View.VISIBLE, row(1).lockIconVertical.visibility)

        // Card mode swaps the vertical layout for the card layout. It hides the node list even for
        // the expanded Auto group, and it shows the selected node's name.
        adapter.setDisplayMode(ProxyDisplayMode.CARD)
        layout()
        assertEquals(View.VISIBLE, row(0).layoutVerticalCard.visibility)
        assertEquals(View.GONE, row(0).layoutVertical.visibility)
        assertEquals(View.GONE, nodes(1).visibility)
        assertEquals("hk", row(0).currentTextViewVerticalCard.text.toString())

        // Tab mode with a group name shows only that group, with its node list open and its
        // vertical header hidden.
        adapter.setDisplayMode(ProxyDisplayMode.TAB, "Auto")
        layout()
        assertEquals(1, list.childCount)
        assertEquals(View.VISIBLE, nodes(0).visibility)
        assertEquals(View.GONE, row(0).layoutVertical.visibility)
        // Auto's first node is sg, in list order.
        assertEquals("sg", (nodes(0).getChildAt(0).findViewById<TextView>(R.id.proxy_name)).text.toString())
    }

    @Test
    fun tappedNodeIsReportedAndSelectionAndDelaysRedrawTheRow() {
        adapter.updateProxyGroups(groups())
        // In tab mode on Proxy, hk is at node position 0 and jp at position 1.
        adapter.setDisplayMode(ProxyDisplayMode.TAB, "Proxy")
        layout()
        val node = nodes(0)
        fun delay(i: Int) = node.getChildAt(i).findViewById<TextView>(R.id.proxy_delay)
        // Tapping jp reports Proxy/jp through the first callback.
        node.getChildAt(1).performClick()
        assertEquals(listOf("Proxy/jp"), selected)

        // Applying the selection updates the header's current node and moves the selected flag
        // from hk to jp in proxyGroups.
        adapter.updateProxySelectionInGroup("Proxy", "jp")
        layout()
        assertEquals("jp", row(0).currentTextViewVertical.text.toString())
        assertEquals(listOf(false, true), adapter.proxyGroups[0].proxies.map { it.selected })

        // The expected delay colours come from the palette that NavUtilsMerged.read returns for
        // this context.
        val palette = NavUtilsMerged.read(context)
        // jp's delay of 65535, set at construction, shows as -- ms at this point.
        assertEquals("-- ms", delay(1).text.toString())
        adapter.updateProxyDelay(120, "Proxy", "hk")
        (node.adapter as ProxyAdapter).startSpeedTest("jp")
        adapter.updateProxyDelay(65535, "Proxy", "jp")
        layout()
        // 120 ms is drawn in the palette's delayGood colour.
        assertEquals("120 ms", delay(0).text.toString())
        assertEquals(palette.delayGood, delay(0).currentTextColor)
        assertEquals("Timeout", delay(1).text.toString())
        assertEquals(palette.delayFailed, delay(1).currentTextColor)
    }
}
