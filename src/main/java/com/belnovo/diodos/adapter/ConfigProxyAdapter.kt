/*
 * Row types of the proxy list in the config proxies editor. The rows are built by
 * ConfigRuleAdapter, so the outer class has no members of its own; it names the row holder and the
 * row model.
 */
package com.belnovo.diodos.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ConfigProxyAdapter {
    /**
     * Wraps one proxy row and dispatches its input. Row taps report the bound adapter position via
     * onItemClick only while sort mode is off. A down press on the drag handle during sort mode gives
     * this holder to onStartDrag. The mode lambda is read on every event.
     */
    class ProxyViewHolder(
        view: View,
        @JvmField val onItemClick: (Int) -> Unit,
        @JvmField val onStartDrag: (RecyclerView.ViewHolder) -> Unit,
        @JvmField val isSortMode: () -> Boolean,
    ) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {
        @JvmField val nameText: android.widget.TextView = view.findViewById(com.belnovo.diodos.meta.R.id.text_proxy_name)
        @JvmField val summaryText: android.widget.TextView = view.findViewById(com.belnovo.diodos.meta.R.id.text_proxy_summary)
        @JvmField val dragHandle: android.widget.ImageView = view.findViewById(com.belnovo.diodos.meta.R.id.drag_handle)

        init {
            view.setOnClickListener {
                if (!isSortMode()) {
                    val position = bindingAdapterPosition
                    // Ignores taps during removal or rebinding, when no valid adapter position exists.
                    if (position != RecyclerView.NO_POSITION) {
                        onItemClick(position)
                    }
                }
            }

            // 拖拽手柄触摸监听 — 仅在排序模式下启动拖拽
            dragHandle.setOnTouchListener { _, event ->
                if (event.action == android.view.MotionEvent.ACTION_DOWN && isSortMode()) {
                    onStartDrag(this)
                    // Claiming ACTION_DOWN keeps the row click from firing for the same press.
                    true
                } else {
                    // Outside sort mode the handle consumes nothing, so its touches behave as row
                    // taps.
                    false
                }
            }
        }
    }

    /** 代理项数据类 */
    data class ProxyItem(
        @JvmField val name: String,
        @JvmField val type: String,
        @JvmField val server: String?,
        @JvmField val port: String?,
    )
}
