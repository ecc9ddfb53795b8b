/*
 * Shows connections in a RecyclerView, one row per connection with its address, chain of names,
 * traffic totals, rule and start time. The caller sets the connections list directly and can
 * compute row changes with ConnectionDiffCallback, which matches rows by id and then compares
 * whole objects. Each row's close button hands its connection back through the onCloseClick
 * callback given at construction.
 */
package com.belnovo.diodos.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.core.model.Connection
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.meta.databinding.ItemConnectionBinding
import java.util.Locale

class ConnectionAdapter(
    internal val onCloseClick: (Connection) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Backing list read by getItemCount and onBindViewHolder; assigning it does not by itself
     * notify the adapter.
     */
    var connections: List<Connection> = emptyList()

    override fun getItemCount(): Int = connections.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val binding = ItemConnectionBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return ConnectionViewHolder(this, binding)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as ConnectionViewHolder
        val connection = connections[position]
        val b = vh.binding

        b.addressText.text = buildString {
            append(connection.metadata.network)
            append("://")
            val host = connection.metadata.host
            append(if (host.isNotEmpty()) host else connection.metadata.destinationIP)
            append(":")
            append(connection.metadata.destinationPort)
        }

        // Recycled holders still hold the previous row's chain views, so the container is cleared
        // before it is rebuilt.
        b.chainContainer.removeAllViews()
        val ctx = b.chainContainer.context
        val secondaryColor = ContextCompat.getColor(ctx, R.color.fly_text_secondary)
        val tertiaryColor = ContextCompat.getColor(ctx, R.color.fly_text_tertiary)

        // An empty chain list shows one DIRECT label; names A and B give A, then a -> separator,
        // then B, with no separator after the last.
        val chainNames = connection.chains.ifEmpty { listOf("DIRECT") }
        // 4dp of horizontal padding converted to pixels for the current screen density.
        val padH = (4 * ctx.resources.displayMetrics.density).toInt()
        for (i in chainNames.indices) {
            b.chainContainer.addView(TextView(ctx).apply {
                text = chainNames[i]; setTextColor(secondaryColor); textSize = 12f; setPadding(padH, 0, padH, 0)
            })
            if (i < chainNames.lastIndex) {
                b.chainContainer.addView(TextView(ctx).apply {
                    text = " -> "; setTextColor(tertiaryColor); textSize = 12f
                })
            }
        }

        b.trafficText.text = "↑ ${ConnectionViewHolder.formatBytes(connection.upload)} ↓ ${ConnectionViewHolder.formatBytes(connection.download)}"
        // Rule column shows the first chain entry, or DIRECT when there is none.
        b.ruleText.text = connection.chains.firstOrNull() ?: "DIRECT"
        // Show only the time of day; fall back to the raw value if it cannot be parsed
        val timeStr = try {
            val inputFormat = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
            inputFormat.timeZone = java.util.TimeZone.getTimeZone("UTC")
            val outputFormat = java.text.SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            // Fraction digits past the milliseconds are dropped before parsing. A null parse
            // result also falls back to the raw start string.
            inputFormat.parse(connection.start.replace(Regex("(\\.\\d{3})\\d+"), "\$1"))?.let { outputFormat.format(it) } ?: connection.start
        } catch (e: Exception) {
            connection.start
        }
        b.timeText.text = timeStr

        // The listener is replaced on every bind, so a recycled row always closes the connection
        // it currently shows.
        b.closeButton.setOnClickListener { onCloseClick(connection) }
    }

    class ConnectionViewHolder(
        val adapter: ConnectionAdapter,
        val binding: ItemConnectionBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        companion object {
            @JvmStatic
            fun formatBytes(bytes: Long): String {
                if (bytes < 1024) return "${bytes}B"
                val kb = bytes / 1024.0
                if (kb < 1024) return String.format("%.1fKB", kb)
                val mb = kb / 1024.0
                if (mb < 1024) return String.format("%.1fMB", mb)
                return String.format("%.1fGB", mb / 1024.0)
            }
        }
    }

    class ConnectionDiffCallback(
        private val oldList: List<Connection>,
        private val newList: List<Connection>
    ) : DiffUtil.Callback() {
        override fun getOldListSize(): Int = oldList.size
        override fun getNewListSize(): Int = newList.size

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Identity is the id alone, so a connection whose traffic changes stays the same row.
            return oldList[oldItemPosition].id == newList[newItemPosition].id
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Uses Connection's equals, so any changed field, such as upload, makes the row
            // rebind.
            return oldList[oldItemPosition] == newList[newItemPosition]
        }
    }
}
