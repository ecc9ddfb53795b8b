/*
 * Half-width month card: a large total and a small secondary line in one bottom-aligned row, over
 * a bar strip with no day labels. With nothing scrubbed, showDay shows the month-to-date total and
 * the daily average. When a day is scrubbed, it shows that day's value and its date.
 */
package com.belnovo.diodos.view.cards

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.belnovo.diodos.meta.R
import com.belnovo.diodos.view.usage.UsageFormat

/**
 * Compact calendar month: a big readout over a slim day-by-day bar strip.
 */
class MonthContent : MonthBase() {
    override val half = true

    override fun build(layout: FrameLayout) {
        val col = vertical()

        val read = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.BOTTOM
        }
        value = text(22f, false)
        // Weight 1 with zero width lets the value take the free space and pushes secondary to the
        // right edge.
        read.addView(value, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        secondary = text(11f, true, 179)
        read.addView(secondary)
        col.addView(read)

        bars = makeBars(labels = false)
        // Zero height with weight 1 gives the bars all the vertical space left below the readout.
        col.addView(bars, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = dp(10f) })

        layout.addView(col, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    override fun showDay(data: MonthBase.Data, selected: Int?) {
        if (selected == null) {
            val through = data.today
            // Only days through today are counted; for example, today = 12 with 120 GB used →
            // average 10 GB.
            val total = data.days.take(through).sum()
            value.text = bigValue(total, 22, 12)
            // coerceAtLeast(1) prevents a division by zero if today were 0.
            val avg = total / through.coerceAtLeast(1)
            secondary.text = string(R.string.usage_card_daily_avg, UsageFormat.bytes(avg, true))
        } else {
            // selected is a zero-based index into days, the same offset dayLabel expects.
            value.text = bigValue(data.days[selected], 22, 12)
            secondary.text = dayLabel(data, selected)
        }
    }
}
