/*
 * Holds one group row's views and routes its touches. Outside sort mode, a row tap reports its
 * adapter position to onItemClick. Inside sort mode, pressing the drag handle hands this holder to
 * onStartDrag. isSortMode is asked at each event, so switching modes needs no rebind.
 */
package com.belnovo.diodos.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class GroupViewHolder(
    view: View,
    val onItemClick: (Int) -> Unit,
    val onStartDrag: (RecyclerView.ViewHolder) -> Unit,
    val isSortMode: () -> Boolean,
) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {
    val nameText: android.widget.TextView = view.findViewById(com.belnovo.diodos.meta.R.id.text_group_name)
    val summaryText: android.widget.TextView = view.findViewById(com.belnovo.diodos.meta.R.id.text_group_summary)
    val dragHandle: android.widget.ImageView = view.findViewById(com.belnovo.diodos.meta.R.id.drag_handle)

    init {
        view.setOnClickListener {
            if (!isSortMode()) {
                val position = bindingAdapterPosition
                // The position is NO_POSITION while the holder is detached or being removed, so
                // such taps are dropped.
                if (position != RecyclerView.NO_POSITION) {
                    onItemClick(position)
                }
            }
        }

        // 拖拽手柄触摸监听 — 仅在排序模式下启动拖拽
        dragHandle.setOnTouchListener { _, event ->
            if (event.action == android.view.MotionEvent.ACTION_DOWN && isSortMode()) {
                onStartDrag(this)
                // Consuming the down event keeps this press from also reaching the row's click
                // listener.
                true
            } else {
                // Outside sort mode the press falls through to the row, so tapping the handle acts
                // like tapping the row.
                false
            }
        }
    }
}
