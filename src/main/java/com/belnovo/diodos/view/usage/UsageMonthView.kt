/*
 * Draws one bar per day of the month, scaled to the largest value up to today, and shows later
 * days as dots. A user picks a day by tapping or by dragging sideways. Touch handling maps x
 * positions through indexAt, which uses the same barGeometry as onDraw, so each pick lines up with
 * a drawn bar. Every selection change goes through select, which updates selected, fires haptics
 * and onScrub, and redraws. A tap's selection is cleared later by the posted clear runnable.
 */
package com.belnovo.diodos.view.usage

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.core.graphics.ColorUtils
import kotlin.math.max

/**
 * 月度用量视图——按天的柱状图·今日选中·均值虚线·可左右滑寻。
 *
 * [days] 为每天用量，[today] 是本月第几天（之后的未来天只画小圆点）。
 * 滑寻返回选中索引；未选中时画日均虚线，底部画 1/8/15/22/末 日刻度。
 */
class UsageMonthView(context: Context) : UsageInkView(context, null) {

    var days: List<Long> = emptyList()
        set(value) { field = value; invalidate() }
    var today: Int = 1
        set(value) { field = value; invalidate() }
    /**
     * Changed only through select, so the callback and haptics stay in step with this value.
     */
    var selected: Int? = null
        private set
    /**
     * Receives the new day index on each change, or null when the selection is dropped.
     */
    var onScrub: ((Int?) -> Unit)? = null
    var showDayLabels = false
        set(value) { field = value; invalidate() }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val dash = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val rect = RectF()
    /**
     * Posted after a tap to drop the selection 2.5 s later; it is removed on a new touch and on
     * detach.
     */
    private val clear = Runnable { select(null) }
    private var downX = 0f
    private var downY = 0f
    private var scrubbing = false
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    /**
     * Space kept at the bottom for day numbers; bars stand on height minus this.
     */
    private val labelHeight: Float get() = if (showDayLabels) sp(context, 15f) else 0f

    private fun select(value: Int?) {
        // Passing the same value does nothing, so haptics and onScrub fire only on a real change.
        if (value == selected) return
        selected = value
        if (value != null) performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        onScrub?.invoke(value)
        invalidate()
    }

    fun indexAt(x: Float): Int? {
        if (days.isEmpty()) return null
        val (gap, barW) = barGeometry()
        val i = (x / (barW + gap)).toInt()
        val max = days.size - 1
        // Clamps past the last bar and past today, so future days can't be picked. For example,
        // with a bar pitch of 10 px, x=95 gives 9, but with today=5 it becomes 4.
        return i.coerceIn(0, max).coerceAtMost(today - 1).coerceAtLeast(0)
    }

    /** 柱间距与柱宽（间距随 [showDayLabels] 变化）。 */
    fun barGeometry(): Pair<Float, Float> {
        val gap = dp(context, if (showDayLabels) 2.4f else 1.6f)
        // Gaps sit only between bars, and coerceAtLeast(1) keeps an empty list from dividing by
        // zero. For example, width 310 with 31 days and gap 2 gives (310-60)/31 ≈ 8.06 per bar.
        val barW = (width - gap * (days.size.coerceAtLeast(1) - 1)) / days.size.coerceAtLeast(1)
        return gap to barW
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(clear)
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        if (days.isEmpty()) return
        val (ink, inkSoft) = ink()
        val (gap, barW) = barGeometry()
        val baseY = height - labelHeight
        val actual = days.take(today.coerceIn(0, days.size))
        // Scaled by the days up to today only, and floored at 1 so an all-zero month doesn't
        // divide by zero.
        val maxValue = max(1L, actual.maxOrNull() ?: 0L)
        val minBar = dp(context, 3f)
        val radius = (barW / 2f).coerceAtMost(dp(context, 3f))
        val sel = selected

        days.forEachIndexed { i, value ->
            val day = i + 1
            val x = i * (barW + gap)
            if (day > today) {
                paint.color = ColorUtils.setAlphaComponent(ink, 75)
                canvas.drawCircle(x + barW / 2f, baseY - dp(context, 1.5f), dp(context, 1.3f), paint)
            } else {
                // Zero-use days still get a minBar stub so they stay visible.
                val barH = max(minBar, baseY * (value.toFloat() / maxValue))
                val emphasized = if (sel != null) i == sel else day == today
                // With a selection, only the selected bar is full strength and the others fade to
                // 0x5A. Otherwise today is emphasised and the others use 0x8C.
                paint.color = ColorUtils.setAlphaComponent(ink, if (emphasized) 0xFF else if (sel != null) 0x5A else 0x8C)
                rect.set(x, baseY - barH, x + barW, baseY)
                canvas.drawRoundRect(rect, radius, radius, paint)
            }
        }

        // 日均虚线
        if (sel == null && actual.isNotEmpty() && actual.sum() > 0) {
            // Averages the days up to today, and is drawn only when nothing is selected.
            val avg = actual.sum().toFloat() / actual.size
            val avgY = baseY - (avg / maxValue * baseY)
            dash.color = ColorUtils.setAlphaComponent(ink, 0x80)
            dash.strokeWidth = dp(context, 1f)
            dash.pathEffect = DashPathEffect(floatArrayOf(dp(context, 2f), dp(context, 3f)), 0f)
            canvas.drawLine(0f, avgY, width.toFloat(), avgY, dash)
        }

        // 日刻度
        if (showDayLabels) {
            textPaint.textSize = sp(context, 10f)
            // distinct drops a repeated tick when the month length equals one of the fixed days.
            for (d in listOf(1, 8, 15, 22, days.size).distinct()) {
                val idx = d - 1
                val raw = idx * (barW + gap) + barW / 2f
                val half = textPaint.measureText(d.toString()) / 2f
                // Keeps the label inside the view so the end labels aren't clipped.
                val x = raw.coerceIn(half, width - half)
                val highlight = (sel == idx) || (sel == null && d == today)
                textPaint.color = ColorUtils.setAlphaComponent(inkSoft, if (highlight) 0xFF else 0x96)
                textPaint.typeface = if (highlight) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                canvas.drawText(d.toString(), x, height - dp(context, 2f), textPaint)
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (days.isEmpty()) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A new touch cancels any pending auto-clear from an earlier tap.
                removeCallbacks(clear)
                downX = event.x
                downY = event.y
                scrubbing = false
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = kotlin.math.abs(event.x - downX)
                val dy = kotlin.math.abs(event.y - downY)
                // A mostly vertical drag before scrubbing starts is handed back to the parent so
                // it can scroll.
                if (!scrubbing && dy > touchSlop && dy > dx) {
                    parent?.requestDisallowInterceptTouchEvent(false)
                    return false
                }
                if (!scrubbing && dx > touchSlop) {
                    scrubbing = true
                    // Stops the parent from taking the gesture once horizontal scrubbing begins.
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                if (scrubbing) select(indexAt(event.x))
                return true
            }
            MotionEvent.ACTION_UP -> {
                // A tap's selection lingers briefly and then clears, while a finished scrub clears
                // at once.
                if (!scrubbing) {
                    select(indexAt(event.x))
                    postDelayed(clear, 2500L)
                } else {
                    select(null)
                }
                scrubbing = false
                parent?.requestDisallowInterceptTouchEvent(false)
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                scrubbing = false
                select(null)
                return true
            }
        }
        return true
    }
}
