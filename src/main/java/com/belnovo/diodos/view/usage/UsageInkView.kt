/*
 * Base view that gives subclasses two colors from an optional callback and a reveal fraction
 * animated from 0 to 1, which their drawing code can scale by.
 */
package com.belnovo.diodos.view.usage

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.PathInterpolator

abstract class UsageInkView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    val density get() = resources.displayMetrics.density

    var inkSource: (() -> Pair<Int, Int>?)? = null
        set(value) { field = value; invalidate() }

    private var revealAnimator: ValueAnimator? = null
    var reveal = 1f

    fun playReveal(delay: Long = 0L) {
        revealAnimator?.cancel()
        // Restarting cancels any running reveal and drops to zero at once, so the view draws empty
        // until the delayed animation begins.
        reveal = 0f
        invalidate()
        revealAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 520L
            startDelay = delay
            interpolator = PathInterpolator(0.2f, 0.9f, 0.25f, 1f)
            addUpdateListener { reveal = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    /** 主色与文字色；无来源时为 (-1, -1) */
    fun ink(): Pair<Int, Int> = inkSource?.invoke() ?: (-1 to -1)

    override fun onDetachedFromWindow() {
        revealAnimator?.cancel()
        // Detaching leaves reveal at 1 so a view shown again draws in full without replaying.
        reveal = 1f
        super.onDetachedFromWindow()
    }
}
