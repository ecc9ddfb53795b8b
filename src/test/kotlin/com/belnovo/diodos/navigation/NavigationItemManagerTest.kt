/*
 * Checks how NavigationSettingsActivity and NavigationItemManager share the navigation setup. The
 * activity edits and saves the item order and enabled flags, a freshly built NavigationItemManager
 * reads them back, and MainActivity shows the result in its bar. The main looper is idled after
 * each screen starts so pending UI work has run before the assertions.
 */
package com.belnovo.diodos.navigation

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.MainActivity
import com.belnovo.diodos.activity.NavigationSettingsActivity
import com.belnovo.diodos.meta.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Collections

@RunWith(AppTestRunner::class)
class NavigationItemManagerTest {
    /**
     * Ids of the enabled items, in the order the manager returns them.
     */
    private fun enabledIds(manager: NavigationItemManager) = manager.getEnabledNavigationItems().map { it.id }

    @Test
    fun defaultsThenADraggedOrderIsSavedAndReadBackWithFixedItemsKept() {
        val activity = Robolectric.buildActivity(NavigationSettingsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // With nothing saved yet, only these four items are enabled, in this order. The settings
        // screen lists every available item.
        assertEquals(listOf("dashboard", "config", "proxy", "settings"), enabledIds(NavigationItemManager(activity)))
        assertEquals(activity.navigationItems.size, NavigationItemManager(activity).getAllAvailableItems().size)

        // A drag swaps rows and saves once it ends.
        val items = activity.navigationItems
        // Swapping two entries of the activity's own list has the same effect as a finished drag;
        // autoSaveConfiguration then persists it.
        Collections.swap(items, items.indexOfFirst { it.id == "dashboard" }, items.indexOfFirst { it.id == "proxy" })
        activity.autoSaveConfiguration()
        // A new manager sees only what was saved, so this proves the order was written.
        val manager = NavigationItemManager(activity)
        assertEquals(listOf("proxy", "config", "dashboard", "settings"), enabledIds(manager))
        assertEquals(items.map { it.id }, manager.getItemOrder())

        // A row's toggle: other items come and go, the fixed ones stay.
        manager.setNavigationItemEnabled("connections", true)
        manager.setNavigationItemEnabled("settings", false)
        // settings is still listed after being switched off because it is a fixed item, while
        // connections has joined. A set is compared, so its position is not checked here.
        assertEquals(setOf("proxy", "config", "dashboard", "settings", "connections"), enabledIds(manager).toSet())
        manager.setNavigationItemEnabled("connections", false)
        // Switching connections off again restores the four items in the saved order.
        assertEquals(listOf("proxy", "config", "dashboard", "settings"), enabledIds(manager))
    }

    /** A phone's height: the rows below the fourth are laid out too. */
    @Test
    @Config(qualifiers = "w360dp-h760dp")
    fun anItemSwitchedOnInItsRowJoinsTheMainBarUpToTheLimit() {
        val screen = Robolectric.buildActivity(NavigationSettingsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // Finds a row's toggle through its adapter position in the activity's list. The !! fails
        // if that row was never laid out.
        fun toggle(id: String): CompoundButton = screen.recyclerView
            .findViewHolderForAdapterPosition(screen.navigationItems.indexOfFirst { it.id == id })!!.itemView.findViewById(R.id.toggle)
        toggle("connections").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // With labels shown the bar holds five, so the rows still off cannot be switched on now.
        assertFalse(toggle("ai_agent").isEnabled)
        // Changing an item leaves RESULT_OK on the settings screen.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val labels = ArrayList<View>()
        // The connections label appears exactly once in MainActivity, so the newly enabled item
        // reached its bar.
        main.window.decorView.findViewsWithText(labels, main.getString(R.string.nav_connections), View.FIND_VIEWS_WITH_TEXT)
        assertEquals(1, labels.size)
    }
}
