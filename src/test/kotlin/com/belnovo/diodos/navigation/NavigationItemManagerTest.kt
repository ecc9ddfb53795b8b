package com.belnovo.diodos.navigation

import android.os.Looper
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.activity.NavigationSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Collections

@RunWith(AppTestRunner::class)
class NavigationItemManagerTest {
    private fun enabledIds(manager: NavigationItemManager) = manager.getEnabledNavigationItems().map { it.id }

    @Test
    fun defaultsThenADraggedOrderIsSavedAndReadBackWithFixedItemsKept() {
        val activity = Robolectric.buildActivity(NavigationSettingsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("dashboard", "config", "proxy", "settings"), enabledIds(NavigationItemManager(activity)))
        assertEquals(activity.navigationItems.size, NavigationItemManager(activity).getAllAvailableItems().size)

        // A drag swaps rows and saves once it ends.
        val items = activity.navigationItems
        Collections.swap(items, items.indexOfFirst { it.id == "dashboard" }, items.indexOfFirst { it.id == "proxy" })
        activity.autoSaveConfiguration()
        val manager = NavigationItemManager(activity)
        assertEquals(listOf("proxy", "config", "dashboard", "settings"), enabledIds(manager))
        assertEquals(items.map { it.id }, manager.getItemOrder())

        // A row's toggle: other items come and go, the fixed ones stay.
        manager.setNavigationItemEnabled("connections", true)
        manager.setNavigationItemEnabled("settings", false)
        assertEquals(setOf("proxy", "config", "dashboard", "settings", "connections"), enabledIds(manager).toSet())
        manager.setNavigationItemEnabled("connections", false)
        assertEquals(listOf("proxy", "config", "dashboard", "settings"), enabledIds(manager))
    }
}
