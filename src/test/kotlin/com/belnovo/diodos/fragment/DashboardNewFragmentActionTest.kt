/*
 * Checks what taps on dashboard cards do in a freshly set-up MainActivity. The network stats card
 * starts ConnectionsActivity, the memory card shows a dialog, and the proxy name on the stats card
 * switches to the proxy page. Each test waits for the dashboard fragment's view and then finds a
 * card's holder by its position in dashboardCards.
 */
package com.belnovo.diodos.fragment

import android.view.View
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.MainActivity
import com.belnovo.diodos.activity.ConnectionsActivity
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.settle
import com.belnovo.diodos.view.DashboardCard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The dashboard cards' taps (issue 28): each card runs the action of its kind. */
@RunWith(AppTestRunner::class)
class DashboardNewFragmentActionTest {
    @Test
    fun cardTapsOpenWhatTheirKindNames() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The cards' views exist only once the fragment has a view.
        settle { activity.supportFragmentManager.fragments.any { it is DashboardNewFragment && it.view != null } }
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<DashboardNewFragment>().single()
        // Drains the intents that launch itself started, so the next one read is the tap's.
        while (shadowOf(app).nextStartedActivity != null) Unit
        // The card's index in dashboardCards is its adapter position.
        val stats = fragment.dashboardCards.indexOfFirst { it.type == DashboardCard.CardType.NETWORK_STATS }
        fragment.cardsRecyclerView.findViewHolderForAdapterPosition(stats)!!.itemView.performClick()
        assertEquals(ConnectionsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // A standalone card gets its click from wireCardClick, so the memory action can be tested
        // without that card being in the list.
        val memory = DashboardCard("memory_usage", DashboardCard.CardType.MEMORY_USAGE, "").also { fragment.wireCardClick(it) }
        memory.onClick!!.invoke()
        // The latest dialog holds the memory ring, so it is the memory dialog.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<View>(R.id.memory_ring))
    }

    /** The proxy name on the network stats card opens the proxy page (issue 46). */
    @Test
    fun proxyNameOnTheStatsCardOpensTheProxyPage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle { activity.supportFragmentManager.fragments.any { it is DashboardNewFragment && it.view != null } }
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<DashboardNewFragment>().single()
        val stats = fragment.dashboardCards.indexOfFirst { it.type == DashboardCard.CardType.NETWORK_STATS }
        // The tap goes to the proxy_node_text child, not to the whole card.
        fragment.cardsRecyclerView.findViewHolderForAdapterPosition(stats)!!.itemView.findViewById<View>(R.id.proxy_node_text).performClick()
        assertTrue(settle { activity.supportFragmentManager.fragments.any { it is ProxyFragment } })
    }
}
