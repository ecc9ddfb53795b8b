package com.belnovo.diodos.view

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.MainActivity
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.CardOrderManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The add-widget sheet (job 13): the gallery lists the catalogue, a picked tile is handed back with its size. */
@RunWith(AppTestRunner::class)
class WidgetSelectorBottomSheetTest {
    @Test
    fun pickedTileIsHandedBack() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val added = mutableListOf<Pair<String, Int>>()
        val sheet = WidgetSelectorBottomSheet()
        sheet.setOnWidgetSelectedListener { card, variant, _ -> added.add(card.id to variant) }
        sheet.show(activity.supportFragmentManager, "WidgetSelector")
        shadowOf(Looper.getMainLooper()).idle()

        val gallery = sheet.requireView().findViewById<RecyclerView>(R.id.widget_list)
        gallery.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        gallery.layout(0, 0, 1080, 20000)
        assertEquals(CardOrderManager(activity).getAllAvailableCards().size, gallery.adapter!!.itemCount)
        val tile = gallery.findViewHolderForAdapterPosition(0)!!.itemView
        tile.findViewById<View>(R.id.click_catcher).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        sheet.requireView().findViewById<View>(R.id.add_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("outbound_mode" to 0), added)
    }
}
