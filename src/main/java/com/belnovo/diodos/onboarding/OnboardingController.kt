/*
 * Runs a guided tour over an activity. Each step navigates to a page, polls until a target view
 * appears and stops moving, animates a spotlight on the overlay from its previous shape onto the
 * target, and places a text card on the opposite side. The controller's public fields stepIndex,
 * currentPage, transitionToken and finished are shared with the click listener. Each delayed
 * continuation (polling, backdrop fade, screen capture) compares its captured token with
 * transitionToken and checks finished, so starting a new step or finishing drops older work. The
 * lateinit views must be assigned before goToStep, focus or finish run.
 */
package com.belnovo.diodos.onboarding

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.PixelCopy
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.animation.doOnEnd
import androidx.core.graphics.ColorUtils
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ThemeColorManager.ThemeColor
import com.belnovo.diodos.util.ThemeManager
import com.google.android.material.button.MaterialButton
import kotlin.math.abs

/**
 * Guía de onboarding: en cada paso navega a la pantalla que corresponde, ilumina con un
 * foco el elemento a explicar y muestra una tarjeta con el texto del paso.
 */
class OnboardingController(
    val activity: AppCompatActivity,
    val navigate: (String) -> Unit
) {
    /**
     * Entries in declaration order: stepIndex and step.ordinal index into this array, and its last
     * entry decides when the card shows the done label and hides skip.
     */
    val steps = OnboardingStep.values()

    val density = activity.resources.displayMetrics.density

    /**
     * Main-looper handler for target polling and the welcome delay; finish clears every pending
     * callback on it at once.
     */
    val handler = Handler(Looper.getMainLooper())

    /** Color de acento del paso, resuelto leyendo el tema guardado directamente de las
     *  preferencias. */
    val accentColor: Int = run {
        try {
            ThemeManager.getCurrentIsDarkMode(activity)
        } catch (e: Exception) {
        }
        val prefs = activity.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
        val colorId = prefs.getString("theme_color_id", null)
        // A missing or unknown id falls back to BLUE. For CUSTOM the stored custom light value is
        // used, defaulting to that entry's lightColor.
        val color = colorId?.let { id -> ThemeColor.values().firstOrNull { it.id == id } } ?: ThemeColor.BLUE
        val defaultAccent = color.lightColor
        if (color == ThemeColor.CUSTOM) {
            prefs.getInt("theme_color_custom_light", defaultAccent)
        } else {
            defaultAccent
        }
    }

    val easing = FastOutSlowInInterpolator()

    /**
     * Holds the navigation id last passed to navigate; goToStep compares against it to skip
     * navigation and backdrop fading when the step's page is already showing.
     */
    var currentPage = ""
    /**
     * -1 means no step has been shown; the click listener reads and increments it, and goToStep
     * also writes it.
     */
    var stepIndex = -1

    /** Consume el gesto atrás mientras la guía está en pantalla. */
    val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
        }
    }

    lateinit var overlay: OnboardingOverlayView
    lateinit var welcome: View
    lateinit var card: View
    lateinit var configLegend: ViewGroup

    lateinit var illustration: View
    lateinit var titleView: TextView
    lateinit var messageView: TextView
    lateinit var reorderDemo: CardReorderDemoView
    lateinit var progress: StepProgressView
    lateinit var skipButton: MaterialButton
    lateinit var nextButton: MaterialButton

    /**
     * goToStep and finish increment this; posted work keeps the value it saw and stops once it
     * differs.
     */
    var transitionToken = 0
    var finished = false

    /**
     * Truncates toward zero, e.g. 16 at density 2.75 gives 44 px.
     */
    fun dp(value: Int): Int = (value * density).toInt()

    /**
     * Fills one legend row inside the card. With accent set, the icon is tinted and the chip
     * background gets the accent at alpha 40 of 255; mutate() keeps that tint from spreading to
     * other drawables sharing the same state.
     */
    fun bindLegend(accent: Boolean, itemId: Int, iconRes: Int, titleRes: Int, summaryRes: Int) {
        val item = card.findViewById<View>(itemId)
        val icon = item.findViewById<ImageView>(R.id.legend_icon)
        icon.setImageResource(iconRes)
        if (accent) {
            icon.imageTintList = ColorStateList.valueOf(accentColor)
            item.findViewById<View>(R.id.legend_chip).background.mutate()
                .setTint(ColorUtils.setAlphaComponent(accentColor, 40))
        }
        item.findViewById<TextView>(R.id.legend_title).setText(titleRes)
        item.findViewById<TextView>(R.id.legend_summary).setText(summaryRes)
    }

    /**
     * Overlays wider than 452dp get a fixed 420dp card, e.g. 840 px at density 2 on a 1080 px
     * overlay. Narrower ones get MATCH_PARENT, a negative constant that focus detects with width
     * <= 0. Both keep 16dp side margins.
     */
    fun cardLayoutParams(centered: Boolean): FrameLayout.LayoutParams {
        val width = if (overlay.width > dp(452)) dp(420) else FrameLayout.LayoutParams.MATCH_PARENT
        return FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
            gravity = if (centered) Gravity.CENTER else Gravity.TOP or Gravity.CENTER_HORIZONTAL
            marginStart = dp(16)
            marginEnd = dp(16)
        }
    }

    // region Búsqueda de objetivos

    /** Busca la primera vista visible con el id dado, ignorando la propia superposición. */
    fun findShownView(view: View, id: Int): View? {
        // Depth-first, pre-order search that skips the overlay subtree, so a match is never a view
        // of the guide itself; a match must also be shown and have non-zero size.
        if (view === overlay) return null
        if (view.id == id && view.isShown && view.width > 0 && view.height > 0) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                findShownView(view.getChildAt(i), id)?.let { return it }
            }
        }
        return null
    }

    /** Rectángulo del objetivo en coordenadas de la superposición. */
    fun findTargetRect(id: Int): RectF? {
        // Both locations are window-relative, so subtracting gives overlay coordinates, e.g. a
        // view at (300, 500) under an overlay at (0, 80) yields left 300, top 420.
        val view = findShownView(activity.window.decorView, id) ?: return null
        val location = IntArray(2)
        view.getLocationInWindow(location)
        val origin = IntArray(2)
        overlay.getLocationInWindow(origin)
        val left = (location[0] - origin[0]).toFloat()
        val top = (location[1] - origin[1]).toFloat()
        return RectF(left, top, view.width + left, view.height + top)
    }

    /** Espera a que el objetivo del paso aparezca y deje de moverse antes de avisar. */
    private fun waitForTarget(token: Int, step: OnboardingStep, onReady: (RectF?, PointF?) -> Unit) {
        var lastRect: RectF? = null
        var attempts = 0
        val poll = object : Runnable {
            override fun run() {
                // Stops once another step or finish has changed the token.
                if (token != transitionToken || finished) return
                val rect = findTargetRect(
                    when (step) {
                        OnboardingStep.DASHBOARD -> R.id.edit_mode_button
                        OnboardingStep.CONFIG -> R.id.top_bar_action_blur_container
                    }
                )
                val last = lastRect
                // The target counts as settled only when position and size match the previous poll
                // within 1 px, so at least two polls are always needed.
                if (rect != null && last != null &&
                    abs(last.left - rect.left) < 1f && abs(last.top - rect.top) < 1f &&
                    abs(last.width() - rect.width()) < 1f && abs(last.height() - rect.height()) < 1f
                ) {
                    // The tap point can come from a different view than the highlighted area; for
                    // CONFIG it is the add-profile button's center.
                    val tapTarget = findTargetRect(
                        when (step) {
                            OnboardingStep.DASHBOARD -> R.id.edit_mode_button
                            OnboardingStep.CONFIG -> R.id.btn_add_profile
                        }
                    )
                    onReady(rect, tapTarget?.let { PointF(it.centerX(), it.centerY()) })
                    return
                }
                // Polls run at 120 ms and then every 60 ms, so the 40th poll comes about 2460 ms
                // in. It reports nulls, and focus then centers the card without a spotlight.
                if (++attempts >= 40) {
                    onReady(null, null)
                } else {
                    // A null result is stored too, so the target must be found on two consecutive
                    // polls.
                    lastRect = rect
                    handler.postDelayed(this, 60L)
                }
            }
        }
        handler.postDelayed(poll, 120L)
    }

    // endregion

    // region Navegación de pasos

    fun goToStep(index: Int) {
        stepIndex = index
        val step = steps[index]
        // Taking a fresh token first invalidates pending polls and captures from the previous
        // step; buttons stay off until focus's card animation ends.
        val token = ++transitionToken
        setButtonsEnabled(false)
        if (card.visibility == View.VISIBLE) {
            card.animate().alpha(0f).translationY(dp(20).toFloat()).scaleX(0.97f).scaleY(0.97f)
                .setStartDelay(0L).setDuration(200L).setInterpolator(easing).start()
        }
        // La luz se cierra sobre su propio centro.
        if (overlay.hasSpotlight) {
            // Collapses the current spotlight into a point at its own center while decorations
            // fade to 0. Cancelling an animator also runs its doOnEnd, so if focus cancels this
            // one, hasSpotlight is already false and the next spotlight grows from a point.
            overlay.spotlightAnimator?.cancel()
            val spot = overlay.spotRect
            overlay.fromRect.set(spot)
            overlay.fromRadius = overlay.spotRadius
            overlay.toRect.set(spot.centerX(), spot.centerY(), spot.centerX(), spot.centerY())
            overlay.toRadius = 0f
            val startAlpha = overlay.decorationAlpha
            val animator = ValueAnimator.ofFloat(0f, 1f)
            animator.duration = 220L
            animator.interpolator = FastOutSlowInInterpolator()
            animator.addUpdateListener(spotlightUpdater(overlay, startAlpha, 0f))
            animator.doOnEnd {
                overlay.hasSpotlight = false
                overlay.invalidate()
            }
            animator.start()
            overlay.spotlightAnimator = animator
        }
        // Same page: no navigation or backdrop change, only wait for the target.
        if (step.navigationItemId == currentPage) {
            waitForTarget(token, step) { rect, tap -> focus(step, rect, tap) }
            return
        }
        // Different page: fade aura and backdrop out, then navigate, wait for the target, capture
        // the screen and fade the new backdrop in before focusing. A bitmap that arrives after the
        // step was superseded is recycled instead of shown.
        overlay.animateAura(0f, 260L)
        overlay.animateBackdrop(0f, 280L) {
            if (token == transitionToken && !finished) {
                navigate(step.navigationItemId)
                currentPage = step.navigationItemId
                waitForTarget(token, step) { rect, tap ->
                    capture(activity) { bitmap ->
                        if (token == transitionToken && !finished) {
                            overlay.setBackdrop(bitmap)
                            overlay.animateBackdrop(1f, 460L)
                            overlay.animateAura(0.35f, 700L)
                            focus(step, rect, tap)
                        } else {
                            bitmap?.recycle()
                        }
                    }
                }
            }
        }
    }

    fun focus(step: OnboardingStep, rect: RectF?, tapPoint: PointF?) {
        if (rect != null) {
            // A negative inset grows the rect in place. For example, a 40 px high target at
            // density 2 on DASHBOARD gains 16 px per side, giving 72 px height and radius 36, a
            // pill shape.
            val pad = -dp(if (step == OnboardingStep.DASHBOARD) 8 else 6).toFloat()
            rect.inset(pad, pad)
            val radius = rect.height() / 2f
            overlay.spotlightAnimator?.cancel()
            // A visible spotlight morphs from its current shape; otherwise it grows from a
            // zero-size point at the target's center.
            if (overlay.hasSpotlight && overlay.spotRect.width() > 0f) {
                overlay.fromRect.set(overlay.spotRect)
                overlay.fromRadius = overlay.spotRadius
            } else {
                overlay.fromRect.set(rect.centerX(), rect.centerY(), rect.centerX(), rect.centerY())
                overlay.fromRadius = 0f
            }
            overlay.toRect.set(rect)
            overlay.toRadius = radius
            overlay.tapPoint = tapPoint
            overlay.hasSpotlight = true
            val startAlpha = overlay.decorationAlpha
            val animator = ValueAnimator.ofFloat(0f, 1f)
            animator.duration = 760L
            // 760 ms spring motion while decorations go to full alpha.
            animator.interpolator = OnboardingOverlayView.SpringInterpolator
            animator.addUpdateListener(spotlightUpdater(overlay, startAlpha, 1f))
            animator.start()
            overlay.spotlightAnimator = animator
            overlay.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        }
        titleView.setText(
            when (step) {
                OnboardingStep.DASHBOARD -> R.string.onboarding_dashboard_title
                OnboardingStep.CONFIG -> R.string.onboarding_config_title
            }
        )
        messageView.setText(
            when (step) {
                OnboardingStep.DASHBOARD -> R.string.onboarding_dashboard_message
                OnboardingStep.CONFIG -> R.string.onboarding_config_message
            }
        )
        reorderDemo.visibility = if (step == OnboardingStep.DASHBOARD) View.VISIBLE else View.GONE
        configLegend.visibility = if (step == OnboardingStep.CONFIG) View.VISIBLE else View.GONE
        val isLast = step.ordinal == steps.size - 1
        nextButton.setText(if (isLast) R.string.onboarding_done else R.string.onboarding_next)
        skipButton.visibility = if (isLast) View.GONE else View.VISIBLE

        // La tarjeta va en el lado opuesto al objetivo (o centrada si no hay objetivo).
        card.layoutParams = if (rect == null) {
            cardLayoutParams(true)
        } else {
            val gap = dp(24)
            var width = cardLayoutParams(false).width
            // MATCH_PARENT becomes the overlay width minus the two 16dp margins.
            if (width <= 0) width = overlay.width - dp(32)
            card.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
            val cardHeight = card.measuredHeight
            val targetInTopHalf = rect.centerY() < overlay.height / 2f
            cardLayoutParams(false).apply {
                topMargin = if (targetInTopHalf) {
                    rect.bottom.toInt() + gap
                } else {
                    (rect.top.toInt() - gap - cardHeight).coerceAtLeast(gap)
                }
            }
        }
        card.visibility = View.VISIBLE
        card.alpha = 0f
        card.translationY = dp(28).toFloat()
        card.scaleX = 0.96f
        card.scaleY = 0.96f
        // When a spotlight is moving, the card waits 260 ms; buttons are re-enabled only when this
        // animation ends, so taps cannot start a step mid-transition.
        card.animate().alpha(1f).translationY(0f).scaleX(1f).scaleY(1f)
            .setStartDelay(if (rect == null) 0L else 260L)
            .setDuration(460L).setInterpolator(easing)
            .withEndAction { setButtonsEnabled(true) }
            .start()
        progress.setCurrent(step.ordinal)

        // Parts rise in 70 ms apart, starting at 380 ms. For CONFIG the legend rows are inserted
        // in order ahead of the title and the illustration is left out, so it is set opaque
        // instead of animated.
        val parts = mutableListOf(illustration, titleView, messageView)
        if (step == OnboardingStep.CONFIG) {
            parts.remove(illustration)
            for (i in 0 until configLegend.childCount) {
                parts.add(i, configLegend.getChildAt(i))
            }
        }
        parts.forEachIndexed { i, v -> riseIn(v, i * 70L + 380L, 12) }
        if (step == OnboardingStep.CONFIG) {
            illustration.alpha = 1f
        }
    }

    fun finish() {
        // Repeat calls do nothing; the token bump below abandons every pending continuation.
        if (finished) return
        finished = true
        transitionToken++
        handler.removeCallbacksAndMessages(null)
        backCallback.remove()
        // Persists completion so the guide can be recognized as done later.
        activity.getSharedPreferences("onboarding", Context.MODE_PRIVATE).edit()
            .putBoolean("completed_v1", true).apply()
        setButtonsEnabled(false)
        card.animate().alpha(0f).translationY(dp(24).toFloat()).setStartDelay(0L).setDuration(220L).start()
        if (welcome.visibility == View.VISIBLE) {
            welcome.animate().alpha(0f).setDuration(260L).start()
        }
        overlay.animateBackdrop(0f, 640L)

        // La luz se abre hasta cubrir toda la pantalla.
        overlay.spotlightAnimator?.cancel()
        // Expands from the current spotlight, or from the overlay center when none is visible.
        if (overlay.hasSpotlight && overlay.spotRect.width() > 0f) {
            overlay.fromRect.set(overlay.spotRect)
            overlay.fromRadius = overlay.spotRadius
        } else {
            val cx = overlay.width / 2f
            val cy = overlay.height / 2f
            overlay.fromRect.set(cx, cy, cx, cy)
            overlay.fromRadius = 0f
        }
        // Overshoots each edge by a quarter of the longer side, e.g. 600 px on a 1080×2400 overlay
        // with radius 1200, so the rounded corners end off screen and the whole view is revealed.
        val extra = maxOf(overlay.width, overlay.height) * 0.25f
        overlay.toRect.set(-extra, -extra, overlay.width + extra, overlay.height + extra)
        overlay.toRadius = extra * 2f
        overlay.hasSpotlight = true
        overlay.tapPoint = null
        val startAlpha = overlay.decorationAlpha
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = 700L
        animator.interpolator = FastOutSlowInInterpolator()
        animator.addUpdateListener(spotlightUpdater(overlay, startAlpha, 0f))
        // Hides the overlay, card and welcome only after the reveal completes.
        animator.doOnEnd {
            overlay.visibility = View.GONE
            card.visibility = View.GONE
            welcome.visibility = View.GONE
        }
        animator.start()
        overlay.spotlightAnimator = animator
    }

    // endregion

    // region Animaciones

    /** Interpola la luz de fromRect a toRect y lleva las decoraciones al alfa indicado. */
    private fun spotlightUpdater(
        overlay: OnboardingOverlayView,
        startAlpha: Float,
        endAlpha: Float
    ) = ValueAnimator.AnimatorUpdateListener { animator ->
        val t = animator.animatedValue as Float
        // Linear interpolation by the interpolated fraction t each frame, e.g. radius 0 to 36 at t
        // = 0.5 gives 18; the overlay is redrawn after every update.
        val from = overlay.fromRect
        val to = overlay.toRect
        overlay.spotRect.set(
            from.left + (to.left - from.left) * t,
            from.top + (to.top - from.top) * t,
            from.right + (to.right - from.right) * t,
            from.bottom + (to.bottom - from.bottom) * t
        )
        overlay.spotRadius = overlay.fromRadius + (overlay.toRadius - overlay.fromRadius) * t
        overlay.decorationAlpha = startAlpha + (endAlpha - startAlpha) * t
        overlay.invalidate()
    }

    /**
     * The start state is applied at once, so the view stays hidden during its delay.
     */
    fun riseIn(view: View, delay: Long, offsetDp: Int) {
        view.alpha = 0f
        view.translationY = dp(offsetDp).toFloat()
        view.animate().alpha(1f).translationY(0f).setStartDelay(delay).setDuration(420L)
            .setInterpolator(easing).start()
    }

    /** Fades the orbit halo in behind the emblem once the emblem has landed. */
    fun startEmblemGlow() {
        if (finished) return
        val halo = welcome.findViewById<View>(R.id.onboarding_welcome_halo) ?: return
        halo.animate().alpha(1f).setDuration(600L).setInterpolator(easing).start()
    }

    fun setButtonsEnabled(enabled: Boolean) {
        skipButton.isEnabled = enabled
        nextButton.isEnabled = enabled
    }

    /**
     * Order matters: the welcome click handler staggers these fades by list position.
     */
    fun welcomeParts(): List<View> = listOf(
        welcome.findViewById(R.id.onboarding_welcome_emblem),
        welcome.findViewById(R.id.onboarding_welcome_kicker),
        welcome.findViewById(R.id.onboarding_welcome_brand),
        welcome.findViewById(R.id.onboarding_welcome_message),
        welcome.findViewById(R.id.onboarding_welcome_start),
        welcome.findViewById(R.id.onboarding_welcome_skip)
    )

    // endregion
}

