/*
 * Runnable that asks the fragment to compute the exact position of an item view at a given adapter
 * position. With classId 0, any exception is logged and swallowed; otherwise it reaches the
 * caller.
 */
package com.belnovo.diodos.fragment

import android.util.Log
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class NodeExactPositionRunnable(
    val fragment: ProxyFragment,
    val itemView: View,
    val recyclerView: RecyclerView,
    val position: Int,
    val classId: Int
) : Runnable {
    override fun run() {
        if (classId == 0) {
            try {
                fragment.calculateNodeExactPosition(itemView, recyclerView, position)
            } catch (e: Exception) {
                Log.e("ProxyFragment", "滚动定位失败: ${e.message}")
            }
            return
        }
        fragment.calculateNodeExactPosition(itemView, recyclerView, position)
    }
}
