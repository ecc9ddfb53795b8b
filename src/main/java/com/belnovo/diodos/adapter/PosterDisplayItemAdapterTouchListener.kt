/*
 * Starts a drag of its row through the settings activity's touch helper as soon as a touch goes
 * down. It returns false, so the event is not consumed.
 */
package com.belnovo.diodos.adapter

import android.view.MotionEvent
import android.view.View
import com.belnovo.diodos.activity.PosterThemeSettingsActivity

class PosterDisplayItemAdapterTouchListener(
    private val adapter: ProvidersAdapter,
    private val holder: PosterDisplayItemAdapterViewHolder,
) : View.OnTouchListener {

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            val activity = adapter.profileUuid as PosterThemeSettingsActivity
            activity.displayItemsTouchHelper?.startDrag(holder)
        }
        return false
    }
}
