/*
 * Handles guide button taps by kind: 1 advances to the next step or finishes on the last one, 2
 * dismisses the welcome screen and starts step 0, and any other value finishes at once.
 */
package com.belnovo.diodos.onboarding

import android.view.View
import com.belnovo.diodos.meta.R

internal class OnboardingClickListener(
    private val controller: OnboardingController,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            1 -> {
                // The index is incremented here before goToStep, which writes the same value
                // again.
                if (controller.stepIndex < controller.steps.size - 1) {
                    controller.stepIndex += 1
                    controller.goToStep(controller.stepIndex)
                } else {
                    controller.finish()
                }
            }

            2 -> {
                val start = controller.welcome.findViewById<View>(R.id.onboarding_welcome_start)
                // Disabled so a second tap cannot queue another start.
                start.isEnabled = false
                val emblem = controller.welcome.findViewById<View>(R.id.onboarding_welcome_emblem)
                emblem.animate().scaleX(1.15f).scaleY(1.15f).alpha(0f).setDuration(380)
                    .setInterpolator(controller.easing).start()
                // The remaining welcome parts fade upward, each starting 30 ms after the previous
                // one.
                controller.welcomeParts().filter { it !== emblem }.forEachIndexed { i, v ->
                    v.animate().alpha(0f).translationY(-controller.dp(16).toFloat())
                        .setStartDelay(i * 30L).setDuration(300)
                        .setInterpolator(controller.easing).start()
                }
                controller.overlay.animateAura(0.35f, 700)
                // Runs after the 380 ms emblem animation. It is not tied to transitionToken, but
                // finish's removeCallbacksAndMessages drops it if it is still pending.
                controller.handler.postDelayed({
                    controller.welcome.visibility = View.GONE
                    controller.goToStep(0)
                }, 380)
            }

            else -> controller.finish()
        }
    }
}
