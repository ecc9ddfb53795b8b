/*
 * Checks that CardOrderManager keeps the dashboard's card order and visibility in saved settings.
 * It reads the order back after each change. Every card shown is missing from the list of cards to
 * add, and every hidden card appears in that list. A card that allows several copies gets a new
 * instance id for each copy.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** The dashboard's card order and visibility (jobs 12, 13). */
@RunWith(AppTestRunner::class)
class CardOrderManagerTest {
    private val manager = CardOrderManager(RuntimeEnvironment.getApplication())

    /**
     * The ids of the saved, visible cards in display order.
     */
    private fun shown() = manager.getSavedCardOrder().map { it.id }

    @Test
    fun savedOrderKeepsHiddenCardsOutAndShownCardsReturn() {
        assertEquals(listOf("outbound_mode", "network_stats", "traffic_chart"), shown())
        val toAdd = manager.getAvailableCardsToAdd().map { it.id }
        assertTrue(toAdd.containsAll(listOf("subscription_info", "uptime", "usage")))
        assertTrue("network_stats" !in toAdd)

        val byId = manager.getAllAvailableCards().associateBy { it.id }
        // network_stats is left out of the save, but it stays shown and moves to the end, as the
        // next check expects.
        manager.saveCardOrder(listOf(byId.getValue("traffic_chart"), byId.getValue("outbound_mode")))
        assertEquals(listOf("traffic_chart", "outbound_mode", "network_stats"), shown())
        manager.showCard("uptime")
        manager.hideCard("network_stats")
        // showCard appends uptime at the end, and hideCard removes network_stats and offers it to
        // add again.
        assertEquals(listOf("traffic_chart", "outbound_mode", "uptime"), shown())
        assertTrue("network_stats" in manager.getAvailableCardsToAdd().map { it.id })

        val photo = byId.getValue("photo")
        // photo already exists as an id, so the new copy gets a distinct id that starts with
        // "photo#".
        val instance = manager.instanceIdForNewCard("photo", listOf("photo"))
        assertTrue(instance.startsWith("photo#"))
        manager.saveCardOrder(manager.getSavedCardOrder() + photo.copy(id = instance))
        assertEquals(listOf("traffic_chart", "outbound_mode", "uptime", instance), shown())
        // Hiding the copy removes it from the shown order entirely.
        manager.hideCard(instance)
        assertEquals(listOf("traffic_chart", "outbound_mode", "uptime"), shown())

        // Reset returns the three default cards and also saves that order.
        assertEquals(listOf("outbound_mode", "network_stats", "traffic_chart"), manager.resetToDefaultOrder().map { it.id })
        assertEquals(listOf("outbound_mode", "network_stats", "traffic_chart"), shown())
    }
}
