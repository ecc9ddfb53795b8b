/*
 * Plays the second stage of a card icon animation, run as the end action of the first stage on the
 * same ImageView. Id 0 fades the mode icon back to full alpha, id 1 drops the raised mode icon
 * back with a bounce, and any other id springs the check icon back to full scale. Every branch
 * first checks that the card is still attached, so an animation ending after a detach starts
 * nothing new.
 */
package com.belnovo.diodos.design

import android.view.animation.BounceInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageView

class SwipeableOutboundCardAnimationTask(
    private val swipeableOutboundCard: SwipeableOutboundCard,
    private val view: ImageView,
    private val classId: Int,
) : Runnable {

    override fun run() {
        when (classId) {
            0 ->{
                if (swipeableOutboundCard.isAttachedToWindow) {
                    view.animate()
                        .alpha(1f)
                        .setDuration(300)
                        .setInterpolator(DecelerateInterpolator())
                        .start()
                }
            }
            1 -> {
                if (swipeableOutboundCard.isAttachedToWindow) {
                    view.animate()
                        .translationY(0f)
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(300)
                        .setInterpolator(BounceInterpolator())
                        .start()
                }
            }
            else -> {
                if (swipeableOutboundCard.isAttachedToWindow) {
                    view.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(200)
                        .setInterpolator(OvershootInterpolator(1.5f))
                        .start()
                }
            }
        }
    }
}
