/*
 * Extension that diffs an adapter's current list against a replacement on a background dispatcher
 * and applies the result on the main thread.
 */
package com.belnovo.diodos.design.util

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
