/*
 * Row types of the poster display-item list in the poster theme settings. The rows are built by
 * ProvidersAdapter in its display-item mode, so the outer class has no members of its own; it
 * names the row holder and the row model.
 */
package com.belnovo.diodos.adapter

import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.meta.R

class PosterDisplayItemAdapter {
    /**
     * Holds one display item's key, title resource and mutable enabled state.
     */
    data class Entry(
        val key: String,
        val titleRes: Int,
        var enabled: Boolean,
    ) {
        override fun toString(): String = "Entry(key=$key, titleRes=$titleRes, enabled=$enabled)"
    }

    /**
     * Looks up a display-item row's title, on/off switch and drag handle once, when the holder is
     * created, so each binding reuses these views.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = itemView.findViewById(R.id.poster_display_title)
        val toggle: Switch = itemView.findViewById(R.id.poster_display_switch)
        val dragHandle: ImageView = itemView.findViewById(R.id.poster_display_drag_handle)
    }
}
