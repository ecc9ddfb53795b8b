/*
 * Builds the network detail card at size 1 and shows it twice, each time with a new view and view
 * holder bound to the same card. After page 1 is picked the first time, the second view must open
 * on page 1, so the card itself has to keep the last page outside any single view.
 */
package com.belnovo.diodos.view.cards

import android.app.Activity
import android.view.ContextThemeWrapper
import androidx.viewpager2.widget.ViewPager2
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.settle
import com.belnovo.diodos.view.DashboardCard
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** The network detail card (issue 46): its half-width pager. */
@RunWith(AppTestRunner::class)
class NetworkDetailCardTest {
    /** The page last shown in the half-width pager is the one shown when the card is next bound. */
    @Test
    fun halfWidthPagerReopensOnTheLastPage() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val context = ContextThemeWrapper(activity, R.style.DiodosTheme)
        val card = NetworkDetailCard()
        // Size variant 1 gives the card its half-width layout, the one containing half_pager.
        card.presetSize(1, context, "network_detail")
        // Each call inflates and binds a fresh view, attaches it to the activity, and waits until
        // the pager's adapter holds its two pages.
        fun shown(): ViewPager2 {
            val view = card.createView(context)!!
            card.createViewHolder(view).bind(DashboardCard("network_detail", DashboardCard.CardType.NETWORK_DETAIL, ""), false)
            activity.setContentView(view)
            val pager = view.findViewById<ViewPager2>(R.id.half_pager)
            settle { pager.adapter!!.itemCount == 2 }
            return pager
        }
        // Jumps to page 1 without animation, so the change takes effect at once.
        shown().setCurrentItem(1, false)
        assertEquals(1, shown().currentItem)
    }
}
