/*
 * A runnable posted by several screens; classId
 * picks the body. 16: once the onboarding overlay is attached to the activity's content, the
 * screen behind it is captured as the blurred backdrop and faded in, the aura grows, the welcome
 * parts rise in one after another and the brand name is revealed letter by letter. 17 and 18: a
 * title transition starts from the list's or scroll view's current offset. 9: the AI settings
 * screen scrolls the focused field into view.
 */
package com.belnovo.diodos

import android.animation.ValueAnimator
import android.graphics.Rect
import android.text.SpannableString
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.agent.AiAgentSettingsActivity
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.onboarding.OnboardingController
import com.belnovo.diodos.onboarding.capture
import com.belnovo.diodos.onboarding.renderBrandReveal
import com.belnovo.diodos.util.ScrollTitleTransition

class SharedPostedRunnable(
    private val first: Any?,
    private val classId: Int,
    private val second: Any?,
) : Runnable {
    override fun run() {
        when (classId) {
            9 -> {
                val focused = first as View
                val scrollView = (second as AiAgentSettingsActivity).scrollView
                val rect = Rect()
                focused.getDrawingRect(rect)
                scrollView.offsetDescendantRectToMyCoords(focused, rect)
                scrollView.smoothScrollTo(0, rect.top)
            }
            17 -> (first as ScrollTitleTransition.Controller).update((second as RecyclerView).computeVerticalScrollOffset())
            18 -> (first as ScrollTitleTransition.Controller).update((second as NestedScrollView).scrollY)
            else -> revealOnboarding(first as OnboardingController, second as ViewGroup)
        }
    }

    private fun revealOnboarding(onboarding: OnboardingController, contentRoot: ViewGroup) {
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
