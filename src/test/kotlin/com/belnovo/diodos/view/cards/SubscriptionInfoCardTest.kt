/*
 * A Robolectric test that renders two subscription cards through DraggableCardAdapter inside a
 * real RecyclerView and reads the texts, progress and visibility back from the views. The first
 * card gets a full data map and must show each value as given. The second gets a nearly empty map
 * and a preset size, and must fall back to placeholders and hide its detail row.
 */
package com.belnovo.diodos.view.cards

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.view.DashboardCard
import com.belnovo.diodos.view.DraggableCardAdapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** The subscription card of the dashboard (job 12), rendered from the map updateSubscriptionInfoCard fills. */
@RunWith(AppTestRunner::class)
class SubscriptionInfoCardTest {
    @Test
    fun cardShowsTheFiguresItIsHanded() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.DiodosTheme)
        // progressPercentage is an Int that drives the progress bar, while usagePercentage is the
        // text shown beside it; the two are given separately.
        val data = mapOf<String, Any>("remainingTraffic" to "7 GB", "usedTraffic" to "Used traffic: 3 GB", "totalTraffic" to "Total traffic: 10 GB",
            "remainingTime" to "12天", "usagePercentage" to "30%", "progressPercentage" to 30, "profileName" to "Home")
        val cards = arrayListOf(
            DashboardCard("subscription_info", DashboardCard.CardType.SUBSCRIPTION_INFO, "Subscription", data = data),
            DashboardCard("subscription_info#2", DashboardCard.CardType.SUBSCRIPTION_INFO, "Other", data = mapOf("usedTraffic" to "?")),
        )
        // Presets size 1 for the second card's id before the adapter binds it; the assertions
        // below show that size hides the detail row.
        SubscriptionInfoCard().presetSize(1, context, "subscription_info#2")
        val list = RecyclerView(context).apply { layoutManager = LinearLayoutManager(context); adapter = DraggableCardAdapter(context, cards, false) }
        // A RecyclerView creates no children until it is measured and laid out; without these two
        // calls getChildAt returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)

        val card = list.getChildAt(0)
        fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
        assertEquals("Home", card.text(R.id.profile_name_text))
        assertEquals("7 GB", card.text(R.id.remaining_traffic_text))
        assertEquals("Used traffic: 3 GB", card.text(R.id.used_traffic_text))
        assertEquals("30%", card.text(R.id.usage_percentage_text))
        assertEquals(30, card.findViewById<ProgressBar>(R.id.traffic_progress).progress)
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.traffic_detail_row).visibility)
        val half = list.getChildAt(1)
        // With no remainingTraffic and no usagePercentage in its map, the card shows "--" and
        // "0%".
        assertEquals("--", half.text(R.id.remaining_traffic_text))
        assertEquals("0%", half.text(R.id.usage_percentage_text))
        assertEquals(View.GONE, half.findViewById<View>(R.id.traffic_detail_row).visibility)
    }
}
