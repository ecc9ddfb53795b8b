/*
 * Runnable that passes its captured target index, incremental delay and RecyclerView to the
 * fragment's calculateExactScrollPosition when run. Every classId value makes the same call.
 */
package com.belnovo.diodos.fragment

import androidx.recyclerview.widget.RecyclerView

class ExactScrollPositionRunnable(
    val fragment: ProxyFragment,
    val targetIndex: Int,
    val incrementalDelayMs: Int,
    val recyclerView: RecyclerView,
    val classId: Int
) : Runnable {
    override fun run() {
        when (classId) {
            0 -> {
                fragment.calculateExactScrollPosition(
                    targetIndex,
                    incrementalDelayMs,
                    recyclerView
                )
            }

            else -> {
                fragment.calculateExactScrollPosition(
                    targetIndex,
                    incrementalDelayMs,
                    recyclerView
                )
            }
        }
    }
}
