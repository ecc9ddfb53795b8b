/*
 * Deletes a card from the draggable dashboard. Photo cards first lose their image file, their
 * saved variant preference and all cached bitmaps. The card's real adapter index is then found,
 * and the card is hidden in the order manager, removed from the adapter and confirmed by a toast.
 */
package com.belnovo.diodos.fragment

import android.util.Log
import android.widget.Toast

import com.belnovo.diodos.meta.R
import com.belnovo.diodos.view.DashboardCard
import com.belnovo.diodos.view.cards.PhotoCard
import kotlin.photoFile

internal class DraggableCardDeleteListener(
    private val fragment: DashboardNewFragment
) {

    fun onCardDelete(card: DashboardCard, position: Int) {
        if (card.type == DashboardCard.CardType.PHOTO) {
            // Remove the stored image file and its saved variant, then drop cached bitmaps
            val context = fragment.requireContext()
            val id = card.id
            context.photoFile(id).delete()
            context.getSharedPreferences("photo_card_prefs", 0).edit()
                .remove(if (id.contains('#')) "variant@" + id else "variant")
                .apply()
            PhotoCard.cache.evictAll()
        }
        val displayedList = fragment.draggableAdapter.cards.toList()
        // The given position is kept only if it is in range and holds the same id. Otherwise a
        // search by id runs and gives -1 when the card is absent.
        val actualIndex = if (position >= 0 && position < displayedList.size && displayedList[position].id == card.id) {
            position
        } else {
            displayedList.indexOfFirst { it.id == card.id }
        }
        
        if (actualIndex >= 0) {
            if (actualIndex != position) {
                Log.w("DashboardFragment", "Position mismatch! Expected: $position, Actual: $actualIndex. Using correct position.")
            }
            fragment.cardOrderManager.hideCard(card.id)
            fragment.draggableAdapter.removeCard(actualIndex)
            Toast.makeText(
                fragment.requireContext(),
                fragment.getString(R.string.widget_deleted, card.title),
                Toast.LENGTH_SHORT
            ).show()
        } else {
            Log.w("DashboardFragment", "Card not found in adapter: ${card.title}, but this might be expected")
            // The card is still hidden, so the order manager records it even when the adapter no
            // longer lists it.
            fragment.cardOrderManager.hideCard(card.id)
        }
    }
}
