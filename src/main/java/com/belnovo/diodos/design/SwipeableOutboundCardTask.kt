/*
 * Runs deferred card work that is posted to the UI thread from the card's attach hook or from
 * setCurrentMode; the id given at construction picks one branch of run(). The branches read and
 * write the card's public state, mainly currentModeIndex, viewPager and pageChangeCallback, and
 * call its updateCheckIcons and updateIndicatorsWithOffset. They must therefore run on the main
 * thread like the card itself. The pager is always moved with setCurrentItem(..., false), so
 * resyncs never animate.
 */
package com.belnovo.diodos.design

import android.util.Log
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.belnovo.diodos.meta.R

// Deferred card tasks: 0 = attach sync, 1 = description animation,
// 2 = indicator refresh, otherwise = ViewPager state validation.
class SwipeableOutboundCardTask(
    private val swipeableOutboundCard: SwipeableOutboundCard,
    private val classId: Int,
) : Runnable {

    override fun run() {
        when(classId) {
                0 -> {
                    val viewPager = swipeableOutboundCard.viewPager
                    try {
                        // Moves the pager back to currentModeIndex without animation if the two
                        // differ; with a callback registered, this also triggers onPageSelected.
                        if (viewPager.currentItem != swipeableOutboundCard.currentModeIndex) {
                            val oldItem = viewPager.currentItem
                            viewPager.setCurrentItem(swipeableOutboundCard.currentModeIndex, false)
                        }
                        // A detach leaves pageChangeCallback null, so this rebuilds it with the
                        // same handlers as the card's init, registers it and recolors the pills.
                        if (swipeableOutboundCard.pageChangeCallback == null) {
                            swipeableOutboundCard.pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
                                override fun onPageScrolled(
                                    position: Int,
                                    positionOffset: Float,
                                    positionOffsetPixels: Int
                                ) {
                                    swipeableOutboundCard.updateIndicatorsWithOffset(position, positionOffset)
                                }
                                override fun onPageSelected(position: Int) {
                                    swipeableOutboundCard.currentModeIndex = position
                                    swipeableOutboundCard.updateCheckIcons(position)
                                    swipeableOutboundCard.onModeChangeListener?.invoke(position)
                                    viewPager.post {
                                        swipeableOutboundCard.updateIndicatorsWithOffset(position, 0f)
                                    }
                                }
                            }.also {
                                viewPager.registerOnPageChangeCallback(it)
                            }
                            swipeableOutboundCard.updateIndicatorColors()
                        }
                        // Refreshes the icons and pills for the selected page in every case; any
                        // failure is logged rather than thrown.
                        swipeableOutboundCard.updateCheckIcons(swipeableOutboundCard.currentModeIndex)
                        swipeableOutboundCard.updateIndicatorsWithOffset(swipeableOutboundCard.currentModeIndex, 0f)
                    } catch (e: Exception) {
                        Log.e("SwipeableOutboundCard", "Error in onAttachedToWindow: ${e.message}", e)
                    }
                }
                1 -> {
                    // Finds the selected page through the pager's internal RecyclerView and
                    // returns quietly if that view or the page is missing.
                    val recyclerView = swipeableOutboundCard.viewPager.getChildAt(0) as? RecyclerView ?: return
                    val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
                    val viewHolder =
                        layoutManager.findViewByPosition(swipeableOutboundCard.currentModeIndex)
                    val descriptionView =
                        viewHolder?.findViewById<TextView>(R.id.mode_description)
                    // Returns the description to its rest state (full alpha, full vertical scale,
                    // no offset) over 300 ms.
                    descriptionView?.apply {
                        animate()
                            .alpha(1f)
                            .scaleY(1f)
                            .translationY(0f)
                            .setDuration(300)
                            .setInterpolator(DecelerateInterpolator())
                            .start()
                    }
                }
                2 -> {
                    // Skipped when detached, since updateIndicatorsWithOffset would return early
                    // anyway.
                    if (swipeableOutboundCard.isAttachedToWindow) {
                        swipeableOutboundCard.updateIndicatorsWithOffset(
                            swipeableOutboundCard.currentModeIndex,
                            0f
                        )
                    }
                }
                else -> {
                    if (swipeableOutboundCard.isAttachedToWindow) {
                        try {
                            val currentViewPagerItem = swipeableOutboundCard.viewPager.currentItem
                            // Acts only when the pager and currentModeIndex disagree: it logs the
                            // mismatch, snaps the pager without animation and refreshes the icons
                            // and pills.
                            if (currentViewPagerItem != swipeableOutboundCard.currentModeIndex) {
                                Log.w(
                                    "SwipeableOutboundCard",
                                    "ViewPager state mismatch detected! " + "ViewPager: $currentViewPagerItem, " + "currentModeIndex: ${swipeableOutboundCard.currentModeIndex}"
                                )
                                swipeableOutboundCard.viewPager.setCurrentItem(
                                    swipeableOutboundCard.currentModeIndex,
                                    false
                                )
                                swipeableOutboundCard.updateCheckIcons(swipeableOutboundCard.currentModeIndex)
                                swipeableOutboundCard.updateIndicatorsWithOffset(
                                    swipeableOutboundCard.currentModeIndex,
                                    0f
                                )
                            }
                        } catch (e: Exception) {
                            Log.e(
                                "SwipeableOutboundCard",
                                "Error validating ViewPager state: ${e.message}",
                                e
                            )
                        }
                    }
                }
            }
    }
}
