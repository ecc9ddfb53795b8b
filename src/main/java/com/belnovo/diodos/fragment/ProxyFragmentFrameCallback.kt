/*
 * Runs one Choreographer frame for a target chosen by kind: a ProxyFragment's pending
 * alphabet-index selection, a plain Runnable, or a NavigationBubbleDragger's springs. The dragger
 * branch advances its springs by the elapsed time, derives squash and stretch from smoothed index
 * velocity, and reports each frame through its callbacks. It calls d.schedule() until the springs
 * settle. When phase 3 settles, the ModernBottomNavigationController commit runs at once or waits
 * in the blur container's backdrop handoff.
 */
package com.belnovo.diodos.fragment

import android.view.Choreographer
import android.view.HapticFeedbackConstants
import com.belnovo.diodos.navigation.ModernBottomNavigationController
import com.belnovo.diodos.navigation.NavigationBubbleDragger
import kotlin.io.springStep
import com.belnovo.diodos.view.BlurredFrameLayout
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

class ProxyFragmentFrameCallback(private val kind: Int, private val target: Any) : Choreographer.FrameCallback {
    override fun doFrame(frameNanos: Long) {
        when (kind) {
        0 -> {
            val fragment = target as ProxyFragment
            // The flag is cleared first so a later request can schedule another frame. An index
            // below zero means nothing is waiting, and resetting it to -1 before applying consumes
            // each request once.
            fragment.alphabetIndexFrameScheduled = false
            val targetIndex = fragment.pendingAlphabetIndex
            if (targetIndex < 0) return
            fragment.pendingAlphabetIndex = -1
            fragment.applyAlphabetIndexSelection(targetIndex)
        }
        1 -> (target as Runnable).run()
        else -> {
            val d = target as NavigationBubbleDragger
            d.scheduled = false
            // Phase 1 ends the loop without updating or rescheduling.
            if (d.phase == 1) return
            // The first frame after a reset assumes 1/60 s, and later gaps are clamped to 1/30 s,
            // so a 50 ms stall steps only 0.0333 s.
            val dt = if (d.lastFrameNanos == 0L) {
                1f / 60f
            } else {
                ((frameNanos - d.lastFrameNanos) / 1_000_000_000f).coerceIn(0f, 1f / 30f)
            }
            d.lastFrameNanos = frameNanos
            val previousValue = d.value

            val scratch = d.springOut
            // Each springStep writes the new position to scratch[0] and the velocity to
            // scratch[1], and the shared array is read back before the next call.
            springStep(d.value, d.valueVelocity, d.target, 1000f, 1f, dt, scratch)
            d.value = scratch[0]
            d.valueVelocity = scratch[1]
            springStep(d.press, d.pressVelocity, d.pressTarget, 1000f, 1f, dt, scratch)
            d.press = scratch[0]
            d.pressVelocity = scratch[1]
            springStep(d.scaleX, d.scaleXVelocity, d.scaleTarget, 250f, 0.6f, dt, scratch)
            d.scaleX = scratch[0]
            d.scaleXVelocity = scratch[1]
            springStep(d.scaleY, d.scaleYVelocity, d.scaleTarget, 250f, 0.7f, dt, scratch)
            d.scaleY = scratch[0]
            d.scaleYVelocity = scratch[1]

            // Velocity is in index units per second divided by the index span, so five items
            // divide by 4; max keeps the divisor at least 1. Tap animations contribute zero.
            val maxIndex = max(1, d.itemCount - 1).toFloat()
            val instantaneousIndexVelocity = if (d.isTapAnimating || dt <= 0f) {
                0f
            } else {
                (d.value - previousValue) / dt / maxIndex
            }
            springStep(d.smoothedVelocity, d.smoothedVelocityVelocity, instantaneousIndexVelocity, 300f, 0.5f, dt, scratch)
            d.smoothedVelocity = scratch[0]
            val smoothedVelocity = d.smoothedVelocity

            d.smoothedVelocityVelocity = scratch[1]

            // With smoothed velocity 1.0, motion is 0.1, stretch is 0.075 and squash is 0.025,
            // which gives scaleX about 1.081 and scaleY 0.975 at rest scale 1. Both factors are
            // capped at 0.2.
            val motion = smoothedVelocity / 10f
            val stretch = (motion * 0.75f).coerceIn(-0.2f, 0.2f)
            val squash = (motion * 0.25f).coerceIn(-0.2f, 0.2f)
            val scaleX = d.scaleX / (1f - stretch)
            val scaleY = d.scaleY * (1f - squash)
            val animatedValue = d.value
            val animatedPress = d.press.coerceIn(0f, 1f)
            d.callbacks.onDragFrame(animatedValue, animatedPress, scaleX, scaleY)

            val delegate = d.callbacks.delegate as ModernBottomNavigationController
            if (d.phase == 2) {
                // A haptic tick fires once per newly crossed index, but not for the current
                // selection or the item with id service_toggle.
                val targetIndex = d.value.roundToInt().coerceIn(0, d.itemCount - 1)
                if (targetIndex != d.lastCrossedIndex) {
                    d.lastCrossedIndex = targetIndex
                    val isOriginalSelection = targetIndex == delegate.currentSelectedIndex
                    if (!isOriginalSelection) {
                        val item = delegate.navigationItems.getOrNull(targetIndex)
                        if (item != null && item.id != "service_toggle") {
                            delegate.navigationContainer.performHapticFeedback(
                                HapticFeedbackConstants.CLOCK_TICK,
                                HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING,
                            )
                        }
                    }
                }
                // Phase 2 stops requesting frames only when every spring and the smoothed velocity
                // are at rest. Zeroing lastFrameNanos makes a restart use the default step.
                val isSettled = abs(d.value - d.target) < 0.0001f &&
                    abs(d.valueVelocity) < 0.001f &&
                    abs(d.press - d.pressTarget) < 0.0001f &&
                    abs(d.pressVelocity) < 0.001f &&
                    abs(d.scaleX - d.scaleTarget) < 0.0001f &&
                    abs(d.scaleXVelocity) < 0.001f &&
                    abs(d.scaleY - d.scaleTarget) < 0.0001f &&
                    abs(d.scaleYVelocity) < 0.001f &&
                    abs(d.smoothedVelocity) < 0.0001f &&
                    abs(d.smoothedVelocityVelocity) < 0.001f
                if (isSettled) {
                    d.lastFrameNanos = 0L
                    return
                }
            }

            if (d.phase == 3) {
                // Release begins once the value is within 2.5% of the span, for example 0.1 index
                // with five items. Press and scale are then retargeted to 0 and 1.
                if (!d.releaseStarted) {
                    val remaining = abs(d.value - d.target)
                    if (remaining < max(1, d.itemCount - 1) * 0.025f) {
                        d.releaseStarted = true
                        d.pressTarget = 0f
                        d.scaleTarget = 1f
                    }
                }
                // Settling here uses looser tolerances than phase 2 and requires that the release
                // has begun.
                val isSettled = d.releaseStarted &&
                    abs(d.value - d.target) < 0.002f &&
                    abs(d.valueVelocity) < 0.01f &&
                    d.press < 0.005f &&
                    abs(d.scaleX - 1f) < 0.008f &&
                    abs(d.scaleXVelocity) < 0.04f &&
                    abs(d.scaleY - 1f) < 0.008f &&
                    abs(d.scaleYVelocity) < 0.04f
                if (isSettled) {
                    // The value snaps to the target and a final neutral frame is emitted with
                    // press 0 and scale 1. settleIndex is read before finish(), and a negative
                    // value skips the commit.
                    d.value = d.target
                    d.callbacks.onDragFrame(d.value, 0f, 1f, 1f)
                    val settleIndex = d.settleIndex
                    d.finish()
                    if (settleIndex >= 0) {
                        delegate.liquidTapInProgress = false
                        val generation = delegate.bubbleGeneration
                        // The commit captures the current bubbleGeneration. It runs immediately
                        // unless the bubble effect, the liquid switch and an attached,
                        // liquid-glass, blur-enabled BlurredFrameLayout are all present.
                        // A cancel since then bumps bubbleGeneration, so a stale commit does
                        // nothing; otherwise it ends the pill drag and clears the bubble.
                        val commit: () -> Unit = {
                            if (delegate.bubbleGeneration == generation) {
                                delegate.pillDrawable?.endDrag()
                                delegate.clearBubbleEffect()
                            }
                        }
                        val blurContainer = delegate.findBlurContainer() as? BlurredFrameLayout
                        if (!delegate.bubbleEffectApplied || !delegate.isLiquidSwitchEnabled() || blurContainer == null) {
                            commit()
                        } else {
                            blurContainer.cancelBackdropReadyCallback()
                            if (!blurContainer.isAttachedToWindow || !blurContainer.materialState.useLiquidGlass || blurContainer.blurEnabled.not()) {
                                commit()
                            } else {
                                // Defer the commit until the blur backdrop has redrawn.
                                val handoff = blurContainer.backdropHandoff
                                // Bumping the handoff generation, clearing queued and then
                                // invalidating leaves commit as the action waiting for the redraw.
                                handoff.generation += 1L
                                handoff.queued = null
                                handoff.action = commit
                                blurContainer.blurHost?.invalidateBlurContent()
                                blurContainer.invalidate()
                            }
                        }
                    }
                    return
                }
            }

            // Any frame that has not settled requests the next one.
            d.schedule()
        }
    }
    }
}
