/*
 * Stores a picked image for a dashboard card. If the fragment is still attached afterwards, it
 * shows a saved or failed toast and redraws that card's row.
 */
package com.belnovo.diodos.fragment

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.view.cards.PhotoCard

/**
 * Saves a picked image for the card, reports the result and refreshes the card.
 */
suspend fun pickPhotoForCard(
    ctx: Context,
    cardId: String,
    uri: Uri,
    fragment: DashboardNewFragment,
) {
    val ok = PhotoCard.saveImage(ctx, uri, cardId)
    // saveImage suspends, so the fragment may have detached in the meantime, and requireContext
    // below would then throw.
    if (!fragment.isAdded) return

    Toast.makeText(
            fragment.requireContext(),
            if (ok) R.string.photo_card_saved else R.string.photo_card_failed,
            Toast.LENGTH_SHORT,
    ).show()

    val pos = fragment.dashboardCards.indexOfFirst { it.id == cardId }
    // A pos of -1 means the card is no longer in dashboardCards, so nothing is redrawn.
    if (ok && pos >= 0) {
        fragment.draggableAdapter?.notifyItemChanged(pos)
    }
}
