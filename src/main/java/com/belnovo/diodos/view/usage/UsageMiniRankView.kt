/*
 * Draws a scrollable ranked list in which each row shows an icon, a truncated label and a
 * right-aligned byte size, with an optional bar scaled against the largest value and the inherited
 * reveal fraction. Only rows inside the visible scroll window are drawn. Touch handling scrolls
 * with scrollTo and uses an OverScroller for flings, and every offset is clamped to maxScroll.
 * Horizontal swipes and pulls against an edge go to ancestors, and a tap becomes a click on the
 * nearest ancestor that has a click listener.
 */
package com.belnovo.diodos.view.usage

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.widget.OverScroller
import androidx.core.graphics.ColorUtils
import kotlin.math.abs

class UsageMiniRankView(context: Context) : UsageInkView(context) {

    /**
     * One ranked entry; onDraw uses icon first, then emoji, then an accent-tinted placeholder box.
     */
    data class Row(
        val label: String,
        val value: Long,
        /** 已就绪的图标（节点图标/软件图标） */
        val icon: Drawable? = null,
        /** 无图标时的 emoji 字形 */
        val emoji: String? = null,
        /** 软件图标：铺满图标框，不画底板 */
        val appIcon: Boolean = false,
        /** 网络图标地址 */
        val iconUrl: String? = null,
        val iconKey: String? = null,
    )

    var rows: List<Row> = emptyList()
        set(value) {
            field = value
            /**
             * A shorter list can lower maxScroll below the current offset, so the offset is
             * clamped before redrawing.
             */
            scrollTo(0, scrollY.coerceIn(0, maxScroll()))
            invalidate()
        }

    /** 图标底板颜色；为空时用半透明白 */
    var iconPlate: Int? = null

    /** 是否绘制底部进度条 */
    var showBars = true

    private val rowH = dp(context, 27f)
    private val topGap = dp(context, 4f)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    private val scroller = OverScroller(context)
    private val config = ViewConfiguration.get(context)

    init {
        setVerticalFadingEdgeEnabled(true)
        setFadingEdgeLength(dp(context, 18f).toInt())
    }

    /**
     * Content height is every row plus the top gap. For example, 10 rows of 54 px plus 8 px in a
     * 300 px view allow 248 px of scroll, and content that fits gives 0.
     */
    fun maxScroll(): Int =
        (rows.size * rowH + topGap).toInt().minus(height).coerceAtLeast(0)

    /**
     * The top fade reaches full strength over the first row height of scrolling, and the bottom
     * fade thins over the last row before the end.
     */
    override fun getTopFadingEdgeStrength() = (scrollY / rowH).coerceIn(0f, 1f)
    override fun getBottomFadingEdgeStrength() =
        ((maxScroll() - scrollY) / rowH).coerceIn(0f, 1f)

    override fun computeVerticalScrollRange() = (rows.size * rowH + topGap).toInt()
    override fun computeVerticalScrollExtent() = height
    override fun computeVerticalScrollOffset() = scrollY

