/*
 * Sends a click on a subscription row to one of the holder's callbacks, picked by a fixed integer.
 */
package com.belnovo.diodos.activity

import android.view.View

// classId: 0 opens the item, 1 copies its URL, anything else deletes it
class ConverterSubscriptionsManageAdapterViewHolderClickListener(
    private val classId: Int,
    private val holder: ViewHolder,
    private val item: SubscriptionItem
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The copy callback gets only the URL, and the delete callback gets the id and the name.
        when (classId) {
            1 -> holder.onCopy(item.url)
            0 -> holder.onItemClick(item)
            else -> holder.onDelete(item.id, item.name)
        }
    }
}
