/*
 * Posted once the onboarding overlay is attached to the activity's content (classId 16): the
 * screen behind it is captured as the blurred backdrop and faded in, the aura grows, the welcome
 * parts rise in one after another and the brand name is revealed letter by letter.
 */
package com.belnovo.diodos

import android.animation.ValueAnimator
import android.text.SpannableString
import android.view.ViewGroup
import android.widget.TextView
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.onboarding.OnboardingController
import com.belnovo.diodos.onboarding.capture
import com.belnovo.diodos.onboarding.renderBrandReveal

class MainActivityLambda15(
    private val onboarding: OnboardingController,
    private val classId: Int,
    private val contentRoot: ViewGroup,
) : Runnable {
    override fun run() {
        if (onboarding.finished || contentRoot.windowToken == null) return
        capture(onboarding.activity) { bitmap ->
            if (onboarding.finished) {
                bitmap?.recycle()
            } else {
                onboarding.overlay.setBackdrop(bitmap)
                onboarding.overlay.animateBackdrop(1f, 420L)
            }
        }
        onboarding.overlay.animateAura(1f, 700L)
        onboarding.welcomeParts().forEachIndexed { i, part ->
            onboarding.riseIn(part, 120L + i * 70L, 16)
        }
        val brandView = onboarding.welcome.findViewById<TextView>(R.id.onboarding_welcome_brand)
        val brand = brandView.text.toString()
        val text = SpannableString(brand)
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 900L
            startDelay = 260L
            addUpdateListener { renderBrandReveal(text, brand, brandView, it.animatedValue as Float) }
            start()
        }
    }
}
