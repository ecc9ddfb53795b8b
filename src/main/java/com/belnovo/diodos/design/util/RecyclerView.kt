/*
 * Extension that diffs an adapter's current list against a replacement on a background dispatcher
 * and applies the result on the main thread.
 */
package com.belnovo.diodos.design.util

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.reflect.KMutableProperty0

// Diffs off the main thread, then swaps the data set and notifies the adapter.
suspend fun <T> RecyclerView.Adapter<*>.patchDataSet(
    property: KMutableProperty0<List<T>>,
    newDataset: List<T>,
    id: (T) -> Any?,
) {
    val result = withContext(Dispatchers.Default) {
        property.get().diffWith(newDataset, false, id)
    }

    withContext(Dispatchers.Main) {
        // The new list is stored before dispatching, so callbacks raised by the update read the
        // new data.
        property.set(newDataset)
        result.dispatchUpdatesTo(this@patchDataSet)
    }
}

/**
 * Diffs this list against newList, matching items by id and comparing matched items with equals.
 */
fun <T> List<T>.diffWith(newList: List<T>, detectMoves: Boolean, id: (T) -> Any?): DiffUtil.DiffResult {
    val oldList = this
    return DiffUtil.calculateDiff(object : DiffUtil.Callback() {
        override fun getOldListSize(): Int = oldList.size
        override fun getNewListSize(): Int = newList.size
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            id(oldList[oldItemPosition]) == id(newList[newItemPosition])
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            oldList[oldItemPosition] == newList[newItemPosition]
    }, detectMoves)
}
