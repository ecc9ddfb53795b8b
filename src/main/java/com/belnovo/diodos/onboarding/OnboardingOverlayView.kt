/*
 * Draws a full-screen onboarding layer under its own children in three passes: a backdrop bitmap
 * that fades in with a dark tint, two drifting radial-gradient aura blobs in the accent color, and
 * a rounded-rect hole punched through both, ringed by glow strokes, a pulsing outline and an
 * optional tap marker. Public setters and the animate methods only change progress fields and
 * invalidate, and dispatchDraw reads those fields on every frame. Two endless animators (aura
 * drift and pulse) run while the view is attached and are stopped on detach, which also recycles
 * the backdrop. The view consumes every touch.
 */
package com.belnovo.diodos.onboarding

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils
import androidx.interpolator.view.animation.FastOutSlowInInterpolator

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.sin

/**
 * Backdrop, aura, and spotlight renderer for onboarding.
 */
class OnboardingOverlayView(context: Context) : FrameLayout(context) {

    // Backdrop
    private var backdrop: Bitmap? = null
    /**
     * Runs from 0 (hidden) to 1 (fully shown) and scales both the bitmap alpha and the tint alpha
     * in dispatchDraw. Because the setter invalidates, an animator that writes this field is
     * enough to redraw.
     */
    var backdropProgress = 0f
        set(value) { field = value; invalidate() }
    private val backdropPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val backdropDst = Rect()
    private val tintPaint = Paint()
    private var backdropAnimator: ValueAnimator? = null