    override fun computeScroll() {
        if (scroller.computeScrollOffset()) {
            // Fling positions are clamped because rows may shrink while the fling runs.
            scrollTo(0, scroller.currY.coerceIn(0, maxScroll()))
            postInvalidateOnAnimation()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        scrollTo(0, scrollY.coerceIn(0, maxScroll()))
    }

    override fun onDraw(canvas: Canvas) {
        if (rows.isEmpty()) return
        val (accent, emojiColor) = ink()
        val box = dp(context, 20f)
        // The maximum is floored at 1 so an all-zero list divides safely and draws empty bars.
        val max = rows.maxOf { it.value }.coerceAtLeast(1L)
        // Visible rows come from the scroll window. For example, scrollY 100, height 300, topGap 8
        // and rowH 54 give rows 1 through 7, and last is capped at the final index.
        val first = ((scrollY - topGap) / rowH).toInt().coerceAtLeast(0)
        val last = (((scrollY + height - topGap) / rowH).toInt())
            .coerceAtMost(rows.size - 1)
        for (i in first..last) {
            val row = rows[i]
            val top = topGap + i * rowH
            val cy = top + dp(context, 11f)
            rect.set(0f, cy - box / 2, box, cy + box / 2)
            val icon = row.icon
            // Branch order sets priority: a drawable wins over an emoji, and the tinted box
            // appears only when both are missing; app icons fill the box with no plate.
            when {
                icon != null && row.appIcon -> {
                    icon.setBounds(rect.left.toInt(), rect.top.toInt(), rect.right.toInt(), rect.bottom.toInt())
                    icon.draw(canvas)
                }
                icon != null -> {
                    // 底板 + 3dp 内边距
                    paint.color = iconPlate ?: Color.argb(235, 255, 255, 255)
                    canvas.drawRoundRect(rect, dp(context, 6f), dp(context, 6f), paint)
                    val pad = dp(context, 3f).toInt()
                    icon.setBounds(
                        rect.left.toInt() + pad, rect.top.toInt() + pad,
                        rect.right.toInt() - pad, rect.bottom.toInt() - pad,
                    )
                    icon.draw(canvas)
                }
                row.emoji != null -> {
                    textPaint.textSize = sp(context, 15f)
                    textPaint.textAlign = Paint.Align.CENTER
                    textPaint.typeface = Typeface.DEFAULT
                    textPaint.color = emojiColor
                    // Subtracting half of ascent plus descent puts the glyph's visual middle on cy
                    // instead of its baseline.
                    val fo = textPaint.fontMetrics
                    canvas.drawText(
                        row.emoji, rect.centerX(),
                        cy - (fo.ascent + fo.descent) / 2f, textPaint,
                    )
                }
                else -> { // 兜底：主色浅底
                    paint.color = ColorUtils.setAlphaComponent(accent, 40)
                    canvas.drawRoundRect(rect, dp(context, 6f), dp(context, 6f), paint)
                }
            }

            val labelX = rect.right + dp(context, 8f)
            textPaint.textSize = sp(context, 12.5f)
            textPaint.typeface = Typeface.DEFAULT_BOLD
            textPaint.color = emojiColor
            textPaint.textAlign = Paint.Align.RIGHT
            // The value is measured in bold before the label is fitted so its width can be
            // reserved; both baselines rise slightly when bars are shown to leave room beneath.
            val valueStr = UsageFormat.bytes(row.value, compact = true)
            val valueW = textPaint.measureText(valueStr)
            canvas.drawText(valueStr, width.toFloat(),
                cy + textPaint.textSize / 3 - if (showBars) dp(context, 2f) else 0f, textPaint)

            textPaint.textAlign = Paint.Align.LEFT
            textPaint.typeface = Typeface.DEFAULT
            val labelW = width - labelX - valueW - dp(context, 6f)
            var label = row.label
            if (textPaint.measureText(label) > labelW) {
                // Characters are dropped until the label plus the ellipsis fits; if nothing fits,
                // only the ellipsis remains.
                while (label.isNotEmpty() && textPaint.measureText("$label…") > labelW) {
                    label = label.dropLast(1)
                }
                label += "…"
            }
            canvas.drawText(label, labelX, cy + textPaint.textSize / 3 - if (showBars) dp(context, 2f) else 0f, textPaint)

            if (showBars) {
                val barTop = cy + dp(context, 7f)
                val barH = dp(context, 2.5f).toFloat()
                paint.color = ColorUtils.setAlphaComponent(accent, 50)
                rect.set(labelX, barTop, width.toFloat(), barTop + barH)
                canvas.drawRoundRect(rect, barH, barH, paint)
                paint.color = accent
                // Fill width is the value's share of the largest value times reveal. For example,
                // 30 of 120 across a 200 px track reaches 50 px past labelX once reveal is 1.
                val fill = labelX + (width - labelX) * (row.value.toFloat() / max) * reveal
                rect.set(labelX, barTop, fill, barTop + barH)
                canvas.drawRoundRect(rect, barH, barH, paint)
            }
        }
    }

    // —— 触摸拖动 ——
    private var lastY = 0f
    private var downX = 0f
    private var downY = 0f
    private var dragging = false
    private var handedOff = false
    private var velocity: VelocityTracker? = null

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false when nothing can scroll lets the parent receive the whole gesture.
        if (maxScroll() == 0) return false // 不可滚动：交给父容器
        // The tracker is obtained lazily and fed every event so the release velocity covers the
        // full drag; it is recycled on up or cancel.
        if (velocity == null) velocity = VelocityTracker.obtain()
        velocity?.addMovement(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (!scroller.isFinished) scroller.abortAnimation()
                lastY = event.y
                downX = event.x
                downY = event.y
                dragging = false
                handedOff = false
                // Blocking interception at down keeps the parent from taking the gesture before
                // its direction is known.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val dy = event.y - downY
                if (!dragging) {
                    val dx = event.x - downX
                    // A mostly horizontal move beyond the touch slop hands the gesture back to the
                    // parent.
                    if (abs(dx) > config.scaledTouchSlop && abs(dx) > abs(dy)) {
                        parent?.requestDisallowInterceptTouchEvent(false)
                        handedOff = true
                        return false // 横滑让给父容器
                    }
                    if (abs(dy) > config.scaledTouchSlop) {
                        // 已在边界上的滚动方向：不抢，让给祖先容器滚
                        if ((scrollY <= 0 && dy > 0) || (scrollY >= maxScroll() && dy < 0)) {
                            parent?.requestDisallowInterceptTouchEvent(false)
                            handedOff = true
                            return false
                        }
                        dragging = true
                        // Resetting lastY here keeps the slop distance from being applied as a
                        // jump on the first drag step.
                        lastY = event.y
                    }
                }
                if (dragging) {
                    // Moving the finger up gives a positive delta, which increases scrollY.
                    val delta = (lastY - event.y).toInt()
                    lastY = event.y
                    scrollTo(0, (scrollY + delta).coerceIn(0, maxScroll()))
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    velocity?.computeCurrentVelocity(1000, config.scaledMaximumFlingVelocity.toFloat())
                    // Velocity is negated because the content offset moves against the finger;
                    // flings slower than the minimum velocity just stop.
                    val vy = -(velocity?.yVelocity ?: 0f).toInt()
                    if (abs(vy) > config.scaledMinimumFlingVelocity) {
                        scroller.fling(0, scrollY, 0, vy, 0, 0, 0, maxScroll())
                        postInvalidateOnAnimation()
                    }
                } else if (event.actionMasked == MotionEvent.ACTION_UP && !handedOff) {
                    // 无拖动的抬起 = 点击；向上找带点击监听的祖先触发它
                    var p: View? = parent as? View
                    // A release without dragging counts as a tap and goes to the nearest ancestor
                    // that has a click listener; if none is found, nothing happens.
                    while (p != null && !p.hasOnClickListeners()) {
                        p = p.parent as? View
                    }
                    p?.performClick()
                }
                dragging = false
                velocity?.recycle()
                velocity = null
                // Interception is allowed again so later gestures start normally.
                parent?.requestDisallowInterceptTouchEvent(false)
            }
        }
        return true
    }

}
