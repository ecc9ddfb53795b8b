/*
 * Opens WidgetSelectorBottomSheet on MainActivity and works its gallery: a tile is selected
 * through its click catcher and handed back by the add button. The tests check that the gallery
 * lists the whole catalogue and that a double tap on add hands the tile back once. A subscription
 * card added on the dashboard must pick up usage from the profile's server as soon as it is
 * placed.
 */
package com.belnovo.diodos.view

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.MainActivity
import com.belnovo.diodos.callOffMain
import com.belnovo.diodos.fragment.DashboardNewFragment
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.model.ProfileManager
import com.belnovo.diodos.settle
import com.belnovo.diodos.util.CardOrderManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.delay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The add-widget sheet (job 13): the gallery lists the catalogue, a picked tile is handed back with its size and placed. */
@RunWith(AppTestRunner::class)
class WidgetSelectorBottomSheetTest {
    /** The sheet's gallery laid out in full, so that every tile has its view. */
    private fun gallery(sheet: View) = sheet.findViewById<RecyclerView>(R.id.widget_list).apply {
        // A 20000 px exact height gives the RecyclerView room to lay out every tile, so
        // findViewHolderForAdapterPosition finds them.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 20000)
    }

    @Test
    fun pickedTileIsHandedBack() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val added = mutableListOf<Pair<String, Int>>()
        val sheet = WidgetSelectorBottomSheet()
        sheet.setOnWidgetSelectedListener { card, variant, _ -> added.add(card.id to variant) }
        sheet.show(activity.supportFragmentManager, "WidgetSelector")
        // Idling runs the pending fragment transaction so that the sheet has a view.
        shadowOf(Looper.getMainLooper()).idle()

        val gallery = gallery(sheet.requireView())
        assertEquals(CardOrderManager(activity).getAllAvailableCards().size, gallery.adapter!!.itemCount)
        val tile = gallery.findViewHolderForAdapterPosition(0)!!.itemView
        // Tapping the tile's click catcher selects it; the add button then hands the selection
        // back.
        tile.findViewById<View>(R.id.click_catcher).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        sheet.requireView().findViewById<View>(R.id.add_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The first catalogue tile is outbound_mode, handed back with size variant 0.
        assertEquals(listOf("outbound_mode" to 0), added)
    }

    /** A second tap on add while the sheet slides out hands the tile back only once. */
    @Test
    fun secondTapOnAddHandsTheTileBackOnce() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val added = mutableListOf<String>()
        val sheet = WidgetSelectorBottomSheet()
        sheet.setOnWidgetSelectedListener { card, _, _ -> added.add(card.id) }
        sheet.show(activity.supportFragmentManager, "WidgetSelector")
        shadowOf(Looper.getMainLooper()).idle()

        gallery(sheet.requireView()).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.click_catcher).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val addButton = sheet.requireView().findViewById<View>(R.id.add_button)
        // Real down/up events go through View's touch handling, where the click is posted to the
        // looper rather than run inline like performClick.
        val tap = {
            addButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
            addButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
        }
        tap()
        addButton.post { tap() } // the second tap comes in right after the first one's click, before the slide-out ends
        shadowOf(Looper.getMainLooper()).idle()
        // Two taps, one click handed back.
        assertEquals(listOf("outbound_mode"), added)
    }

    /** A subscription card added on the dashboard takes the served usage (3 of 10 GB) at once (issue 28). */
    @Test
    fun subscriptionCardAddedOnTheDashboardShowsTheServedUsage() {
        // A minimal config body so that the profile can be fetched and activated.
        val yaml = "proxies: []\nrules:\n  - MATCH,DIRECT\n".toByteArray()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                exchange.responseHeaders.add("subscription-userinfo", "upload=1073741824; download=2147483648; total=10737418240")
                exchange.sendResponseHeaders(200, yaml.size.toLong())
                exchange.responseBody.write(yaml)
                exchange.close()
            }
            start()
        }
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val profiles = ProfileManager(activity)
            // The profile calls run off the main thread while the test waits for them.
            callOffMain {
                while (profiles.getActiveProfile() == null) delay(25) // the first start's default profile
                // The new URL profile is created, committed and then activated, so the served
                // config and its header become the active profile's.
                val uuid = profiles.createProfile(Profile.Type.URL, "sub", "http://127.0.0.1:${server.address.port}/sub")
                profiles.commitProfile(uuid)
                profiles.activateProfile(uuid)
            }
            val dashboard = activity.supportFragmentManager.fragments.filterIsInstance<DashboardNewFragment>().single()
            // Edit mode must be on for the add-widget button to open the sheet.
            activity.findViewById<View>(R.id.edit_mode_button).performClick()
            activity.findViewById<View>(R.id.add_widget_button).performClick()
            settle { activity.supportFragmentManager.findFragmentByTag("WidgetSelector")?.view != null }
            val sheet = activity.supportFragmentManager.findFragmentByTag("WidgetSelector")!!.requireView()
            val gallery = gallery(sheet)
            // The tile is found by card type rather than by position, so a change in catalogue
            // order does not break the lookup.
            val tile = CardOrderManager(activity).getAllAvailableCards().indexOfFirst { it.type == DashboardCard.CardType.SUBSCRIPTION_INFO }
            gallery.findViewHolderForAdapterPosition(tile)!!.itemView.findViewById<View>(R.id.click_catcher).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            sheet.findViewById<View>(R.id.add_button).performClick()
            // The card's data must reach progressPercentage 30, i.e. (1073741824 + 2147483648) /
            // 10737418240 = 0.3, without any further refresh.
            assertTrue(settle(400) {
                dashboard.dashboardCards.singleOrNull { it.type == DashboardCard.CardType.SUBSCRIPTION_INFO }?.data?.get("progressPercentage") == 30
            })
        } finally {
            server.stop(0)
        }
    }
}
