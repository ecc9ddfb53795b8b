/*
 * Looks up a display-item row's title, on/off switch and drag handle once, when the holder is
 * created, so each binding reuses these views.
 */
package com.belnovo.diodos.adapter

import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.meta.R

class PosterDisplayItemAdapterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val title: TextView = itemView.findViewById(R.id.poster_display_title)
    val toggle: Switch = itemView.findViewById(R.id.poster_display_switch)
    val dragHandle: ImageView = itemView.findViewById(R.id.poster_display_drag_handle)
}
