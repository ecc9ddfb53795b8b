/*
 * Handles pinch gestures. For the globe (type 0), it stops camera motion when the pinch starts and
 * scales zoom within 0.85–6. For any other type, it scales a LiquidButtonRim's density within 1–4,
 * then reclamps, reapplies and emits.
 */
package com.belnovo.diodos.view

import android.view.ScaleGestureDetector

import com.belnovo.diodos.design.view.LiquidButtonRim

/** Pinch listener shared by the globe ([type] 0) and [LiquidButtonRim] (any other [type]). */
class GlobeRouteViewScaleListener(private val target: Any, private val type: Int) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        when (type) {
            0 -> {
                val view = target as GlobeRouteView
                view.userAdjusted = true
                // Cancelling the camera animation and the fling scroller keeps them from
                // overriding the user's pinch.
                view.cameraAnimator?.cancel()
                view.scroller.forceFinished(true)
                return true
            }
            else -> return super.onScaleBegin(detector)
        }
    }

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        when (type) {
            0 -> {
                val view = target as GlobeRouteView
                // The scale factor is relative to the previous event, so multiplying it into the
                // current zoom accumulates the pinch; 0.85 matches the camera flight's zoom floor.
                view.applyZoom((detector.scaleFactor * view.zoom).coerceIn(0.85f, 6f))
                view.reproject()
                view.invalidate()
                return true
            }
            else -> {
                val rim = target as LiquidButtonRim
                rim.density = (detector.scaleFactor * rim.density).coerceIn(1f, 4f)
                // Offsets are clamped again after each density change, before the matrix is
                // rebuilt.
                rim.clampOffsets()
                rim.applyMatrix()
                LiquidButtonRim.`_access$emit`(rim)
                return true
            }
        }
    }
}
