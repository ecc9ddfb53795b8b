/*
 * Starts a drag of its row through the settings activity's touch helper as soon as a touch goes
 * down. It returns false, so the event is not consumed.
 */
package com.belnovo.diodos.adapter

import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper

class PosterDisplayItemAdapterTouchListener(
    private val adapter: ProvidersAdapter,
    private val holder: PosterDisplayItemAdapter.ViewHolder,
) : View.OnTouchListener {

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // In display-item mode profileUuid holds the activity's touch-helper supplier.
            @Suppress("UNCHECKED_CAST")
            val touchHelper = (adapter.profileUuid as () -> ItemTouchHelper?).invoke()
            touchHelper?.startDrag(holder)
        }
        return false
    }
}
