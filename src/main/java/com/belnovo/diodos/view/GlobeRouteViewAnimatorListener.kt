/*
 * Forwards ValueAnimator frames to many unrelated views, drawables and helpers, with the integer
 * type chosen at construction. The type decides what target is cast to and which of its fields or
 * methods get the animated value. Most branches read a Float, store it and invalidate. Branches 9
 * and 13 expect an Int animator. Branch 1 ignores the value and only forces a redraw.
 */
package com.belnovo.diodos.view

import android.animation.ValueAnimator
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.belnovo.diodos.adapter.NodeColumnTransition
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.navigation.ModernBottomNavigationController
import com.belnovo.diodos.onboarding.CardReorderDemoView
import com.belnovo.diodos.onboarding.OrbitHaloView
import com.belnovo.diodos.onboarding.StepProgressView
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.view.cards.ActivityRankingCard
import com.belnovo.diodos.view.usage.UsageInkView

/** Animator update listener shared by several views; [type] selects what [target] is and how it is driven. */
class GlobeRouteViewAnimatorListener(private val target: Any, private val type: Int) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        // Every branch casts target and animatedValue unchecked, so a type that doesn't match the
        // target object throws ClassCastException on the first frame.
        when (type) {
        0 -> {
            val value = animation.animatedValue as Float
            val view = target as GlobeRouteView
            view.reveal = value
            view.invalidate()
        }
        // Reads no animated value; each frame only invalidates the parent of the target view.
        1 -> {
            ((target as View).parent as View).invalidate()
        }
        2 -> {
            val value = animation.animatedValue as Float
            // The progress is applied reversed: animated value 0.25 applies 0.75 to each item, so
            // items run from the end state back to the start.
            for (item in target as ArrayList<NodeColumnTransition.Item>) {
                NodeColumnTransition.apply(item, 1f - value)
            }
        }
        3 -> {
            val value = animation.animatedValue as Float
            target as ModernBottomNavigationController
            target.contrastProgress = value
            // The surface colour comes from liquidSurfaceColor, which is recomputed after
            // contrastProgress is set so that it sees the new progress.
            target.liquidSurface?.setColor(target.liquidSurfaceColor())
            for ((i, view) in target.navigationViews.withIndex()) {
                // The selected tab keeps its own colours; only unselected icons and labels follow
                // the contrast change.
                if (i == target.currentSelectedIndex) continue
                view.findViewById<ImageView>(R.id.nav_icon)
                    ?.setColorFilter(target.unselectedIconColor())
                // The label colour is blended between the unselected text colour and a base that
                // depends on dark or light mode, weighted by the same contrastProgress just
                // stored.
                view.findViewById<TextView>(R.id.nav_label)
                    ?.setTextColor(ModernBottomNavigationController.blend(
                        ContextCompat.getColor(target.context, R.color.modern_nav_text_unselected),
                        target.contrastProgress,
                        if (ThemeManager.getCurrentIsDarkMode(target.context)) 0xE01C1C1E.toInt() else 0xF2FFFFFF.toInt(),
                    ))
            }
            // The pill drawable, if present, refreshes its colours last, after the controller's
            // progress has been updated.
            target.pillDrawable?.updateColors()
        }
        4 -> {
            val value = animation.animatedValue as Float
            val drawable = target as ModernBottomNavigationController.PillIndicatorDrawable
            // The animated value is the pill's position, and invalidateSelf asks the drawable's
            // host to redraw it.
            drawable.currentPosition = value
            drawable.invalidateSelf()
        }
        5 -> {
            val value = animation.animatedValue as Float
            val view = target as CardReorderDemoView
            view.progress = value
            view.invalidate()
        }
        6 -> {
            val value = animation.animatedValue as Float
            val view = target as OrbitHaloView
            view.time = value
            view.invalidate()
        }
        7 -> {
            val value = animation.animatedValue as Float
            val view = target as StepProgressView
            view.currentFill = value
            view.invalidate()
        }
        8 -> {
            val value = animation.animatedValue as Float
            val view = target as ConverterScanningView
            view.phase = value
            view.invalidate()
        }
        9 -> {
            // This animator runs on Int pixel heights, not Float fractions.
            val value = animation.animatedValue as Int
            val sheet = target as DraggableBottomSheet
            sheet.currentHeight = value
            // The height is written into the existing params and reassigned so the view takes the
            // new size on the next layout pass.
            sheet.layoutParams = sheet.layoutParams?.apply { height = value }
            sheet.requestLayout()
        }
        10 -> {
            val value = animation.animatedValue as Float
            val popup = target as LiquidPopupWindow
            popup.openFrame = value
            if (popup.glyphFixed) {
                // When glyphFixed is set, the frame fades in over the first 12% of the animation.
                // For example, value 0.06 gives alpha 0.5, and anything from 0.12 on gives 1.
                popup.frame.alpha = (value / 0.12f).coerceIn(0f, 1f)
            }
            popup.frame.applyFrame()
        }
        11 -> {
            val value = animation.animatedValue as Float
            val view = target as MemorySplitBarView
            view.fraction = value
            view.invalidate()
        }
        12 -> {
            val value = animation.animatedValue as Float
            val view = target as PerspectiveRingView
            view.shownFraction = value
            view.invalidate()
        }
        13 -> {
            // Int height, handed to the helper, which applies it itself.
            val value = animation.animatedValue as Int
            (target as ResizableHalfCardHelper).updateHeight(value)
        }
        14 -> {
            val value = animation.animatedValue as Float
            (target as SwipeableItemView).updateTranslation(value)
        }
        15 -> {
            val value = animation.animatedValue as Float
            val view = target as ThemeColorSwatchView
            view.ringProgress = value
            view.invalidate()
        }
        16 -> {
            (target as ActivityRankingCard.RankingRowAdapter.RowHolder).bar.scaleX = animation.animatedValue as Float
        }
        else -> {
            // Any type not listed above, including negative ones, lands here and must be a
            // UsageInkView.
            val value = animation.animatedValue as Float
            val view = target as UsageInkView
            view.reveal = value
            view.invalidate()
        }
        }
    }
}
