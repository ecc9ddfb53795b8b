/*
 * Runnable that applies one view animation or state change, chosen by classId, to the captured
 * view. Cases 0 to 2 return the view to full scale. Case 3 hands the view to
 * CustomRoutingActivity.settleSwitches, and case 4 posts work to an outbound card's standard
 * view. Case 5 hides the view and restores its opacity, and any other value plays a slide-up with
 * a fade-in.
 */
package com.belnovo.diodos.fragment

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.OvershootInterpolator
import com.belnovo.diodos.activity.CustomRoutingActivity
import com.belnovo.diodos.design.SwipeableOutboundCardTask
import com.belnovo.diodos.view.OutboundModeCardView

class SharedViewAnimationRunnable(
    val view: View,
    val classId: Int
) : Runnable {
    override fun run() {
        when (classId) {
            // An overshoot tension of 0.3 lets the scale pass 1 slightly before it settles, over
            // 200 ms. Cases 1 and 2 use a plain 100 ms return instead.
            0 -> {
                // 弹性插值还原缩放
                view.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(200)
                    .setInterpolator(OvershootInterpolator(0.3f))
                    .start()
            }

            1 -> {
                // 还原缩放
                view.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(100)
                    .start()
            }

            2 -> {
                // 还原缩放
                view.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(100)
                    .start()
            }

            3 -> {
                (view.context as CustomRoutingActivity).settleSwitches(view)
            }

            4 -> {
                val card = view as OutboundModeCardView
                // A detached card is skipped. A compact card is also left alone, so only a
                // non-compact card posts SwipeableOutboundCardTask with 3 to its standard view.
                if (!card.isAttachedToWindow()) {
                    return
                }
                if (!card.isCompact) {
                    val standard = card.standard
                    standard.post(SwipeableOutboundCardTask(standard, 3))
                }
            }

            5 -> {
                // Alpha is reset after hiding, so the view is not left transparent when it is
                // shown again.
                view.setVisibility(View.GONE)
                view.setAlpha(1f)
            }

            else -> {
                // The slide starts one view height below its resting place. A view 120 px tall
                // moves from translationY 120 to 0 while its alpha goes from 0 to 1, both over 380
                // ms with an overshoot of 0.6.
                val slideUp =
                    ObjectAnimator.ofFloat(view, "translationY", view.getHeight().toFloat(), 0f)
                val fadeIn = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f)
                val set = AnimatorSet()
                set.playTogether(slideUp, fadeIn)
                set.setDuration(380)
                set.setInterpolator(OvershootInterpolator(0.6f))
                set.start()
            }
        }
    }
}
