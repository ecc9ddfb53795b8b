/*
 * Saves a card order and visibility through CardOrderManager, then launches MainActivity and waits
 * for the dashboard's RecyclerView to fill. It checks that the adapter lists the saved cards in
 * the saved order. Each CardViewHolder should wrap the delegate holder produced by that card's own
 * type.
 */
package com.belnovo.diodos.view

import android.app.Activity
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.MainActivity
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.CardOrderManager
import com.belnovo.diodos.view.cards.SubscriptionInfoCard
import com.belnovo.diodos.view.cards.TrafficChartCard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The dashboard (job 12): the main screen shows the saved cards, each built by its card type. */
@RunWith(AppTestRunner::class)
class DraggableCardAdapterTest {
    @Test
    fun dashboardShowsTheSavedCardsInOrder() {
        val manager = CardOrderManager(RuntimeEnvironment.getApplication())
        val all = manager.getAllAvailableCards().associateBy { it.id }
        // The order is saved first; show and hide then change visibility without changing the
        // order.
        manager.saveCardOrder(listOf("traffic_chart", "subscription_info", "outbound_mode").map { all.getValue(it) })
        manager.showCard("subscription_info")
        // network_stats is hidden, so it must not appear among the three shown cards.
        manager.hideCard("network_stats")

        val activity: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var cards: RecyclerView? = null
        // The cards load asynchronously. The loop idles the main looper and re-reads the view up
        // to 80 times, sleeping 25 ms each, about two seconds in all, until the adapter has items.
        repeat(80) {
            // Elvis binds tighter than ==, so this reads (itemCount ?: 0) == 0 and also covers a
            // view or adapter that is not there yet.
            if (cards?.adapter?.itemCount ?: 0 == 0) {
                shadowOf(Looper.getMainLooper()).idle()
                cards = activity.findViewById(R.id.cards_recycler_view)
                Thread.sleep(25)
            }
        }
        val adapter = cards!!.adapter as DraggableCardAdapter
        assertEquals(listOf("traffic_chart", "subscription_info", "outbound_mode"), adapter.cards.map { it.id })
        val first = cards!!.findViewHolderForAdapterPosition(0) as DraggableCardAdapter.CardViewHolder
        val second = cards!!.findViewHolderForAdapterPosition(1) as DraggableCardAdapter.CardViewHolder
        // The outer holder is shared by all cards; the delegate holder is built by the card type,
        // here the traffic chart and subscription info types.
        assertTrue(first.delegateViewHolder is TrafficChartCard.TrafficChartViewHolder)
        assertTrue(second.delegateViewHolder is SubscriptionInfoCard.SubscriptionInfoViewHolder)
    }
}
