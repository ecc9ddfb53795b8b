/*
 * Row types of the proxy-group list in the config groups editor. The rows are built by
 * ConfigRuleAdapter, so the outer class has no members of its own; it names the row holder and the
 * row model.
 */
package com.belnovo.diodos.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ConfigGroupAdapter {
    /**
     * Holds one group row's views and routes its touches. Outside sort mode, a row tap reports its
     * adapter position to onItemClick. Inside sort mode, pressing the drag handle hands this holder to
     * onStartDrag. isSortMode is asked at each event, so switching modes needs no rebind.
     */
    class GroupViewHolder(
        view: View,
        @JvmField val onItemClick: (Int) -> Unit,
        @JvmField val onStartDrag: (RecyclerView.ViewHolder) -> Unit,
        @JvmField val isSortMode: () -> Boolean,
    ) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {
        @JvmField val nameText: android.widget.TextView = view.findViewById(com.belnovo.diodos.meta.R.id.text_group_name)
        @JvmField val summaryText: android.widget.TextView = view.findViewById(com.belnovo.diodos.meta.R.id.text_group_summary)
        @JvmField val dragHandle: android.widget.ImageView = view.findViewById(com.belnovo.diodos.meta.R.id.drag_handle)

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

    /**
     * Immutable row model for one group entry, with hand-written hashing and text output.
     */
    /** 分组项数据类 */
    data class GroupItem(
        @JvmField val name: String,
        @JvmField val proxiesCount: Int,
        @JvmField val useCount: Int,
        @JvmField val type: String,
    ) {
        /**
         * Folds all four fields with multiplier 31, so items equal by data-class equals also hash
         * equally.
         */
        override fun hashCode(): Int = ((name.hashCode() * 31 + type.hashCode()) * 31 + proxiesCount) * 31 + useCount

        override fun toString(): String =
            "GroupItem(name=$name, type=$type, proxiesCount=$proxiesCount, useCount=$useCount)"
    }
}
