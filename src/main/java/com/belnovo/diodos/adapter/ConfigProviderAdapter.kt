/*
 * Row types of the provider list in the config providers editor. The rows are built by
 * ConfigRuleAdapter, so the outer class has no members of its own; it names the row holder and the
 * row model.
 */
package com.belnovo.diodos.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ConfigProviderAdapter {
    /**
     * Binds one provider row and turns its touches into callbacks. When sort mode is off, a row tap
     * passes the current adapter position to onItemClick. When it is on, touching the drag handle
     * passes this holder to onStartDrag. Both listeners check isSortMode live rather than caching it.
     */
    class ProviderViewHolder(
        view: View,
        @JvmField val onItemClick: (Int) -> Unit,
        @JvmField val onStartDrag: (RecyclerView.ViewHolder) -> Unit,
        @JvmField val isSortMode: () -> Boolean,
    ) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {
        @JvmField val nameText: android.widget.TextView = view.findViewById(com.belnovo.diodos.meta.R.id.text_provider_name)
        @JvmField val summaryText: android.widget.TextView = view.findViewById(com.belnovo.diodos.meta.R.id.text_provider_summary)
        @JvmField val dragHandle: android.widget.ImageView = view.findViewById(com.belnovo.diodos.meta.R.id.drag_handle)

        init {
            view.setOnClickListener {
                if (!isSortMode()) {
                    val position = bindingAdapterPosition
                    // Skips taps that arrive after the holder lost its binding, when the position is
                    // NO_POSITION.
                    if (position != RecyclerView.NO_POSITION) {
                        onItemClick(position)
                    }
                }
            }

            // 拖拽手柄触摸监听 — 仅在排序模式下启动拖拽
            dragHandle.setOnTouchListener { _, event ->
                if (event.action == android.view.MotionEvent.ACTION_DOWN && isSortMode()) {
                    onStartDrag(this)
                    // Returning true claims the gesture so the row does not also treat it as a click.
                    true
                } else {
                    // Uncaught presses reach the parent row, which then handles them as a normal tap.
                    false
                }
            }
        }
    }

    /** 提供者项数据类 */
    data class ProviderItem(
        @JvmField val name: String,
        @JvmField val categoryLabel: String,
        @JvmField val type: String,
        @JvmField val detail: String,
    )
}
