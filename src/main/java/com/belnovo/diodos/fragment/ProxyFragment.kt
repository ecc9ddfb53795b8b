/*
 * Item decoration that spaces grid items evenly. Each cell gets a share of left and right padding,
 * so every gap between columns equals spacing, and each cell gets spacing below it.
 */
package com.belnovo.diodos.fragment

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * 代理页网格间距装饰器。
 */
class GridSpacingItemDecoration(
    val spanCount: Int,
    val spacing: Int
) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return

        // The column comes from the adapter position, so the result assumes that each item takes
        // one span.
        val column = position % spanCount

        // 通用列间距公式：将每个 item 的左右 padding 均分，保证所有列间隔一致。
        outRect.left = spacing * column / spanCount
        // With spanCount 3 and spacing 12, the left/right pairs are 0/8, 4/4 and 8/0, so each gap
        // between columns is 8+4 = 12.
        outRect.right = spacing - (column + 1) * spacing / spanCount

        // 统一行间距。
        outRect.top = 0
        outRect.bottom = spacing
    }
}
