/*
 * Drag reordering of the profile list. While dragging is enabled and the adapter is in sort mode,
 * a long press lifts a row; each move over another row swaps them in the adapter, which reports
 * the new order. Swiping is not used.
 */
package com.belnovo.diodos.view

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.belnovo.diodos.adapter.ProfileAdapter

class ProfileDragHelper(private val adapter: ProfileAdapter) : ItemTouchHelper.Callback() {

    var isDragEnabled = true

    override fun isLongPressDragEnabled(): Boolean = isDragEnabled && adapter.isSortMode

    override fun isItemViewSwipeEnabled(): Boolean = false

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val drag = if (isDragEnabled && adapter.isSortMode) {
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        } else {
            0
        }
        return makeMovementFlags(drag, 0)
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder,
    ): Boolean {
        val from = viewHolder.bindingAdapterPosition
        val to = target.bindingAdapterPosition
        if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) return false
        adapter.moveProfile(from, to)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            viewHolder?.itemView?.animate()?.scaleX(1.03f)?.scaleY(1.03f)?.translationZ(12f)?.setDuration(150)?.start()
        }
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        viewHolder.itemView.animate().scaleX(1f).scaleY(1f).translationZ(0f).setDuration(200).start()
    }
}
