/*
 * Touch listener whose behaviour depends on kind. It never consumes an event: every branch returns
 * false, so the view's own touch handling still runs.
 */
package com.belnovo.diodos.fragment

import android.view.MotionEvent
import android.view.View
import com.belnovo.diodos.view.SwipeableItemView

class ConfigTouchListener(private val kind: Int) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (kind) {
            // Kind 0 acts only on ACTION_DOWN, so the open item is hidden once, at the start of
            // each gesture.
            0 -> {
                // Any new touch closes the currently opened swipe actions
                if (event.action == MotionEvent.ACTION_DOWN) {
                    SwipeableItemView.currentActiveItem?.hideActions()
                }
                return false
            }
            1 -> {
                // Keep the parent from stealing the gesture while this view can scroll
                if (v.canScrollVertically(1) || v.canScrollVertically(-1)) {
                    // ACTION_MASK removes the pointer-index bits, so multi-touch events still
                    // match these cases. Clearing the flag on UP or CANCEL gives interception back
                    // to the parent for the next gesture.
                    when (event.action and android.view.MotionEvent.ACTION_MASK) {
                        android.view.MotionEvent.ACTION_DOWN -> v.parent.requestDisallowInterceptTouchEvent(true)
                        android.view.MotionEvent.ACTION_CANCEL, android.view.MotionEvent.ACTION_UP -> v.parent.requestDisallowInterceptTouchEvent(false)
                    }
                }
                return false
            }
            else -> return false
        }
    }
}
