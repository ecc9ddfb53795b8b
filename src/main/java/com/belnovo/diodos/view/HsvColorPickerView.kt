/*
 * Colour picker of the widget palette: a saturation/value square for the current hue above a hue
 * strip. Dragging in either part changes the colour and reports it through the onColorChanged
 * listener; setColor moves both markers without reporting.
 */
package com.belnovo.diodos.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ComposeShader
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class HsvColorPickerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private val hsv = floatArrayOf(210f, 0.7f, 0.9f)
    private var onColorChanged: ((Int) -> Unit)? = null

    private val density = resources.displayMetrics.density
    private val squarePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val huePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2.5f * density
        color = Color.WHITE
        setShadowLayer(2f * density, 0f, 0f, 0x66000000)
    }
    private val square = RectF()
    private val hueStrip = RectF()
    /** 0 nothing, 1 the square, 2 the hue strip: the part the current drag started in. */
    private var dragging = 0

    fun setOnColorChanged(listener: (Int) -> Unit) {
        onColorChanged = listener
    }

    fun setColor(color: Int) {
        Color.colorToHSV(color, hsv)
        invalidate()
    }

    fun getColor(): Int = Color.HSVToColor(hsv)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = (width * 0.6f + 40 * density).toInt()
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec))
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val stripHeight = 20 * density
        val gap = 14 * density
        square.set(paddingLeft.toFloat(), paddingTop.toFloat(), (w - paddingRight).toFloat(),
            h - paddingBottom - stripHeight - gap)
        hueStrip.set(square.left, square.bottom + gap, square.right, square.bottom + gap + stripHeight)
        val hues = IntArray(7) { Color.HSVToColor(floatArrayOf(it * 60f % 360f, 1f, 1f)) }
        hues[6] = hues[0]
        huePaint.shader = LinearGradient(hueStrip.left, 0f, hueStrip.right, 0f, hues, null, Shader.TileMode.CLAMP)
    }

    override fun onDraw(canvas: Canvas) {
        if (square.isEmpty) return
        val radius = 10 * density
        val pure = Color.HSVToColor(floatArrayOf(hsv[0], 1f, 1f))
        val saturation = LinearGradient(square.left, 0f, square.right, 0f, Color.WHITE, pure, Shader.TileMode.CLAMP)
        val value = LinearGradient(0f, square.top, 0f, square.bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP)
        squarePaint.shader = ComposeShader(value, saturation, PorterDuff.Mode.MULTIPLY)
        canvas.drawRoundRect(square, radius, radius, squarePaint)
        canvas.drawRoundRect(hueStrip, hueStrip.height() / 2f, hueStrip.height() / 2f, huePaint)

        val sx = square.left + hsv[1] * square.width()
        val sy = square.top + (1f - hsv[2]) * square.height()
        canvas.drawCircle(sx, sy, 8 * density, markerPaint)
        val hx = hueStrip.left + hsv[0] / 360f * hueStrip.width()
        canvas.drawCircle(hx, hueStrip.centerY(), hueStrip.height() / 2f + 2 * density, markerPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragging = when {
                    square.contains(event.x, event.y) -> 1
                    event.y >= hueStrip.top - 10 * density -> 2
                    else -> 0
                }
                if (dragging == 0) return false
                parent?.requestDisallowInterceptTouchEvent(true)
                update(event.x, event.y)
            }
            MotionEvent.ACTION_MOVE -> if (dragging != 0) update(event.x, event.y)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = 0
                parent?.requestDisallowInterceptTouchEvent(false)
            }
        }
        return true
    }

    private fun update(x: Float, y: Float) {
        if (dragging == 1) {
            hsv[1] = ((x - square.left) / square.width()).coerceIn(0f, 1f)
            hsv[2] = 1f - ((y - square.top) / square.height()).coerceIn(0f, 1f)
        } else {
            hsv[0] = ((x - hueStrip.left) / hueStrip.width()).coerceIn(0f, 1f) * 359.9f
        }
        invalidate()
        onColorChanged?.invoke(getColor())
    }
}
