/*
 * Caches the mode icon, title and description views of one inflated mode page, looked up once by
 * id when the holder is constructed for use with MediaTestAdapter.
 */
package com.belnovo.diodos.design

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.adapter.MediaTestAdapter
import com.belnovo.diodos.meta.R

class ModeViewHolder(private val adapter: MediaTestAdapter, itemView: View) : RecyclerView.ViewHolder(itemView) {
        val modeIcon: ImageView = itemView.findViewById(R.id.mode_icon)
        val modeTitle: TextView = itemView.findViewById(R.id.mode_title)
        val modeDescription: TextView = itemView.findViewById(R.id.mode_description)
    }
