/*
 * Full-width month card with a large value, a right-aligned column of two lines, and a bar chart
 * with day labels. With nothing scrubbed, showDay shows the month-to-date total, the daily average
 * and the heaviest day so far. When a day is scrubbed, it shows that day's value and date, plus
 * how far it sits above or below the month-to-date average.
 */
package com.belnovo.diodos.view.cards

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.belnovo.diodos.meta.R
import com.belnovo.diodos.view.usage.UsageFormat

/**
 * Full-width Month: month-to-date total, daily average, and the heaviest day,
 * over a day-by-day bar chart with day labels. Scrub the bars to see any
 * day's value.
 */
class MonthWideContent : MonthBase() {
    override val standardFull = true
    override val half = false

    private lateinit var peakText: TextView

    override fun build(layout: FrameLayout) {
        val col = vertical()

        val read = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        value = text(28f, false)
        read.addView(value, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // The side column is end-aligned, so both small lines hug the right edge beside the value.
        val side = vertical().apply { gravity = Gravity.END }
        secondary = text(12f, true, 217).apply { gravity = Gravity.END }
        peakText = text(11.5f, true, 179).apply { gravity = Gravity.END }
        side.addView(secondary, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.END })
        side.addView(peakText, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.END; topMargin = dp(4f) })
        read.addView(side)
        col.addView(read)

        bars = makeBars(labels = true)
        col.addView(bars, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = dp(10f) })

        layout.addView(col, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    override fun showDay(data: MonthBase.Data, selected: Int?) {
        val vals = data.days
        val values = data.days
        val through = data.today
        if (selected == null) {
            val total = values.take(through).sum()
            value.text = bigValue(total, 28, 13)
            val avg = total / through.coerceAtLeast(1)
            secondary.text = string(R.string.usage_card_daily_avg, UsageFormat.bytes(avg, true))
            // Only days through today are considered; maxByOrNull keeps the first day on ties and
            // is null only when there are no days to compare.
            val peakDay = vals.take(through).withIndex().maxByOrNull { it.value }?.index
            // The peak line is blanked when even the heaviest day is zero, so a month with no
            // usage shows no peak.
            peakText.text = if (peakDay != null && vals[peakDay] > 0)
                string(R.string.usage_card_peak_day, dayLabel(data, peakDay), UsageFormat.bytes(vals[peakDay], true))
            else ""
        } else {
            value.text = bigValue(vals[selected], 28, 13)
            secondary.text = dayLabel(data, selected)
            // Uses the same month-to-date average as the unscrubbed view, so the two readouts
            // agree.
            val avg = values.take(through).sum() / through.coerceAtLeast(1)
            // For example, an average of 10 GB and a selected day of 13 GB give +3 GB and the
            // "above" string; a delta of exactly 0 also counts as above.
            val delta = vals[selected] - avg
            peakText.text = string(
                if (delta >= 0) R.string.usage_card_above_avg else R.string.usage_card_below_avg,
                UsageFormat.bytes(kotlin.math.abs(delta), true)
            )
        }
    }
}
