/*
 * Checks that ConnectionsAdapter draws each ConnectionInfo as a row, and that
 * ConnectionsFragment's search filters what the adapter shows. Connections go in through
 * updateConnections. The list is then laid out at a fixed 1080 by 3000 size so that rows exist as
 * children, and each row is read view by view. The close button's tap reaches the adapter's third
 * constructor callback. The second half reuses the same adapter and list as the target of
 * searchConnections, which filters the fragment's allConnections list, so that list must be filled
 * before any search.
 */
package com.belnovo.diodos.adapter

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.fragment.ConnectionsFragment
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.ConnectionInfo
import com.belnovo.diodos.model.ConnectionMetadata
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** Rows of the live connections list and its search (job 35). */
@RunWith(AppTestRunner::class)
class ConnectionsAdapterTest {
    @Test
    fun rowsShowAddressChainAndTrafficReportTheClosedIdAndFollowTheSearch() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.DiodosTheme)
        // This owner is already in the RESUMED state and is passed as the adapter's first
        // argument.
        val owner = object : LifecycleOwner {
            override val lifecycle = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        }
        val closed = mutableListOf<String>()
        // The second argument always answers false, and the third records each connection id that
        // a row's close button reports.
        val adapter = ConnectionsAdapter(owner, { false }, { closed.add(it) })
        val list = RecyclerView(context).apply { layoutManager = LinearLayoutManager(context); this.adapter = adapter }
        // Every connection shares these protocols, addresses and ports, and only the host varies.
        // The second row's assertion shows that an empty host makes the address fall back to the
        // destination IP.
        fun meta(host: String) = ConnectionMetadata("tcp", "HTTP", "10.0.0.2", "1.2.3.4", "5000", "443", host)
        // c1 has 1536 bytes up and 3 shl 20 = 3145728 bytes down, a two-entry chain and a rule. c2
        // has an unparsable start time, no chain and no rule.
        adapter.updateConnections(listOf(
            ConnectionInfo("c1", meta("example.com"), 1536, 3L shl 20, "2024-01-01T10:00:00Z", listOf("hk", "Proxy"), "DomainSuffix"),
            ConnectionInfo("c2", meta(""), 10, 0, "bad time"),
        ))
        // Measuring and laying out with exact specs makes the RecyclerView create and bind rows
        // without a window, so it is called again after each data change.
        fun layout() {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 3000)
        }
        layout()

        val first = list.getChildAt(0)
        val second = list.getChildAt(1)
        fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
        assertEquals("tcp://example.com:443", first.text(R.id.address_text))
        // 1536 bytes shows as 1 KB and 3145728 as 3 MB, with arrows marking upload and download.
        assertEquals("↑1 KB ↓3 MB", first.text(R.id.traffic_text))
        // The two-entry chain gives three children, so the container holds more views than there
        // are hop names.
        assertEquals(3, first.findViewById<LinearLayout>(R.id.chain_container).childCount)
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.rule_text).visibility)
        assertEquals(View.GONE, first.findViewById<View>(R.id.icon_container).visibility)
        assertEquals("tcp://1.2.3.4:443", second.text(R.id.address_text))
        // With no chain, the container's first child reads DIRECT.
        assertEquals("DIRECT", (second.findViewById<LinearLayout>(R.id.chain_container).getChildAt(0) as TextView).text.toString())
        assertEquals(View.GONE, second.findViewById<View>(R.id.rule_text).visibility)
        // Clicking the close button passes this row's id, c2, to the third callback.
        second.findViewById<View>(R.id.close_button).performClick()
        assertEquals(listOf("c2"), closed)

        // The search sheet's list: the keyword matches host, IP, process, rule or chain, ignoring case.
        val fragment = ConnectionsFragment()
        // Entries are added straight to allConnections, because searchConnections filters this
        // list rather than the adapter's current rows.
        fragment.allConnections.addAll(listOf(
            ConnectionInfo("c1", meta("example.com"), start = "", chains = listOf("HK-01")),
            ConnectionInfo("c2", meta(""), start = "", rule = "GeoIP"),
        ))
        val empty = View(context)
        // The surrounding spaces and the case are dropped, and " hk " matches only c1, through its
        // chain HK-01, which leaves one item.
        fragment.searchConnections(" hk ", adapter, list, empty)
        assertEquals(1, adapter.itemCount)
        // geoip matches only c2, through its rule, so the single row shows its IP-based address.
        fragment.searchConnections("geoip", adapter, list, empty)
        layout()
        assertEquals("tcp://1.2.3.4:443", list.getChildAt(0).findViewById<TextView>(R.id.address_text).text.toString())
        // With no match, the list is hidden and the empty view passed in is shown.
        fragment.searchConnections("nowhere", adapter, list, empty)
        assertEquals(View.GONE, list.visibility)
        assertEquals(View.VISIBLE, empty.visibility)
    }
}
