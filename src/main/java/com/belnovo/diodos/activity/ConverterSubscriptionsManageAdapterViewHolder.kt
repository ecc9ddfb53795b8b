/*
 * Holds the views of one subscription row, looked up once when the holder is built, along with the
 * three callbacks that click listeners call back into.
 */
package com.belnovo.diodos.activity

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.meta.R
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The callbacks are public so a click listener can reach them through the holder.
 */
class ViewHolder(
    itemView: View,
    val onItemClick: (SubscriptionItem) -> Unit,
    val onCopy: (String) -> Unit,
    val onDelete: (String, String) -> Unit
) : RecyclerView.ViewHolder(itemView) {
    /**
     * The row layout must contain all five ids, because these non-null fields are filled in during
     * construction.
     */
    val nameText: TextView = itemView.findViewById(R.id.text_subscription_name)
    val summaryText: TextView = itemView.findViewById(R.id.text_subscription_summary)
    val urlText: TextView = itemView.findViewById(R.id.text_subscription_url)
    val copyButton: ImageView = itemView.findViewById(R.id.btn_copy)
    val deleteButton: ImageView = itemView.findViewById(R.id.btn_delete)
    /**
     * Uses the device's default locale and the minute-level pattern, with one formatter for each
     * holder.
     */
    val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
}
