/*
 * Handles taps on the dashboard controls, with the branch chosen by an integer `kind` fixed at
 * construction: 0 toggles the Clash core, 1 tests proxy delay, 2 enters edit mode with animations,
 * 3 opens the widget picker, 4 restores the default card order, and any other value leaves edit
 * mode. All state lives on the shared DashboardNewFragment. This listener flips that fragment's
 * flags, refreshes its views and starts its animators, so those fields must be ready before a
 * click arrives.
 */
package com.belnovo.diodos.fragment

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.AnticipateOvershootInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.Toast
import com.belnovo.diodos.MainActivityMultiAction
import com.belnovo.diodos.remote.Broadcasts
import com.belnovo.diodos.remote.Remote
import com.belnovo.diodos.view.WidgetSelectorBottomSheet
import kotlinx.coroutines.launch

class DashboardNewFragmentClickListener(private val fragment: DashboardNewFragment, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                // The flags are read once up front, so the branch below decides from the state as
                // it was before this tap changes it.
                val isClashRunning = fragment.isClashRunning
                val isStopping = fragment.isStopping
                // While a stop is in progress, further taps do nothing, so a double tap cannot
                // queue a second toggle.
                if (isStopping) return
                if (isClashRunning) {
                    // The flags are flipped before the asynchronous toggle runs, so
                    // updateStartButton can show the stopping state at once.
                    fragment.isStopping = true
                    fragment.isClashRunning = false
                    fragment.isStarting = false
                    fragment.updateStartButton()
                } else {
                    fragment.isStopping = false
                    fragment.isStarting = true
                    fragment.updateStartButton()
                    // compareAndSet moves the shared state only from Stopped to Starting; if any
                    // other state is current, it is left as it is.
                    Remote.broadcasts._state.compareAndSet(
                        Broadcasts.ClashState.Stopped,
                        Broadcasts.ClashState.Starting
                    )
                }
                // Both branches reach this call, and the toggle runs in a coroutine only after the
                // flags and button are updated.
                fragment.launch {
                    fragment.requestToggleClashStatus()
                }
            }
            1 -> {
                // A delay test runs only when a node is selected; an empty node name makes the tap
                // a no-op.
                if (fragment.currentProxyNode.isNotEmpty()) {
                    fragment.testCurrentProxyDelay()
                }
            }
            2 -> {
                val isEditMode = fragment.isEditMode
                val isEditModeAnimating = fragment.isEditModeAnimating
                // A tap during the enter or exit animation only cancels it. A tap while already in
                // edit mode leaves edit mode.
                if (isEditModeAnimating) {
                    fragment.cancelCurrentAnimation()
                } else if (isEditMode) {
                    fragment.exitEditMode()
                } else {
                    if (isEditModeAnimating) {
                        fragment.cancelCurrentAnimation()
                    }
                    // The flags are set before the animators start, so a tap during the animation
                    // takes the cancel branch above.
                    fragment.isEditModeAnimating = true
                    fragment.isEditMode = true
                    fragment.dashboardDragHelper.isDragEnabled = true
                    val draggableAdapter = fragment.draggableAdapter
                    // The adapter is fully rebound only when it actually switches into widget
                    // mode.
                    if (!draggableAdapter.isWidgetMode) {
                        draggableAdapter.isWidgetMode = true
                        draggableAdapter.notifyDataSetChanged()
                    }
                    fragment.cardOrderManager.setWidgetMode(true)
                    fragment.updateEditHintTopMargin()
                    // The hint is put at its start pose (transparent, 16dp up, 96% scale) so that
                    // the first frame matches the animators' start values.
                    fragment.editModeHint.visibility = View.VISIBLE
                    fragment.editModeHint.alpha = 0f
                    fragment.editModeHint.translationY = -fragment.dpToPx(16).toFloat()
                    fragment.editModeHint.scaleX = 0.96f
                    fragment.editModeHint.scaleY = 0.96f
                    // The cards slide from 0 to the computed hint shift over 500 ms. On every
                    // frame, BottomMarginUpdateListener also adjusts the list's bottom margin.
                    val resolveEditHintShift = fragment.resolveEditHintShift()
                    val cardsRecyclerView = fragment.cardsRecyclerView
                    val cardsAnimator = ObjectAnimator.ofFloat(cardsRecyclerView, "translationY", 0f, resolveEditHintShift
                    )
                    fragment.currentCardsAnimator = cardsAnimator
                    if (cardsAnimator != null) {
                        cardsAnimator.duration = 500L
                        cardsAnimator.interpolator = AnticipateOvershootInterpolator(0.8f)
                        cardsAnimator.addUpdateListener(BottomMarginUpdateListener(fragment,1))
                    }
                    val set = AnimatorSet()
                    val alphaAnimator = ObjectAnimator.ofFloat(fragment.editModeHint, "alpha", 0f, 1f)
                    val translationAnimator = ObjectAnimator.ofFloat(fragment.editModeHint, "translationY", -fragment.dpToPx(16).toFloat(), 0f)
                    val scaleXAnimator = ObjectAnimator.ofFloat(fragment.editModeHint, "scaleX", 0.96f, 1f)
                    val scaleYAnimator = ObjectAnimator.ofFloat(fragment.editModeHint, "scaleY", 0.96f, 1f)
                    // The hint's four property animators share one 400 ms set with an overshoot
                    // curve. The exitEditModeDoOnEnd listener is attached to this set only, not to
                    // the cards animator.
                    set.playTogether(alphaAnimator, translationAnimator, scaleXAnimator, scaleYAnimator)
                    set.duration = 400L
                    set.interpolator = OvershootInterpolator(0.6f)
                    set.startDelay = 0L
                    set.addListener(ExitEditModeAnimatorListener(fragment, 1))
                    fragment.currentHintAnimator = set
                    val currentCardsAnimator = fragment.currentCardsAnimator
                    // Both animators start together, so the cards (500 ms) keep moving for 100 ms
                    // after the hint (400 ms) has settled.
                    if (currentCardsAnimator != null) {
                        currentCardsAnimator.start()
                    }
                    val currentHintAnimator = fragment.currentHintAnimator
                    if (currentHintAnimator != null) {
                        currentHintAnimator.start()
                    }
                }
            }
            3 -> {
                // A new sheet is built on every tap and shown under the tag "WidgetSelector"; the
                // selection goes to MainActivityMultiAction's card-placing action (classId 3).
                val widgetSelector = WidgetSelectorBottomSheet()
                val placeCard = MainActivityMultiAction(3, fragment)
                // The placed card arrives without values; the subscription refresh runs once it is
                // in the list.
                widgetSelector.setOnWidgetSelectedListener { card, variant, theme ->
                    placeCard(card, variant, theme)
                    fragment.updateSubscriptionInfoCard()
                }
                widgetSelector.show(fragment.parentFragmentManager, "WidgetSelector")
            }
            4 -> {
                val list = fragment.cardOrderManager.resetToDefaultOrder()
                // dashboardCards is cleared and refilled in place rather than reassigned, so every
                // holder of that list reference sees the new order.
                fragment.dashboardCards.clear()
                fragment.dashboardCards.addAll(list)
                fragment.draggableAdapter.notifyDataSetChanged()
                Toast.makeText(fragment.requireContext(), "已重置为默认顺序", Toast.LENGTH_SHORT).show()
            }
            else -> fragment.exitEditMode()
        }
    }
}
