/*
 * Segmented mode switch of the compact outbound card: a rounded track with one segment per item
 * and a thumb behind the selected one, showing the item's icon above its label. A tap (or a drag
 * released over a segment) selects it, slides the thumb there and reports the index through
 * onItemSelected. The colours are plain fields that the card sets before invalidating.
 */
package com.belnovo.diodos.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.core.content.ContextCompat

class ModeSwitchView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /** One segment: its label, icon, the mode code it stands for and a longer hint (content description). */
    class Item(val label: String, val iconRes: Int, val mode: Int, val hint: String)

    @JvmField var primaryColor: Int = Color.WHITE
    @JvmField var secondaryColor: Int = Color.argb(184, 255, 255, 255)
    @JvmField var trackColor: Int = Color.argb(51, 255, 255, 255)
    @JvmField var thumbColor: Int = Color.argb(242, 255, 255, 255)
    @JvmField var thumbIconColor: Int = Color.rgb(47, 111, 232)

    var onItemSelected: ((Int) -> Unit)? = null

    private var items: List<Item> = emptyList()
    private var selectedIndex = 0
    /** Thumb position in segment units: 0 is the first segment, 1.5 halfway between the second and third. */
    private var position = 0f
    private var interactive = true
    private var animator: ValueAnimator? = null

    private val density = resources.displayMetrics.density
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val rect = RectF()

    fun setItems(list: List<Item>) {
        items = list
        selectedIndex = selectedIndex.coerceIn(0, (list.size - 1).coerceAtLeast(0))
        position = selectedIndex.toFloat()
        contentDescription = list.getOrNull(selectedIndex)?.hint
        invalidate()
    }

    fun setSelected(index: Int, animate: Boolean) {
        if (items.isEmpty()) return
        selectedIndex = index.coerceIn(0, items.size - 1)
        contentDescription = items[selectedIndex].hint
        animator?.cancel()
        if (animate) {
            animator = ValueAnimator.ofFloat(position, selectedIndex.toFloat()).apply {
                duration = 240L
                interpolator = DecelerateInterpolator()
                addUpdateListener {
                    position = it.animatedValue as Float
                    invalidate()
                }
                start()
            }
        } else {
            position = selectedIndex.toFloat()
            invalidate()
        }
    }

    fun setInteractive(enabled: Boolean) {
        interactive = enabled
        alpha = if (enabled) 1f else 0.85f
    }

    fun setThumbIconColor(color: Int) {
        thumbIconColor = color
        invalidate()
    }

    /** Places the thumb at [axis] (segment units) for a static preview; nothing is selected or reported. */
    fun setPositionForPreview(axis: Float) {
        animator?.cancel()
        position = axis.coerceIn(0f, (items.size - 1).coerceAtLeast(0).toFloat())
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val desired = (56 * density).toInt()
        setMeasuredDimension(
            resolveSize(suggestedMinimumWidth.coerceAtLeast((160 * density).toInt()), widthMeasureSpec),
            resolveSize(desired, heightMeasureSpec),
        )
    }

    private fun segmentWidth(): Float =
        (width - paddingLeft - paddingRight).toFloat() / items.size.coerceAtLeast(1)

    override fun onDraw(canvas: Canvas) {
        if (items.isEmpty()) return
        val left = paddingLeft.toFloat()
        val top = paddingTop.toFloat()
        val bottom = (height - paddingBottom).toFloat()
        val right = (width - paddingRight).toFloat()
        val radius = (bottom - top) / 2f
        trackPaint.color = trackColor
        rect.set(left, top, right, bottom)
        canvas.drawRoundRect(rect, radius, radius, trackPaint)

        val seg = segmentWidth()
        val inset = 3f * density
        val thumbLeft = left + position * seg + inset
        thumbPaint.color = thumbColor
        rect.set(thumbLeft, top + inset, thumbLeft + seg - 2 * inset, bottom - inset)
        canvas.drawRoundRect(rect, radius - inset, radius - inset, thumbPaint)

        val iconSize = (18 * density).toInt()
        textPaint.textSize = 11f * resources.displayMetrics.scaledDensity
        val centerY = (top + bottom) / 2f
        items.forEachIndexed { index, item ->
            val cx = left + seg * index + seg / 2f
            // The segment under the thumb takes the thumb colours; the closer the thumb, the more.
            val selected = kotlin.math.abs(position - index) < 0.5f
            val iconTop = (centerY - iconSize + 2 * density).toInt()
            ContextCompat.getDrawable(context, item.iconRes)?.mutate()?.let { icon ->
                icon.setBounds((cx - iconSize / 2f).toInt(), iconTop, (cx + iconSize / 2f).toInt(), iconTop + iconSize)
                icon.colorFilter = PorterDuffColorFilter(
                    if (selected) thumbIconColor else secondaryColor, PorterDuff.Mode.SRC_IN
                )
                icon.draw(canvas)
            }
            textPaint.color = if (selected) primaryColor else secondaryColor
            canvas.drawText(item.label, cx, centerY + textPaint.textSize + 2 * density, textPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!interactive || items.isEmpty()) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                return true
            }
            MotionEvent.ACTION_UP -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                val index = ((event.x - paddingLeft) / segmentWidth()).toInt().coerceIn(0, items.size - 1)
                if (index != selectedIndex) {
                    setSelected(index, true)
                    performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                    onItemSelected?.invoke(index)
                }
                performClick()
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                return true
            }
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()
}
