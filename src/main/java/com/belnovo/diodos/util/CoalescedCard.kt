/*
 * The last card of the connection detail sheet: one red "close connection" row that runs the
 * given close action.
 */
package com.belnovo.diodos.util

import android.content.Context
import androidx.core.content.ContextCompat
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.view.sheet.GroupedSheet

internal class CoalescedCard(
    private val context: Context,
    private val onClose: () -> Unit
) : (GroupedSheet.Card) -> Unit {
    override fun invoke(card: GroupedSheet.Card) {
        card.item(
            title = context.getString(R.string.connection_close_one),
            titleColor = ContextCompat.getColor(context, R.color.fly_error),
            onClick = onClose
        )
    }
}
