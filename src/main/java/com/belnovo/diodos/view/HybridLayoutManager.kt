/*
 * Dashboard layout for narrow screens: a two-column grid where half-width cards sit side by side
 * and full-width cards take the whole row. Spans follow each card's size in the adapter's list.
 */
package com.belnovo.diodos.view

import android.content.Context

import androidx.recyclerview.widget.GridLayoutManager

class HybridLayoutManager(context: Context, private val adapter: DraggableCardAdapter) :
    GridLayoutManager(context, 2) {

    init {
        spanSizeLookup = object : SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val card = adapter.cards.getOrNull(position) ?: return 2
                return if (card.size == DashboardCard.CardSize.HALF_WIDTH) 1 else 2
            }
        }.apply { isSpanIndexCacheEnabled = false }
    }
}