    // Aura
    private val density = resources.displayMetrics.density
    private var accentColor = Color.WHITE
    var auraProgress = 0f
        set(value) { field = value; invalidate() }
    private val auraPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Loops auraTime linearly from 0 to 1 every 20 seconds. It redraws only while the aura is
     * visible, so a hidden aura schedules no frames.
     */
    private val auraAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 20_000L
        repeatCount = ValueAnimator.INFINITE
        interpolator = null
        addUpdateListener {
            auraTime = it.animatedValue as Float
            if (auraProgress > 0f) invalidate()
        }
    }
    private var auraTime = 0f

    // Cutout and glow rings
    private val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    internal val fromRect = RectF()
    internal val toRect = RectF()
    internal val spotRect = RectF()
    private val tapFillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tapStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }
    /**
     * fromRect/fromRadius and toRect/toRadius are the endpoints of the current spotlight move.
     * setSpot writes the interpolated shape into spotRect and spotRadius. decorationAlpha (0..1)
     * fades the rings and the tap marker separately from the cutout.
     */
    internal var hasSpotlight = false
    internal var fromRadius = 0f
    internal var toRadius = 0f
    internal var spotRadius = 0f
    internal var decorationAlpha = 0f
    private var pulse = 0f
    internal var tapPoint: PointF? = null
    internal var spotlightAnimator: ValueAnimator? = null
    /**
     * Drives a 1.8-second cycle shared by the expanding outline ring and the tap marker. Frames
     * are requested only while a spotlight exists.
     */
    private val pulseAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 1_800L
        repeatCount = ValueAnimator.INFINITE
        interpolator = null
        addUpdateListener {
            pulse = it.animatedValue as Float
            if (hasSpotlight) invalidate()
        }
    }

    init {
        setWillNotDraw(false)
        // The hardware layer gives the view its own offscreen buffer. Without it, the CLEAR cutout
        // could erase more than this view's own pixels instead of revealing what lies behind.
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
        isClickable = true
        isFocusable = true
    }

    // Public state

    fun setBackdrop(bitmap: Bitmap?) {
        // The view takes ownership of the bitmap it is given. The previous bitmap is recycled
        // unless the same instance is passed again, so callers must not reuse a bitmap they have
        // replaced.
        val current = backdrop
        if (current != null && current !== bitmap) current.recycle()
        backdrop = bitmap
        invalidate()
    }

    fun setAccentColor(@ColorInt color: Int) {
        accentColor = color
        invalidate()
    }

    fun animateBackdrop(
        target: Float,
        durationMs: Long,
        delayMs: Long = 0L,
        onEnd: (() -> Unit)? = null,
    ) {
        // Starts from the current progress, so a new call continues from wherever an earlier fade
        // has reached. onEnd is attached only when a callback is supplied.
        backdropAnimator?.cancel()
        backdropAnimator = ValueAnimator.ofFloat(backdropProgress, target).apply {
            duration = durationMs
            startDelay = delayMs
            interpolator = FastOutSlowInInterpolator()
            addUpdateListener { backdropProgress = it.animatedValue as Float }
            if (onEnd != null) {
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        onEnd()
                    }
                })
            }
            start()
        }
    }

    fun animateAura(target: Float, durationMs: Long) {
        ValueAnimator.ofFloat(auraProgress, target).apply {
            duration = durationMs
            interpolator = FastOutSlowInInterpolator()
            addUpdateListener { auraProgress = it.animatedValue as Float }
            start()
        }
    }

    /**
     * Handles three cases: hiding (null or empty rect), first appearance, and moving an existing
     * spotlight. The tap marker is kept only for non-animated calls.
     */
    fun setSpotlight(rect: RectF?, corner: Float, animate: Boolean, tap: PointF? = null) {
        tapPoint = if (animate) null else tap
        val durationMs = 620L
        // Only one spotlight animator may write spotRect, radii and decorationAlpha at a time.
        if (rect != null && rect.width() > 0f && rect.height() > 0f) spotlightAnimator?.removeAllListeners()
        spotlightAnimator?.cancel()
        if (rect == null || rect.width() <= 0f || rect.height() <= 0f) {
            // Hides at once when nothing is showing or no animation is wanted. Otherwise the code
            // below shrinks the current spot away.
            if (!hasSpotlight || !animate) {
                hasSpotlight = false
                spotRadius = 0f
                decorationAlpha = 0f
                invalidate()
                return
            }
            // spotRect is a copy target because setSpot rewrites it on every frame.
            val from = RectF(spotRect)
            val fromCorner = spotRadius
            val startAlpha = decorationAlpha
            // Interpolates toward an all-zero rect, so the spot shrinks toward the view's top-left
            // corner. For example, from (100,200,300,400), t=0.5 gives (50,100,150,200).
            spotlightAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = durationMs
                interpolator = FastOutSlowInInterpolator()
                addUpdateListener {
                    val t = it.animatedValue as Float
                    setSpot(t)
                    decorationAlpha = lerp(startAlpha, 0f, t)
                    // The aura retreats together with the cutout
                    auraProgress = auraProgress.coerceAtMost(1f - t)
                    invalidate()
                }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        hasSpotlight = false
                        spotRadius = 0f
                        auraProgress = 0f
                    }
                })
            }
            // hasSpotlight stays true until the shrink finishes, so every frame still draws the
            // cutout.
            hasSpotlight = true
            fromRect.set(from)
            toRect.setEmpty()
            fromRadius = fromCorner
            toRadius = 0f
            spotlightAnimator?.start()
            return
        }

        // On first appearance, from and to are equal, so setSpot(1f) places the hole immediately.
        // When animated, only the decorations fade in, after an 80 ms delay.
        if (!hasSpotlight) {
            hasSpotlight = true
            fromRect.set(rect)
            toRect.set(rect)
            fromRadius = corner
            toRadius = corner
            setSpot(1f)
            decorationAlpha = if (animate) 0f else 1f
            if (animate) {
                val startAlpha = decorationAlpha
                spotlightAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
                    duration = durationMs
                    startDelay = 80
                    interpolator = FastOutSlowInInterpolator()
                    addUpdateListener {
                        setSpot(it.animatedValue as Float)
                        decorationAlpha = lerp(startAlpha, 1f, it.animatedFraction.coerceAtMost(1f))
                        invalidate()
                    }
                    start()
                }
            }
            invalidate()
            return
        }

        // The move starts from the current interpolated shape rather than the last target, so
        // retargeting mid-flight does not jump.
        fromRect.set(spotRect)
        fromRadius = spotRadius
        toRect.set(rect)
        toRadius = corner
        val startAlpha = decorationAlpha
        spotlightAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = durationMs
            interpolator = FastOutSlowInInterpolator()
            addUpdateListener {
                setSpot(it.animatedValue as Float)
                decorationAlpha = lerp(startAlpha, 1f, it.animatedFraction.coerceAtMost(1f))
                invalidate()
            }
            start()
        }
    }

    /**
     * Linear interpolation, for example lerp(10, 30, 0.25) = 15.
     */
    private fun lerp(from: Float, to: Float, progress: Float) = from + ((to - from) * progress)

    private fun setSpot(progress: Float) {
        spotRect.set(
            lerp(fromRect.left, toRect.left, progress),
            lerp(fromRect.top, toRect.top, progress),
            lerp(fromRect.right, toRect.right, progress),
            lerp(fromRect.bottom, toRect.bottom, progress),
        )
        // Clamped so that a negative corner radius never reaches drawRoundRect.
        spotRadius = lerp(fromRadius, toRadius, progress).coerceAtLeast(0f)
    }

    fun drawAuraBlob(
        canvas: Canvas,
        x: Float,
        y: Float,
        radius: Float,
        @ColorInt color: Int,
        opacity: Float,
    ) {
        // For example, opacity 0.55 with auraProgress 0.5 gives alpha 70. The gradient fades from
        // that alpha to transparent at the radius and is rebuilt on every call.
        val alpha = (255f * opacity * auraProgress).toInt().coerceIn(0, 255)
        auraPaint.shader = RadialGradient(
            x,
            y,
            radius,
            intArrayOf(ColorUtils.setAlphaComponent(color, alpha), Color.TRANSPARENT),
            null,
            Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(x, y, radius, auraPaint)
    }

    // Draw

    override fun dispatchDraw(canvas: Canvas) {
        val progress = backdropProgress
        if (progress > 0f) {
            val alpha = (progress * 255).toInt()
            val bitmap = backdrop
            if (bitmap != null && !bitmap.isRecycled) {
                backdropPaint.alpha = alpha
                val w = width
                val h = height
                backdropDst.set(0, 0, w, h)
                canvas.drawBitmap(bitmap, null, backdropDst, backdropPaint)
                // With a bitmap, the tint tops out at alpha 120 as a lighter wash. Without one, a
                // plain black scrim up to alpha 190 stands in for it.
                tintPaint.color = Color.argb((progress * 120).toInt(), 6, 8, 14)
            } else {
                tintPaint.color = Color.argb((progress * 190).toInt(), 0, 0, 0)
            }
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), tintPaint)
        }

        // The width check skips drawing before layout, when blob positions and radii would be
        // zero.
        if (auraProgress > 0f && width != 0) {
            // One full phase turn per aura cycle. Each blob wobbles around a fixed anchor: the
            // first stays within 0.25w ± 0.10w and 0.28h ± 0.06h, and the second within 0.80w ±
            // 0.08w and 0.70h ± 0.07h.
            val phase = (auraTime * 2.0 * PI).toFloat()
            val maxDimension = max(width, height).toFloat()
            drawAuraBlob(
                canvas,
                x = width * (0.25f + 0.10f * sin(phase)),
                y = height * (0.28f + 0.06f * cos(1.3f * phase)),
                radius = maxDimension * 0.55f,
                color = accentColor,
                opacity = 0.55f,
            )
            drawAuraBlob(
                canvas,
                x = width * (0.80f + 0.08f * cos(phase * 0.8f)),
                y = height * (0.70f + 0.07f * sin(phase * 1.1f)),
                radius = maxDimension * 0.50f,
                color = ColorUtils.blendARGB(accentColor, Color.WHITE, 0.35f),
                opacity = 0.40f,
            )
        }

        // The hole is drawn after the backdrop and aura, so it erases both, and before the
        // children, so they still draw inside it.
        if (hasSpotlight && spotRect.width() > 0f) {
            canvas.drawRoundRect(spotRect, spotRadius, spotRadius, clearPaint)
            if (decorationAlpha > 0f) {
                // Seven strokes step outward 2.2 dp apart, with alpha falling linearly. Layer 1
                // gets 70 × 7/8 ≈ 61 and layer 7 gets 70 × 1/8 ≈ 8, both scaled by
                // decorationAlpha.
                val layers = 7
                for (layer in 1..layers) {
                    val inset = layer * 2.2f * density
                    val alpha = (70f * (1f - layer / (layers + 1f)) * decorationAlpha).toInt()
                    glowPaint.strokeWidth = 2.4f * density
                    glowPaint.color = ColorUtils.setAlphaComponent(accentColor, alpha)
                    canvas.drawRoundRect(
                        spotRect.left - inset,
                        spotRect.top - inset,
                        spotRect.right + inset,
                        spotRect.bottom + inset,
                        spotRadius + inset,
                        spotRadius + inset,
                        glowPaint,
                    )
                }
                // On each cycle the outline grows up to 22 dp beyond the hole while its alpha
                // falls from 200 to 0.
                val expansion = 22f * density * pulse
                glowPaint.strokeWidth = 1.5f * density
                glowPaint.color = ColorUtils.setAlphaComponent(
                    ColorUtils.blendARGB(accentColor, Color.WHITE, 0.40f),
                    ((1f - pulse) * 200 * decorationAlpha).toInt(),
                )
                canvas.drawRoundRect(
                    spotRect.left - expansion,
                    spotRect.top - expansion,
                    spotRect.right + expansion,
                    spotRect.bottom + expansion,
                    spotRadius + expansion,
                    spotRadius + expansion,
                    glowPaint,
                )

                tapPoint?.let { tap ->
                    val touchPulse = if (pulse < 0.30f) {
                        sin(pulse / 0.30f * PI).toFloat()
                    } else {
                        0f
                    }
                    val tapRadius = (1f - touchPulse * 0.22f) * (11f * density)
                    tapFillPaint.color = Color.argb((110 * decorationAlpha).toInt(), 255, 255, 255)
                    canvas.drawCircle(tap.x, tap.y, tapRadius, tapFillPaint)
                    tapStrokePaint.strokeWidth = 1.5f * density
                    tapStrokePaint.color = Color.argb((230 * decorationAlpha).toInt(), 255, 255, 255)
                    canvas.drawCircle(tap.x, tap.y, tapRadius, tapStrokePaint)
                    // After 15% of the cycle, a ripple grows 18 dp outward from the dot while
                    // fading from alpha 170 to 0. Its progress is remapped to 0..1 over the rest
                    // of the cycle.
                    if (pulse > 0.15f) {
                        val progress = (pulse - 0.15f) / 0.85f
                        tapStrokePaint.color = Color.argb(
                            ((1f - progress) * 170 * decorationAlpha).toInt(),
                            255,
                            255,
                            255,
                        )
                        canvas.drawCircle(
                            tap.x,
                            tap.y,
                            tapRadius + (18f * density * progress),
                            tapStrokePaint,
                        )
                    }
                }
            }
        }

        // Children are drawn last, on top of the backdrop, the aura and the cutout.
        super.dispatchDraw(canvas)
    }

    // Lifecycle

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        auraAnimator.start()
        pulseAnimator.start()
    }

    override fun onDetachedFromWindow() {
        // All animators are stopped so that none updates a detached view. The backdrop is recycled
        // here because the view owns it.
        auraAnimator.cancel()
        pulseAnimator.cancel()
        spotlightAnimator?.cancel()
        backdrop?.recycle()
        backdrop = null
        super.onDetachedFromWindow()
    }

    /**
     * Returning true swallows every touch, so nothing beneath the overlay receives it.
     */
    override fun onTouchEvent(event: MotionEvent) = true

    /** Damped spring curve that overshoots and settles at 1. */
    object SpringInterpolator : TimeInterpolator {
        /**
         * Starts at 0, overshoots, then oscillates with decaying amplitude. Input 0.33 gives about
         * 1.117, and input 1 gives about 1.0015.
         */
        override fun getInterpolation(input: Float): Float =
            1f - (exp(-6.5f * input) * cos(input * 9.5f))
    }

    companion object {
        /** Moves [view] vertically along a single sine bump, then holds it at rest until the end. */
        fun playNudge(view: View, amplitude: Float) {
            val bumpMs = 400L
            val totalMs = 700L
            ValueAnimator.ofFloat(0f, 1f).apply {
                duration = totalMs
                addUpdateListener {
                    val t = it.animatedValue as Float
                    // The bump covers the animated values up to 400/700 ≈ 0.571. Full amplitude is
                    // reached at half that, and after the bump the view rests at translation 0.
                    val bumpEnd = bumpMs.toFloat() / totalMs
                    view.translationY = if (t <= bumpEnd) {
                        amplitude * sin(t / bumpEnd * PI).toFloat()
                    } else {
                        0f
                    }
                }
                start()
            }
        }
    }
}
