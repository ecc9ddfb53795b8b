/*
 * Draws a two-minute rolling chart of RSSI samples, roam markers and ping results. The caller sets
 * now as the right edge of the window, plus points, events and probes, all in the same millisecond
 * clock. Every x position is measured relative to now. onDraw paints the dBm grid and time labels
 * first, then dashed roam lines, then RSSI traces grouped into runs of the same colour, and
 * finally the probe strip below the plot.
 */
package com.belnovo.diodos.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils

import com.belnovo.diodos.meta.R

import kotlin.math.max

/**
 * Mini chart of the last two minutes: RSSI as colour-coded traces, dashed vertical lines at
 * roam events, and a ping-quality strip under the chart (green ok / red fail).
 */
class WifiRoamingChartView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet
) : View(context, attrs) {

    /**
     * A null rssi marks a gap in the trace. A change of color between consecutive samples starts a
     * new segment.
     */
    data class Point(val time: Long, val rssi: Int?, val color: Int)
    data class Probe(val time: Long, val ok: Boolean)

    private val density = resources.displayMetrics.density

    /** Right edge of the two-minute window, in millis. */
    var now: Long = 0L

    var points: List<Point> = emptyList()

    /**
     * Roam timestamps; each one within the window becomes a dashed vertical line.
     */
    var events: List<Long> = emptyList()

    var probes: List<Probe> = emptyList()

    private val subtitle = ContextCompat.getColor(context, R.color.settings_item_subtitle)
    private val grid = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 1f * density
        color = ColorUtils.setAlphaComponent(subtitle, 40)
    }
    private val axis = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 10f * density
        color = subtitle
    }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2.2f * density
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val marker = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.4f * density
        color = 0xFFF97316.toInt()
        pathEffect = android.graphics.DashPathEffect(floatArrayOf(4f * density, 3f * density), 0f)
    }
    private val tick = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    private val padLeft get() = 30f * density
    private val padRight get() = 6f * density
    private val padTop get() = 8f * density
    private val stripHeight get() = 6f * density
    private val padBottom get() = 18f * density + stripHeight

    private fun x(time: Long): Float {
        // now-120000 maps to padLeft and now maps to width-padRight. For example, a time 60 s
        // before now sits at the middle of the plot.
        val start = now - 120_000
        val fraction = (time - start).toFloat() / 120_000f
        return padLeft + fraction * (width - padLeft - padRight)
    }

    private fun y(rssi: Int): Float {
        val clamped = rssi.coerceIn(-100, -20)
        val top = padTop
        val bottom = height - padBottom
        // Same -100..-20 dBm clamp and scale as the channel chart, but the bottom sits above the
        // probe strip.
        return top + (-20 - clamped).toFloat() / 80f * (bottom - top)
    }

    override fun onDraw(canvas: Canvas) {
        // Horizontal dBm grid and labels.
        for (db in -100..-20 step 20) {
            val yy = y(db)
            canvas.drawLine(padLeft, yy, width - padRight, yy, grid)
            canvas.drawText("$db", 2f * density, yy + 3.5f * density, axis)
        }
        axis.textAlign = Paint.Align.RIGHT
        canvas.drawText("0s", width - padRight, height - 2f * density, axis)
        axis.textAlign = Paint.Align.LEFT
        canvas.drawText("-120s", padLeft, height - 2f * density, axis)

        val bottom = height - padBottom

        // Roam moments: a dashed vertical line spanning the chart.
        for (roam in events.filter { it >= now - 120_000 }) {
            val xx = x(roam)
            canvas.drawLine(xx, padTop, xx, bottom, marker)
        }

        // RSSI traces: consecutive samples of the same colour form one segment; a sample
        // without RSSI breaks the trace.
        val inWindow = points.filter { it.time >= now - 120_000 - 1_000 }
        var i = 0
        while (i < inWindow.size) {
            val start = inWindow[i]
            val v = start.rssi
            if (v == null) {
                i++
                continue
            }
            val color = start.color
            path.reset()
            path.moveTo(x(start.time), y(v))
            var j = i + 1
            // Extends the run while samples have RSSI and share the colour. Adjacent runs of
            // different colour are not joined, which leaves a visible gap between them.
            while (j < inWindow.size && inWindow[j].rssi != null && inWindow[j].color == color) {
                path.lineTo(x(inWindow[j].time), y(inWindow[j].rssi!!))
                j++
            }
            line.color = color
            canvas.save()
            // Clipping to the plot area hides the pre-window overhang and anything past the right
            // edge.
            canvas.clipRect(padLeft, 0f, width - padRight, bottom)
            canvas.drawPath(path, line)
            canvas.restore()
            // Isolated single samples still deserve a dot of their own.
            if (j - i == 1) {
                tick.color = color
                canvas.drawCircle(x(start.time), y(v), 2f * density, tick)
            }
            i = j
        }

        // Ping quality strip: one cell per probe, ending at its time; green when ok, red when failed.
        val stripTop = bottom + 4f * density
        tick.color = ColorUtils.setAlphaComponent(subtitle, 30)
        canvas.drawRect(padLeft, stripTop, width - padRight, stripTop + stripHeight, tick)
        // Each cell covers 200 ms of plot width but is at least 1.5dp wide. For example, a 300 px
        // plot gives 300×200/120000 = 0.5 px, so the 1.5dp minimum applies.
        val cellWidth = max(1.5f * density, (width - padLeft - padRight) * 200f / 120_000f)
        for (probe in probes.filter { it.time >= now - 120_000 }) {
            tick.color = when {
                probe.ok -> 0xFF22C55E.toInt()
                else -> 0xFFEF4444.toInt()
            }
            val xx = x(probe.time)
            // Cells extend leftwards from the probe time. Later probes paint over earlier ones
            // where cells overlap.
            canvas.drawRect(xx - cellWidth, stripTop, xx, stripTop + stripHeight, tick)
        }
    }
}
