/*
 * A pill-shaped horizontal selector that lays out one equal-width text label per item and draws a
 * highlighted thumb behind the selected one. A mode is chosen once from shared preferences. In the
 * plain mode, a ValueAnimator tweens the thumb's pixel edges. In the "liquid" mode, onDraw steps
 * springs for position, press and scale on every frame, and the control handles touches itself.
 * While the liquid thumb is pressed, dispatchDraw hands it to a LiquidSegmentLens, and a callback
 * repaints the track, the resting thumb and the labels for it. Call setItems before select;
 * onSelected fires after selected and the label styles are updated.
 */
package com.belnovo.diodos.view.usage

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.os.SystemClock
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.animation.PathInterpolator
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils

import com.belnovo.diodos.activity.UsageActivity
import com.belnovo.diodos.design.view.LiquidSegmentLens
import com.belnovo.diodos.design.view.LiquidSwitchMotion
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ThemeManager

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt

class PillSegmentedControl(context: UsageActivity) : LinearLayout(context, null) {

    private val density = resources.displayMetrics.density
    private val surface = ContextCompat.getColor(context, R.color.settings_card_background)
    private val thumbColor: Int = run {
        val isDark = ThemeManager.getCurrentIsDarkMode(context)
        if (isDark) 0xff48484a.toInt() else 0xffebebed.toInt()
    }
    private val strokeColor = if (ThemeManager.getCurrentIsDarkMode(context)) 0x1fffffff else 0x14000000
    private val textColor = ContextCompat.getColor(context, R.color.settings_item_text)
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = density * 0.8f
    }
    private val rect = RectF()
    /**
     * Serves as both the padding on every side and the gap between the track edge and the thumb:
     * 4dp, so 8px at density 2.
     */
    private val inset = 4 * density

    /**
     * Used only in the plain mode. A thumbRight of 0 means the edges have never been placed, so
     * the first select snaps instead of animating.
     */
    private var animator: ValueAnimator? = null
    private var thumbLeft = 0f
    private var thumbRight = 0f

    /**
     * Read once at construction, so a later preference change only affects controls created after
     * it.
     */
    private val liquid: Boolean = context.getSharedPreferences("app_settings", android.content.Context.MODE_PRIVATE).run {
        getBoolean("navigation_advanced_material", false) && getString("navigation_material_effect", "gaussian") == "liquid"
    }
    /**
     * Position is measured in segment units (0 is the first slot, 1 the second). While dragging,
     * the target may overshoot to between -0.15 and childCount-0.85.
     */
    private val position = LiquidSwitchMotion.Spring(0f, 600f, 0.82f, 1)
    private val press = LiquidSwitchMotion.Spring(0f, 1000f, 1f, 1)
    private val scaleX = LiquidSwitchMotion.Spring(1f, 250f, 0.6f, 1)
    private val scaleY = LiquidSwitchMotion.Spring(1f, 250f, 0.7f, 1)
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private var tracking = false
    private var onThumb = false
    private var releasing = false
    private var dragging = false
    private var downX = 0f
    private var downY = 0f
    private var downPosition = 0f
    /**
     * -1 means no slot has ticked yet in this drag, so the first slot reached always gives haptic
     * feedback.
     */
    private var hoverIndex = -1
    /**
     * 0 means there is no previous frame, and the next step then uses 1/60 s.
     */
    private var lastFrame = 0L
    private val glassThumb = RectF()
    private var lens: LiquidSegmentLens? = null
    /**
     * Once true, it is never cleared, so the solid thumb is drawn from then on.
     */
    private var lensFailed = false

    var onSelected: ((Int) -> Unit)? = null
    var selected = 0
        private set

    init {
        orientation = HORIZONTAL
        // LinearLayout skips onDraw by default, and the track and thumb are painted there.
        setWillNotDraw(false)
        val padding = inset.toInt()
        setPadding(padding, padding, padding, padding)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (liquid) {
            // The stretched glass thumb may draw outside the control's bounds
            (parent as? android.view.ViewGroup)?.run {
                clipChildren = false
                clipToPadding = false
            }
        }
    }

    override fun onDetachedFromWindow() {
        // Releases the lens's display lists and bitmap; dropping the reference makes the next
        // press build a fresh lens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) lens?.let {
            it.node.discardDisplayList()
            it.highlightNode.discardDisplayList()
            it.bitmap = null
            it.bitmapCanvas = null
            it.failed = false
        }
        lens = null
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        drawTrack(canvas)
        if (liquid) {
            // With animator durations turned off, every spring jumps to its resting value, so
            // nothing animates and no further frames are requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ValueAnimator.areAnimatorsEnabled()) {
                position.snap(position.target)
                press.snap(0f)
                scaleX.snap(1f)
                scaleY.snap(1f)
                releasing = false
            } else {
                val now = SystemClock.uptimeMillis()
                // Clamps the time step so a long pause does not cause a jump: a 100 ms gap is
                // stepped as 0.064 s.
                val frameSeconds = if (lastFrame == 0L) 1f / 60f else ((now - lastFrame) / 1000f).coerceIn(0f, 0.064f)
                lastFrame = now
                position.step(frameSeconds)
                // Once the thumb has nearly reached its slot, let the glass settle back
                if (releasing && abs(position.value - position.target) < 0.04f) {
                    releasing = false
                    press.target = 0f
                    scaleX.target = 1f
                    scaleY.target = 1f
                }
                press.step(frameSeconds)
                scaleX.step(frameSeconds)
                scaleY.step(frameSeconds)
                // When every spring is idle, frame requests stop and lastFrame resets, so the next
                // animation starts from the default step.
                if (!releasing && !position.moving && !press.moving && !scaleX.moving && !scaleY.moving) {
                    lastFrame = 0L
                } else {
                    postInvalidateOnAnimation()
                }
            }

            val thumb = restThumb()
            // Example: at velocity 3, stretchX = 1.12 × scaleX and stretchY = 0.94 × scaleY. The
            // extra stretch caps at 1.18 from velocity 4.5, and the squash caps at 0.92 from
            // velocity 4.
            val velocity = abs(position.velocity)
            // Fast movement stretches the thumb horizontally and squashes it vertically
            val stretchX = ((0.04f * velocity).coerceAtMost(0.18f) + 1f) * scaleX.value
            val stretchY = (1f - (velocity * 0.02f).coerceAtMost(0.08f)) * scaleY.value
            val centerX = thumb.centerX()
            val centerY = thumb.centerY()
            glassThumb.set(
                centerX - thumb.width() / 2f * stretchX,
                centerY - thumb.height() / 2f * stretchY,
                thumb.width() / 2f * stretchX + centerX,
                thumb.height() / 2f * stretchY + centerY
            )
            // While pressed, the lens draws the thumb in dispatchDraw instead
            if (press.value <= 0.001f || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || !isHardwareAccelerated || lensFailed) {
                drawSolidThumb(canvas, glassThumb, 1f)
            }
        } else {
            // The thumb is drawn only once its edges are known; the radius comes from the inner
            // height, so the ends are fully round.
            if (thumbRight > thumbLeft) {
                val radius = (height - inset * 2) / 2f
                rect.set(thumbLeft, inset, thumbRight, height - inset)
                fill.color = thumbColor
                canvas.drawRoundRect(rect, radius, radius, fill)
            }
        }
        super.onDraw(canvas)
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (!liquid || press.value <= 0.001f || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || !isHardwareAccelerated || lensFailed) return
        val pressProgress = press.value.coerceIn(0f, 1f)
        val shader = lens ?: LiquidSegmentLens(this).also { lens = it }
        // On failure, the flag is set and the view invalidated, so the next onDraw falls back to
        // the solid thumb.
        if (shader.failed || shader.owner.width <= 0 || shader.owner.height <= 0 || !canvas.isHardwareAccelerated) {
            lensFailed = true
            invalidate()
            return
        }
        // The lambda repaints the control's content into the lens's canvas: the track, the resting
        // thumb fading out as the press grows (at press 0.3 it has 70% alpha), and each label at
        // its own layout offset.
        shader.draw(canvas, glassThumb, pressProgress) { trackCanvas ->
            drawTrack(trackCanvas)
            drawSolidThumb(trackCanvas, restThumb(), 1f - pressProgress)
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                val restore = trackCanvas.save()
                trackCanvas.translate(child.left.toFloat(), child.top.toFloat())
                child.draw(trackCanvas)
                trackCanvas.restoreToCount(restore)
            }
        }
        if (shader.failed) {
            lensFailed = true
            invalidate()
        }
    }

    /**
     * Scales thumbColor's own alpha: 0.5 on an opaque colour gives 127.
     */
    fun drawSolidThumb(canvas: Canvas, thumb: RectF, alpha: Float) {
        if (alpha <= 0.001f || thumb.width() <= 0f) return
        fill.color = ColorUtils.setAlphaComponent(thumbColor, (Color.alpha(thumbColor) * alpha).toInt())
        canvas.drawRoundRect(thumb, thumb.height() / 2f, thumb.height() / 2f, fill)
    }

    fun drawTrack(canvas: Canvas) {
        val radius = height / 2f
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        fill.color = surface
        canvas.drawRoundRect(rect, radius, radius, fill)
        stroke.color = strokeColor
        // Inset by half the stroke width so the whole stroke stays inside the bounds. At density
        // 3, the 2.4px stroke is inset by 1.2px.
        rect.inset(stroke.strokeWidth / 2f, stroke.strokeWidth / 2f)
        canvas.drawRoundRect(rect, radius, radius, stroke)
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // In liquid mode, every touch is taken from the labels, so their click listeners never
        // fire and selection goes through onTouchEvent.
        return liquid || super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!liquid) return super.onTouchEvent(event)
        if (!isEnabled || childCount == 0) return false
        // A floor of 1 keeps the divisions below from dividing by zero.
        val segment = segmentWidth().coerceAtLeast(1f)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                downPosition = position.target
                dragging = false
                tracking = true
                // Finds the segment under the finger: with inset 8 and segment 100, x = 230 gives
                // floor(2.22) = 2. Only a press on the selected slot grabs the thumb.
                onThumb = floor((event.x - inset) / segment).toInt().coerceIn(0, childCount - 1) == selected
                if (onThumb) pressGlass()
            }
            MotionEvent.ACTION_MOVE -> {
                if (!tracking) return false
                val dx = event.x - downX
                val dy = event.y - downY
                // A mostly vertical gesture is left to the scrolling parent
                if (!dragging && abs(dy) > slop && abs(dy) > abs(dx)) {
                    cancelTracking()
                    return false
                }
                if (onThumb && (dragging || abs(dx) > slop)) {
                    if (!dragging) parent?.requestDisallowInterceptTouchEvent(true)
                    dragging = true
                    // The drag distance in segments is added to the start. With downPosition 1, dx
                    // 130 and segment 100, the target is 2.3, clamped to childCount-0.85.
                    position.target = (dx / segment + downPosition).coerceIn(-0.15f, childCount - 0.85f)
                    // The tick follows the nearest slot: 2.3 rounds to 2.
                    val index = position.target.roundToInt().coerceIn(0, childCount - 1)
                    if (index != hoverIndex) {
                        hoverIndex = index
                        performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                    }
                    // Resets the frame clock so the first step after the drag uses the default
                    // time step.
                    lastFrame = 0L
                    postInvalidateOnAnimation()
                }
            }
            MotionEvent.ACTION_UP -> {
                if (!tracking) return false
                // After a drag, the nearest slot wins; after a tap, the segment under the finger
                // wins.
                val index = if (dragging) {
                    position.target.roundToInt().coerceIn(0, childCount - 1)
                } else {
                    floor((event.x - inset) / segment).toInt().coerceIn(0, childCount - 1)
                }
                tracking = false
                parent?.requestDisallowInterceptTouchEvent(false)
                if (index != selected) {
                    // Tapping a different segment away from the thumb presses the glass now, so
                    // the move to it plays the squeeze and release.
                    if (!onThumb) pressGlass()
                    val wasDragging = dragging
                    selected = index
                    styleLabels()
                    if (!wasDragging) performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                    position.target = index.toFloat()
                    releasing = true
                    onSelected?.invoke(index)
                } else {
                    position.target = index.toFloat()
                    releasing = true
                }
                dragging = false
                hoverIndex = -1
                postInvalidateOnAnimation()
            }
            MotionEvent.ACTION_CANCEL -> cancelTracking()
        }
        return true
    }

    /**
     * Sends the thumb back to the selected slot and releases the glass without changing the
     * selection.
     */
    fun cancelTracking() {
        tracking = false
        dragging = false
        hoverIndex = -1
        parent?.requestDisallowInterceptTouchEvent(false)
        position.target = selected.toFloat()
        releasing = true
        postInvalidateOnAnimation()
    }

    fun pressGlass() {
        releasing = false
        press.target = 1f
        val trackHeight = (height - inset * 2).coerceAtLeast(1f)
        // Grows the thumb by 10dp in height and 12dp in width. At density 2 with a 60px track,
        // scaleY = 1 + 20/60 ≈ 1.33; with a 100px segment, scaleX = 1.24.
        scaleY.target = 10f * density / trackHeight + 1f
        scaleX.target = density * 12f / segmentWidth().coerceAtLeast(1f) + 1f
        lastFrame = 0L
        postInvalidateOnAnimation()
    }

    fun restThumb(): RectF {
        val segment = segmentWidth()
        // The position is clamped to real slots, so drag overshoot at the ends never moves the
        // resting thumb past them. Left = position × segment + inset.
        val left = position.value.coerceIn(0f, (childCount - 1).coerceAtLeast(0).toFloat()) * segment + inset
        return RectF(left, inset, segment + left, height - inset)
    }

    fun segmentWidth(): Float {
        // The width is split evenly after both insets: a 416px width with inset 8 and 4 children
        // gives 100px.
        return if (childCount == 0) 0f else (width - inset * 2) / childCount
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Keeps the plain thumb on the selected child after size changes, unless a tween is moving
        // it.
        if (animator?.isRunning != true) getChildAt(selected)?.let {
            thumbLeft = it.left.toFloat()
            thumbRight = it.right.toFloat()
        }
    }

    fun setItems(items: List<String>) {
        // Replaces all labels; the selected index is kept as it was.
        removeAllViews()
        items.forEachIndexed { index, label ->
            addView(TextView(context).apply {
                text = label
                textSize = 14f
                gravity = Gravity.CENTER
                setTextColor(textColor)
                minHeight = (34 * density).toInt()
                // These click listeners only reach select in the plain mode, because liquid mode
                // intercepts every touch.
                setOnClickListener { select(index) }
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        styleLabels()
    }

    fun styleLabels() {
        for (i in 0 until childCount) {
            (getChildAt(i) as TextView).typeface = if (i == selected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
    }

    fun select(index: Int, animated: Boolean = true, notify: Boolean = true) {
        // An out-of-range index is ignored, with no callback.
        if (index !in 0 until childCount) return
        val changed = index != selected
        selected = index
        styleLabels()
        // Passing notify = false restores a selection without haptic feedback or a callback.
        if (changed && notify) {
            performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            onSelected?.invoke(index)
        }
        if (!liquid) {
            val child = getChildAt(index)
            // A zero width means the child is not laid out yet; onLayout then places the thumb on
            // the selected child.
            if (child.width == 0) {
                requestLayout()
                return
            }
            val targetLeft = child.left.toFloat()
            val targetRight = child.right.toFloat()
            animator?.cancel()
            if (animated && thumbRight != 0f) {
                val fromLeft = thumbLeft
                val fromRight = thumbRight
                animator = ValueAnimator.ofFloat(0f, 1f).apply {
                    duration = 300L
                    // A cubic-bezier curve that starts fast and eases out.
                    interpolator = PathInterpolator(0.22f, 1f, 0.36f, 1f)
                    addUpdateListener { motion ->
                        val fraction = motion.animatedValue as Float
                        thumbLeft = fromLeft + (targetLeft - fromLeft) * fraction
                        thumbRight = fromRight + (targetRight - fromRight) * fraction
                        invalidate()
                    }
                    start()
                }
            } else {
                thumbLeft = targetLeft
                thumbRight = targetRight
                invalidate()
            }
        } else {
            // Before the first layout, there is no width to animate across, so the position snaps.
            if (animated && isLaidOut) {
                // While a finger is down, onTouchEvent already manages the press, so it is not
                // restarted here.
                if (changed && !tracking) pressGlass()
                position.target = index.toFloat()
                releasing = true
            } else {
                position.snap(index.toFloat())
            }
            lastFrame = 0L
            postInvalidateOnAnimation()
        }
    }
}
