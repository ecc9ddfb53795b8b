/*
 * Posted runnable that refreshes a RecyclerView by kind: 0 invalidates and requests layout, 1 only
 * requests layout, and any other value requests layout and invalidates item decorations.
 */
package com.belnovo.diodos.adapter

import androidx.recyclerview.widget.RecyclerView

internal class RecyclerRunnable(private val view: RecyclerView, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                view.invalidate()
                view.requestLayout()
            }
            1 -> {
                view.requestLayout()
            }
            else -> {
                view.requestLayout()
                view.invalidateItemDecorations()
            }
        }
    }
}
