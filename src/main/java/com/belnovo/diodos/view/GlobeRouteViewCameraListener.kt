/*
 * Runs the globe camera flight one animator frame at a time. Each frame interpolates between two
 * direction vectors with the view's slerp and turns the result back into the view's centre angles.
 * It then sets a zoom that moves linearly from start to end, pulled back by a dip in the middle,
 * and reprojects and redraws.
 */
package com.belnovo.diodos.view

import android.animation.ValueAnimator

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.sin

/**
 * Moves the globe camera along the great-circle arc between two points,
 * pulling the zoom back mid-flight.
 */
class GlobeRouteViewCameraListener(
    private val view: GlobeRouteView,
    private val startVec: DoubleArray,
    private val endVec: DoubleArray,
    private val omega: Double,
    private val zoomStart: Float,
    private val zoomEnd: Float,
    private val bump: Float,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val p = animation.animatedValue as Float
        val v = with(view) { slerp(startVec, endVec, omega, p.toDouble()) }
        // The y component is the sine of latitude; clamping keeps asin from returning NaN when
        // rounding pushes it just past ±1.
        view.centerLat = asin(v[1].coerceIn(-1.0, 1.0))
        view.centerLon = atan2(v[0], v[2])
        val base = zoomStart + (zoomEnd - zoomStart) * p
        // The dip is zero at both ends and largest mid-flight: with bump 0.5 at p 0.5, 0.5 is
        // subtracted from the linear zoom, never going below 0.85.
        val dip = bump * sin(p * PI).toFloat()
        view.applyZoom((base - dip).coerceAtLeast(0.85f))
        view.reproject()
        view.invalidate()
    }
}
