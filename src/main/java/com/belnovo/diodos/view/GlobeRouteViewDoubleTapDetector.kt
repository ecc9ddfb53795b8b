/*
 * Handles tap, scroll and fling gestures for three kinds of target, chosen by type. Type 0 is the
 * globe, where a double tap refits the camera. Type 1 is a LiquidButtonRim, where a double tap
 * resets zoom and pan and a drag pans. Type 2 is a SwipeableItemView: onDown resets per-swipe
 * state, scroll and fling slide the row open or closed, and single taps close actions or fire
 * debounced item clicks. Other gestures and other types fall back to the default listener.
 */
package com.belnovo.diodos.view

import android.os.Build
import android.os.SystemClock
import android.os.VibrationEffect
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.ImageView

import com.belnovo.diodos.design.view.LiquidButtonRim

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** Gesture listener shared by several views; [type] selects what [target] is and which gestures it handles. */
class GlobeRouteViewDoubleTapDetector(
    private val target: Any,
    private val type: Int,
) : GestureDetector.SimpleOnGestureListener() {
    override fun onDoubleTap(e: MotionEvent): Boolean {
        when (type) {
            0 -> {
                val view = target as GlobeRouteView
                // Clearing userAdjusted marks the camera as no longer user-driven before it is
                // refitted.
                view.userAdjusted = false
                if (view.route.isNotEmpty()) {
                    // The triple's parts are passed as flyTo's first three arguments, the same
                    // slots as degrees and zoom in the branch below.
                    val c = view.cameraTarget()
                    view.flyTo(c.first, c.second, c.third, animate = true)
                } else {
                    // With no route, the camera stays on its current centre, converted from the
                    // view's radians to degrees, and only the zoom animates back to 1.
                    view.flyTo(
                        Math.toDegrees(view.centerLat),
                        Math.toDegrees(view.centerLon),
                        1f,
                        animate = true,
                    )
                }
                return true
            }
            1 -> {
                // Reset zoom and pan
                val rim = target as LiquidButtonRim
                // Density 1 and zero recorded offsets are the unzoomed, unpanned state that
                // applyMatrix and emit then publish.
                rim.density = 1f
                rim.recordedWidth = 0f
                rim.recordedHeight = 0f
                rim.applyMatrix()
                LiquidButtonRim.`_access$emit`(rim)
                return true
            }
            else -> return super.onDoubleTap(e)
        }
    }

    override fun onDown(e: MotionEvent): Boolean {
        when (type) {
            2 -> {
                val view = target as SwipeableItemView
                // Per-gesture flags are reset on every touch-down, so vibration and horizontal
                // detection start fresh for each swipe.
                view.hasVibratedForCurrentSwipe = false
                view.initialSwipeX = e.x
                view.isHorizontalSwipeDetected = false
                // Returning true claims the down event, so a caller that passes this result on
                // from ACTION_DOWN keeps getting the rest of the gesture.
                return true
            }
            else -> return super.onDown(e)
        }
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, vX: Float, vY: Float): Boolean {
        when (type) {
            2 -> {
                var handled = false
                if (e1 != null) {
                    val view = target as SwipeableItemView
                    // A fling left faster than 120 px/s opens the actions. Otherwise only a fling
                    // right faster than 80 px/s on a row that is already shifted left closes them;
                    // anything else goes unhandled.
                    if (vX < -120f) {
                        if (!view.hasVibratedForCurrentSwipe) {
                            view.vibrator?.let { vibrator ->
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    vibrator.vibrate(VibrationEffect.createOneShot(15L, VibrationEffect.DEFAULT_AMPLITUDE))
                                } else {
                                    vibrator.vibrate(15L)
                                }
                            }
                            view.hasVibratedForCurrentSwipe = true
                        }
                        // Only one item may show its actions at a time
                        val active = SwipeableItemView.currentActiveItem
                        // Closes the previously open row before this one becomes the single active
                        // item.
                        if (active != null && active != view) {
                            SwipeableItemView.currentActiveItem?.hideActions()
                        }
                        SwipeableItemView.currentActiveItem = view
                        view.animateToPosition(-view.maxSwipeDistance)
                    } else {
                        if (!(vX > 80f) || !(view.currentTranslationX < 0f)) {
                            return handled
                        }
                        view.hideActions()
                    }
                    handled = true
                }
                return handled
            }
            else -> return super.onFling(e1, e2, vX, vY)
        }
    }

    override fun onLongPress(e: MotionEvent) {
        when (type) {
            2 -> {
                val view = target as SwipeableItemView
                if (!view.isActionsVisible) {
                    view.performLongClick()
                }
            }
            else -> super.onLongPress(e)
        }
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
        when (type) {
            1 -> {
                val rim = target as LiquidButtonRim
                var handled = false
                // Panning is skipped while a pinch is in progress, so scale and scroll never move
                // the image at once.
                if (!(rim.path as ScaleGestureDetector).isInProgress) {
                    val width = (rim.shader as ImageView).width.toFloat()
                    val height = (rim.shader as ImageView).height.toFloat()
                    if (!(width <= 0f) && !(height <= 0f)) {
                        // Offsets are fractions of the view size. GestureDetector reports distance
                        // as the previous position minus the current one, so dx 50 on a 500 px
                        // wide view moves recordedWidth by −0.1.
                        rim.recordedWidth -= dx / width
                        rim.recordedHeight -= dy / height
                        rim.clampOffsets()
                        rim.applyMatrix()
                        LiquidButtonRim.`_access$emit`(rim)
                        handled = true
                    }
                }
                return handled
            }
            2 -> {
                var handled = false
                if (e1 != null) {
                    val moveX = e2.x - e1.x
                    val moveY = e2.y - e1.y
                    val view = target as SwipeableItemView
                    val fromStart = e2.x - view.initialSwipeX
                    // A move counts as horizontal when |moveX| exceeds 0.6·|moveY|. Once detected,
                    // it stays horizontal for the rest of the gesture, even if the finger drifts
                    // vertically.
                    val horizontal = abs(moveX) > abs(moveY) * 0.6f || view.isHorizontalSwipeDetected
                    val touchSlop = view.touchSlop
                    // Either distance from the touch-down point or distance from the scroll's
                    // first event may cross its small fraction of touch slop.
                    val beyondSlop = abs(fromStart) > touchSlop * 0.1f || abs(moveX) > touchSlop * 0.15f
                    if (horizontal && beyondSlop) {
                        view.isHorizontalSwipeDetected = true
                        // A positive dx means the finger moved left, so a negative delta opens the
                        // row further.
                        val delta = -dx
                        if (delta < 0f) {
                            // Translation stops at −maxSwipeDistance: at −30 with delta −50 and a
                            // maximum of 60, the result is −60.
                            val translation = max(-view.maxSwipeDistance, view.currentTranslationX + delta)
                            if (!view.hasVibratedForCurrentSwipe && translation < -touchSlop * 0.1f) {
                                view.vibrator?.let { vibrator ->
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        vibrator.vibrate(VibrationEffect.createOneShot(15L, VibrationEffect.DEFAULT_AMPLITUDE))
                                    } else {
                                        vibrator.vibrate(15L)
                                    }
                                }
                                view.hasVibratedForCurrentSwipe = true
                            }
                            view.updateTranslation(translation)
                        } else {
                            // A scroll to the right only acts on a row that is currently shifted
                            // left, and it stops at 0.
                            if (!(delta > 0f)) {
                                return handled
                            }
                            val current = view.currentTranslationX
                            if (!(current < 0f)) {
                                return handled
                            }
                            view.updateTranslation(min(0f, current + delta))
                        }
                        handled = true
                    }
                }
                return handled
            }
            else -> return super.onScroll(e1, e2, dx, dy)
        }
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        when (type) {
            2 -> {
                val view = target as SwipeableItemView
                if (view.isActionsVisible) {
                    view.hideActions()
                } else {
                    // Raw coordinates are screen coordinates, matching getLocationOnScreen below.
                    val x = e.rawX.toInt()
                    val y = e.rawY.toInt()
                    // Taps on visible excluded views are not item clicks
                    for (excluded in view.clickExclusionViews) {
                        if (excluded.visibility != View.VISIBLE) continue
                        val location = IntArray(2)
                        excluded.getLocationOnScreen(location)
                        val left = location[0]
                        // Bounds are inclusive on all four edges.
                        if (x >= left && x <= excluded.width + left) {
                            val top = location[1]
                            if (y >= top && y <= excluded.height + top) {
                                // Returning false leaves the tap unhandled and fires no item
                                // click.
                                return false
                            }
                        }
                    }
                    // Debounce repeated clicks
                    val now = SystemClock.uptimeMillis()
                    // Clicks less than 260 ms apart are dropped: a tap at 1000 ms fires, and
                    // another at 1200 ms is ignored.
                    if (now - view.lastItemClickTime >= 260L) {
                        view.lastItemClickTime = now
                        view.onItemClick?.invoke()
                    }
                }
                return true
            }
            else -> return super.onSingleTapUp(e)
        }
    }
}