/** Revela la marca letra a letra: cada carácter aparece según el progreso (0..1). */
internal fun renderBrandReveal(text: SpannableString, brand: String, view: TextView, progress: Float) {
    // Old color spans in the brand range are removed first so repeated frames do not stack spans.
    text.getSpans(0, brand.length, ForegroundColorSpan::class.java).forEach { text.removeSpan(it) }
    for (i in brand.indices) {
        // Each character fades in over two units of progress scaled by length + 2, which lets the
        // last character reach full alpha at progress 1. Example with a 6-character brand at
        // progress 0.5: scaled value 4, so character 2 is at 1, character 3 at 0.5 and character 4
        // at 0.
        val alpha = (((brand.length + 2) * progress - i) / 2f).coerceIn(0f, 1f)
        text.setSpan(
            ForegroundColorSpan(Color.argb((255 * alpha).toInt(), 255, 255, 255)),
            i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }
    view.text = text
}

/**
 * Copies what the window shows into a bitmap, blurred by BackdropPixelCopyListener, for the
 * guide's backdrop; the callback gets null when the copy fails.
 */
internal fun capture(activity: AppCompatActivity, callback: (Bitmap?) -> Unit) {
    val decor = activity.window.decorView
    if (decor.width <= 0 || decor.height <= 0) {
        callback(null)
        return
    }
    val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
    PixelCopy.request(activity.window, bitmap, BackdropPixelCopyListener(bitmap, callback), Handler(Looper.getMainLooper()))
}
