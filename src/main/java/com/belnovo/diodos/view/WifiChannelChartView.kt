/*
 * Draws a WiFi spectrum chart for one band and turns taps into a focus selection. The caller sets
 * band and networks, and may set selected. onDraw maps frequency through x and RSSI through y,
 * paints the dBm grid and the channel ruler, then draws each network as a trapezoid. The sort
 * order puts the focused and connected networks on top. onTouchEvent hit-tests with the same x and
 * y mapping, so drawing and tapping agree on geometry. It then updates selected, redraws and
 * reports the new key through onNetworkTapped.
 */
package com.belnovo.diodos.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils

import com.belnovo.diodos.meta.R

/**
 * WiFi "spectrum" for one band: each network is drawn as a trapezoid centred on its centre
 * frequency and spanning its channel width, with its top at a height set by its RSSI.
 */
class WifiChannelChartView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet
) : View(context, attrs) {

    companion object {
        @JvmField
        val PALETTE = intArrayOf(
            -12877066, -429290, -15681151, -1292135, -7643914, -1395960, -16337196,
            -1096636, -8074218, -10262799, -15419226, -770210
        )
    }

    /**
     * key drives both selection and hit reporting, so networks sharing a key are focused together.
     * Fill and stroke replace the alpha of color, but the label uses color as given.
     */
    data class Network(
        val key: String,
        /** Display label. */
        val label: String,
        /** Centre frequency in MHz. */
        val centerFrequency: Int,
        /** Channel width in MHz. */
        val widthMhz: Int,
        val rssi: Int,
        val color: Int,
        val connected: Boolean
    )

    enum class Band { GHZ_2_4, GHZ_5, GHZ_6 }

    private val density = resources.displayMetrics.density

    var networks: List<Network> = emptyList()

    var band: Band = Band.GHZ_2_4

    /** Called from ACTION_UP with the tapped network's key, or null when the focus is cleared. */
    var onNetworkTapped: ((String?) -> Unit)? = null

    /** The network key currently tapped-to-focus (dimmed/emphasised differently); null = none. */
    var selected: String? = null

    private val textColor = ContextCompat.getColor(context, R.color.settings_item_text)
    private val subtitle = ContextCompat.getColor(context, R.color.settings_item_subtitle)
    private val grid = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 1f * density
        color = ColorUtils.setAlphaComponent(subtitle, 40)
    }
    private val axis = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 10f * density
        color = subtitle
    }
    private val labelText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 10.5f * density
        typeface = Typeface.DEFAULT_BOLD
        textAlign = Paint.Align.CENTER
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        pathEffect = CornerPathEffect(6f * density)
    }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        pathEffect = CornerPathEffect(6f * density)
    }
    private val path = Path()

    private val padLeft get() = 30f * density
    private val padRight get() = 8f * density
    private val padTop get() = 22f * density
    private val padBottom get() = 22f * density

    /**
     * Maps a frequency linearly onto the plot width for the current band. For example, 2.4 GHz
     * channel 6 at 2437 MHz lands (2437-2397)/95 ≈ 42% of the way from padLeft. Frequencies
     * outside the band range map outside the plot.
     */
    private fun x(frequencyMhz: Float): Float {
        val (min, max) = when (band) {
            Band.GHZ_2_4 -> 2397f to 2492f
            Band.GHZ_5 -> 5150f to 5860f
            Band.GHZ_6 -> 5935f to 7125f
        }
        return padLeft + (frequencyMhz - min) / (max - min) * (width - padLeft - padRight)
    }

    /**
     * RSSI is clamped to -100..-20 dBm, with -20 at padTop and -100 at the plot bottom. For
     * example, -60 gives (-20+60)/80 = 0.5, which is halfway down. -110 is pinned to the bottom.
     */
    private fun y(rssi: Int): Float {
        val clamped = rssi.coerceIn(-100, -20)
        val top = padTop
        val bottom = height - padBottom
        return top + (-20 - clamped) / 80f * (bottom - top)
    }

    override fun onDraw(canvas: Canvas) {
        val bottom = height - padBottom

        // Horizontal grid + dBm labels.
        for (db in -100..-20 step 20) {
            val yy = y(db)
            canvas.drawLine(padLeft, yy, width - padRight, yy, grid)
            canvas.drawText("$db", 2f * density, yy + 3.5f * density, axis)
        }

        // Channel ruler at the bottom.
        axis.textAlign = Paint.Align.CENTER
        // Ruler labels are channel numbers, converted to centre frequencies below with a per-band
        // base plus 5 MHz per channel. For example, 5 GHz channel 36 gives 5000 + 180 = 5180 MHz.
        val channels = when (band) {
            Band.GHZ_2_4 -> (1..13).toList()
            Band.GHZ_5 -> listOf(36, 44, 52, 60, 100, 116, 132, 149, 157, 165)
            Band.GHZ_6 -> listOf(1, 33, 65, 97, 129, 161, 193, 225)
        }
        for (ch in channels) {
            val freq = when (band) {
                Band.GHZ_2_4 -> 2407 + 5 * ch
                Band.GHZ_5 -> 5000 + 5 * ch
                Band.GHZ_6 -> 5950 + 5 * ch
            }
            canvas.drawText("$ch", x(freq.toFloat()), height - 6f * density, axis)
        }
        axis.textAlign = Paint.Align.LEFT

        // The focused and the connected networks are drawn last, on top.
        val ordered = networks.sortedWith(compareBy<Network>({ it.key == selected }, { it.connected }))
        for (net in ordered) {
            // With a channel focused, every other network fades to the background.
            val faded = selected != null && net.key != selected
            val half = net.widthMhz / 2f
            val l = x(net.centerFrequency - half)
            val r = x(net.centerFrequency + half)
            // Slanted sides: the top edge is inset by 12% of the width on each side.
            val slope = (r - l) * 0.12f
            val top = y(net.rssi)

            // The path is left open. The fill closes it implicitly, while the stroke draws only
            // the two sides and the top, with no bottom edge.
            path.reset()
            path.moveTo(l, bottom)

            path.lineTo(l + slope, top)
            path.lineTo(r - slope, top)
            path.lineTo(r, bottom)

            fill.color = ColorUtils.setAlphaComponent(net.color, if (faded) 14 else 46)
            canvas.drawPath(path, fill)
            stroke.color = ColorUtils.setAlphaComponent(net.color, if (faded) 90 else 255)
            stroke.strokeWidth =  (
                when {
                    net.connected -> 2.6f
                    net.key == selected -> 2.6f
                    else -> 1.6f
                }
            ) * density
            canvas.drawPath(path, stroke)

            if (faded) continue

            // Label centred just above the top edge, truncated with an ellipsis to fit.
            val cx = (l + r) / 2f
            labelText.color = if (net.connected) textColor else net.color
            // Narrow blocks, such as 20 MHz channels in the wide 6 GHz range, still get at least
            // 60dp of label room, so labels may overlap neighbouring blocks.
            val available = (r - l).coerceAtLeast(60f * density)
            var text = net.label
            if (labelText.measureText(text) > available) {
                var n = text.length
                // Shortens the prefix one character at a time until prefix plus ellipsis fits. It
                // stops at one character even if that still overflows.
                while (n > 1 && labelText.measureText(text, 0, n) + labelText.measureText("…") > available) n--
                text = text.substring(0, n) + "…"
            }
            // Keeps the baseline at least one text size below the view top, so labels of strong
            // networks near -20 dBm stay visible.
            canvas.drawText(text, cx, (top - 5f * density).coerceAtLeast(labelText.textSize), labelText)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            // Claiming ACTION_DOWN is what makes the view receive the matching ACTION_UP.
            MotionEvent.ACTION_DOWN -> return true
            MotionEvent.ACTION_UP -> {
                // Among the blocks under the finger, pick the one whose top edge is nearest to it.
                val hits = networks.filter {
                    val half = it.widthMhz / 2f
                    val l = x(it.centerFrequency - half)
                    val r = x(it.centerFrequency + half)
                    // A block counts as hit anywhere in its horizontal span, from 16dp above its
                    // top edge downwards, including the ruler padding.
                    event.x in l..r && event.y >= y(it.rssi) - 16f * density
                }
                val pick = hits.minByOrNull { kotlin.math.abs(y(it.rssi) - event.y) }
                // Tapping the focused channel again, or empty space, clears the focus.
                val newSelection = pick?.key?.takeIf { it != selected }
                selected = newSelection
                invalidate()
                onNetworkTapped?.invoke(newSelection)
                performClick()
                return true
            }
        }
        return super.onTouchEvent(event)
    }
}
