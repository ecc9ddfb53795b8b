/*
 * Gives the dashboard card list custom property animations in place of the default ones. Added
 * cards pop in with scale, fade and a small rotation; moved cards slide from their old spot with a
 * slight overshoot; removed cards shrink, fade and tilt away. Each animation runs on a hardware
 * layer that is dropped at the end and restores the view's normal pose, because RecyclerView
 * reuses these views. Moves check the fragment's drag helper so that the card under the finger is
 * skipped.
 */
package com.belnovo.diodos.fragment

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.OvershootInterpolator
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

/**
 * 卡片列表项添加、移动与移除的平滑动画
 */
class SmoothItemAnimator(val fragment: DashboardNewFragment) : DefaultItemAnimator() {

    /**
     * Change animations are off, so content updates rebind without a crossfade. The other
     * durations are read back as the animators' durations below.
     */
    init {
        addDuration = 400L
        removeDuration = 300L
        moveDuration = 500L
        changeDuration = 0L
        supportsChangeAnimations = false
    }

    private val moveAnimators = mutableMapOf<RecyclerView.ViewHolder, ObjectAnimator>()

    override fun animateAdd(holder: RecyclerView.ViewHolder): Boolean {
        val view = holder.itemView
        // The hardware layer makes the per-frame alpha, scale and rotation cheap to draw; both end
        // and cancel release it.
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        view.alpha = 0f
        view.scaleX = 0.3f
        view.scaleY = 0.3f
        view.rotation = 10f

        val scaleXAnimator = ObjectAnimator.ofFloat(view, View.SCALE_X, 0.3f, 1f)
        val scaleYAnimator = ObjectAnimator.ofFloat(view, View.SCALE_Y, 0.3f, 1f)
        val alphaAnimator = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f)
        val rotationAnimator = ObjectAnimator.ofFloat(view, View.ROTATION, 10f, 0f)

        val animatorSet = AnimatorSet().apply {
            playTogether(scaleXAnimator, scaleYAnimator, alphaAnimator, rotationAnimator)
            duration = addDuration
            // A tension of 0.8 lets the scale briefly pass 1 and the rotation pass 0 before they
            // settle.
            interpolator = OvershootInterpolator(0.8f)
            addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: android.animation.Animator?) {}
                // The final values are forced in case the last frame stopped short. RecyclerView
                // is then told the add finished, so it can release the holder.
                override fun onAnimationEnd(animation: android.animation.Animator?) {
                    view.alpha = 1f
                    view.scaleX = 1f
                    view.scaleY = 1f
                    view.rotation = 0f
                    view.setLayerType(View.LAYER_TYPE_NONE, null)
                    dispatchAnimationFinished(holder)
                }
                override fun onAnimationCancel(animation: android.animation.Animator?) {
                    view.alpha = 1f
                    view.scaleX = 1f
                    view.scaleY = 1f
                    view.rotation = 0f
                    view.setLayerType(View.LAYER_TYPE_NONE, null)
                }
            })
        }
        animatorSet.start()
        return true
    }

    override fun animateMove(holder: RecyclerView.ViewHolder, fromX: Int, fromY: Int, toX: Int, toY: Int): Boolean {
        // 如果这是正在被拖拽的视图，不播放移动动画
        if (fragment.dashboardDragHelper.draggedViewHolder == holder) {
            dispatchAnimationFinished(holder)
            return false
        }
        
        val view = holder.itemView
        // A move that is still running continues from where the card is now drawn.
        val currentX = fromX + view.translationX.toInt()
        val currentY = fromY + view.translationY.toInt()
        moveAnimators.remove(holder)?.cancel()
        val deltaX = toX - currentX
        val deltaY = toY - currentY
        
        // A move with zero delta, such as (0,200) to (0,200), has nothing to animate and finishes
        // immediately.
        if (deltaX == 0 && deltaY == 0) {
            dispatchAnimationFinished(holder)
            return false
        }

        view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // Layout has already placed the view at its target, so the negative delta shifts it back
        // and translation then animates to 0. For example, moving from y 300 to y 100 gives deltaY
        // -200 and a start translationY of +200, so the card first appears at y 300.
        view.translationX = -deltaX.toFloat()
        view.translationY = -deltaY.toFloat()

        val animator = ObjectAnimator.ofPropertyValuesHolder(
            view,
            PropertyValuesHolder.ofFloat(View.TRANSLATION_X, -deltaX.toFloat(), 0f),
            PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, -deltaY.toFloat(), 0f)
        ).apply {
            duration = moveDuration
            interpolator = OvershootInterpolator(0.1f)
            addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: android.animation.Animator?) {}
                override fun onAnimationEnd(animation: android.animation.Animator?) {
                    if (moveAnimators[holder] === animation) moveAnimators.remove(holder)
                    view.translationX = 0f
                    view.translationY = 0f
                    view.setLayerType(View.LAYER_TYPE_NONE, null)
                    dispatchAnimationFinished(holder)
                }
                override fun onAnimationCancel(animation: android.animation.Animator?) {
                    view.translationX = 0f
                    view.translationY = 0f
                    view.setLayerType(View.LAYER_TYPE_NONE, null)
                }
            })
        }
        moveAnimators[holder] = animator
        animator.start()
        return true
    }

    override fun animateRemove(holder: RecyclerView.ViewHolder): Boolean {
        val view = holder.itemView
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        
        // Over 300 ms the card shrinks to 80%, fades to 0 and tilts to -5°. The 1.5 accelerate
        // curve starts slowly and leaves quickly.
        val scaleXAnimator = ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, 0.8f)
        val scaleYAnimator = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 0.8f)
        val alphaAnimator = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f)
        val rotationAnimator = ObjectAnimator.ofFloat(view, View.ROTATION, 0f, -5f)
        
        val animatorSet = AnimatorSet().apply {
            playTogether(scaleXAnimator, scaleYAnimator, alphaAnimator, rotationAnimator)
            duration = removeDuration
            interpolator = AccelerateInterpolator(1.5f)
            addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: android.animation.Animator?) {}
                // Full scale, opacity and zero rotation are restored before dispatch; otherwise
                // the recycled view would show up invisible for its next item.
                override fun onAnimationEnd(animation: android.animation.Animator?) {
                    view.scaleX = 1f
                    view.scaleY = 1f
                    view.alpha = 1f
                    view.rotation = 0f
                    view.setLayerType(View.LAYER_TYPE_NONE, null)
                    dispatchAnimationFinished(holder)
                }
                override fun onAnimationCancel(animation: android.animation.Animator?) {
                    view.scaleX = 1f
                    view.scaleY = 1f
                    view.alpha = 1f
                    view.rotation = 0f
                    view.setLayerType(View.LAYER_TYPE_NONE, null)
                }
            })
        }
        animatorSet.start()
        return true
    }
}
