/*
 * Week-by-hour heatmap: one row per day, one cell per hour, each cell's opacity scaled to the
 * busiest cell. The floor keeps empty cells faintly visible. Cells grow in with the reveal.
 */
package com.belnovo.diodos.view.usage

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import androidx.core.graphics.ColorUtils

class UsageHeatmapView(context: Context) : UsageInkView(context, null) {

    private var values: Array<LongArray> = emptyArray()
    private var floor = 0.1f

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    /** Opacity of a cell with no usage, from 0 to 1. */
    fun setFloor(value: Float) {
        floor = value.coerceIn(0f, 1f)
        invalidate()
    }

    fun setValues(matrix: Array<LongArray>) {
        values = matrix
        invalidate()
    }

    private fun columns() = values.maxOfOrNull { it.size }?.takeIf { it > 0 } ?: 24
    private fun rows() = if (values.isEmpty()) 7 else values.size

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val gap = dp(context, 2f)
        val cell = (width - gap * (columns() - 1)) / columns()
        val height = (cell * rows() + gap * (rows() - 1)).toInt().coerceAtLeast(0)
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val (ink, _) = ink()
        val cols = columns()
        val rows = rows()
        val gap = dp(context, 2f)
        val cellW = (width - gap * (cols - 1)) / cols
        val cellH = (height - gap * (rows - 1)) / rows
        val radius = (minOf(cellW, cellH) / 4f).coerceAtMost(dp(context, 3f))
        val max = values.maxOfOrNull { row -> row.maxOrNull() ?: 0L }?.coerceAtLeast(1L) ?: 1L
        val scale = 0.6f + 0.4f * reveal
        for (r in 0 until rows) {
            for (c in 0 until cols) {
                val v = values.getOrNull(r)?.getOrNull(c) ?: 0L
                val fraction = floor + (1f - floor) * (v.toFloat() / max)
                paint.color = ColorUtils.setAlphaComponent(ink, (fraction * reveal * 255).toInt().coerceIn(0, 255))
                val x = c * (cellW + gap)
                val y = r * (cellH + gap)
                val insetX = cellW * (1f - scale) / 2f
                val insetY = cellH * (1f - scale) / 2f
                rect.set(x + insetX, y + insetY, x + cellW - insetX, y + cellH - insetY)
                canvas.drawRoundRect(rect, radius, radius, paint)
            }
        }
    }
}
