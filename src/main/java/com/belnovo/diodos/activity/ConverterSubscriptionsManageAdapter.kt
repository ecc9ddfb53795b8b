/*
 * Lists the converter's subscriptions on the manage screen: one row per entry with its name, a
 * summary of format and last update (and source count for a collection) and its URL, plus copy
 * and delete buttons. The activity replaces `providers` and calls notifyDataSetChanged.
 */
package com.belnovo.diodos.activity

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.meta.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ConverterSubscriptionsManageAdapter(
    private val onItemClick: (SubscriptionItem) -> Unit,
    private val onCopyClick: (String) -> Unit,
    private val onDeleteClick: (String, String) -> Unit
) : RecyclerView.Adapter<ConverterSubscriptionsManageAdapter.ViewHolder>() {

    val providers = ArrayList<SubscriptionItem>()

    /*
     * Holds the data for one subscription row, which is passed to the row's click callbacks.
     */
    data class SubscriptionItem(
        val id: String,
        val name: String,
        val format: String,
        val lastUpdate: Long,
        val url: String,
        val isCollection: Boolean,
        val subscriptionCount: Int
    )

    /*
     * Holds the views of one subscription row, looked up once when the holder is built, along with the
     * three callbacks that click listeners call back into.
     */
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

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_converter_subscription, parent, false)
        return ViewHolder(view, onItemClick, onCopyClick, onDeleteClick)
    }

    override fun getItemCount(): Int = providers.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = providers[position]
        holder.nameText.text = item.name
        val updated = if (item.lastUpdate > 0) holder.formatter.format(Date(item.lastUpdate)) else "-"
        holder.summaryText.text = if (item.isCollection) "${item.format} · ${item.subscriptionCount} · $updated"
        else "${item.format} · $updated"
        holder.urlText.text = item.url
        holder.itemView.setOnClickListener(ConverterSubscriptionsManageAdapterViewHolderClickListener(0, holder, item))
        holder.copyButton.setOnClickListener(ConverterSubscriptionsManageAdapterViewHolderClickListener(1, holder, item))
        holder.deleteButton.setOnClickListener(ConverterSubscriptionsManageAdapterViewHolderClickListener(2, holder, item))
    }
}
