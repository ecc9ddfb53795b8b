/*
 * Fills a usage card that compares daily data totals for the seven days ending at an anchor day
 * with the seven days before them. load runs first: it reads two 7-day windows of daily totals
 * from the repository, adds weekday labels and packs all three into Data. build creates the views
 * once and stores them in the lateinit fields. render then writes a Data into those fields, so
 * build must run before render. sample returns fixed values in the same shape.
 */
package com.belnovo.diodos.view.cards

import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.service.usage.UsageRepository
import com.belnovo.diodos.view.usage.UsageFormat
import com.belnovo.diodos.view.usage.UsagePillView
import com.belnovo.diodos.view.usage.UsageTrendLineView
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.abs

// Trend card: total of the last 7 days, the daily average, a pill comparing
// with the 7 days before, and a line chart of both periods.
class TrendContent : UsageCardContent() {
    override val title = R.string.usage_card_trend
    override val icon = R.drawable.ic_usage_trend
    override val standardFull = true

    override val half: Boolean
        get() = false

    lateinit var value: TextView
    lateinit var avg: TextView
    lateinit var pill: UsagePillView
    lateinit var chart: UsageTrendLineView

    override suspend fun load(
        repository: UsageRepository,
        anchorMillis: Long,
    ): Any {
        val tz = TimeZone.getDefault()
        // Truncates the anchor to local midnight, so end is the start of the anchor day.
        val cal =
            Calendar.getInstance(tz).apply { timeInMillis = anchorMillis; set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        val end = cal.timeInMillis
        // Goes back six days so that the seven days from start include the anchor day; for a
        // Wednesday anchor, start is the previous Thursday.
        cal.timeInMillis = end; cal.add(Calendar.DAY_OF_MONTH, -6)
        val start = cal.timeInMillis
        val days = repository.daily(start, 7).map { it.total }
        // The previous window starts seven days before start and ends the day before it, so the
        // two windows never overlap.
        cal.timeInMillis = start; cal.add(Calendar.DAY_OF_MONTH, -7)
        val prev = repository.daily(cal.timeInMillis, 7).map { it.total }
        val labels = labels(anchorMillis)
        return Data(days, prev, labels)
    }

    // Weekday names for the 7 days ending at the anchor; the last one is "today".
    fun labels(anchorMillis: Long): List<String> {
        val names = context.resources.getStringArray(R.array.usage_weekdays)
        // Offset 0 is six days before the anchor, and offset 6 is the anchor day itself.
        return (0..6).map { offset ->
            if (offset == 6) {
                context.getString(R.string.usage_today)
            } else {
                val c = Calendar.getInstance(TimeZone.getDefault()).apply {
                    timeInMillis = anchorMillis
                    add(Calendar.DAY_OF_MONTH, offset - 6)
                }
                // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so adding 5 modulo 7 maps
                // Monday (2) to index 0 and Sunday (1) to index 6.
                names[(c.get(Calendar.DAY_OF_WEEK) + 5) % 7]
            }
        }
    }

    override fun build(content: FrameLayout) {
        val col = vertical()

        val headRow = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        val block = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.BOTTOM }
        value = text(26f, false)
        avg = text(12f, true, 179)
        block.addView(value)
        block.addView(avg, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            marginStart = dp(8f); bottomMargin = dp(2f)
        })
        headRow.addView(block, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // Throws ClassCastException if host is not a UsageCardHolder.
        pill = UsagePillView(context).also { it.inkSource = (host as UsageCardHolder).ink }
        headRow.addView(pill)
        col.addView(headRow)

        chart = UsageTrendLineView(context).also { it.inkSource = (host as UsageCardHolder).ink }
        col.addView(
            chart,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = dp(8f) },
        )
        content.addView(col, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    override fun render(data: Any?) {
        data as Data
        val total = data.days.sum()
        val prevTotal = data.previous.sum()
        value.text = bigValue(total, 26, 13)
        // Integer division truncates the average, so a total of 20 bytes shows an average of 2.
        avg.text = string(R.string.usage_card_daily_avg, UsageFormat.bytes(total / 7, true))
        pill.text =
            if (prevTotal <= 0L || total <= 0L) {
                ""
            } else {
                // With total 150 and prevTotal 100, p is 50 and the up string is used. With total
                // 80, p is -20, so the down string shows 20. Long division truncates toward zero.
                val p = ((total - prevTotal) * 100 / prevTotal).toInt()
                string(
                    if (p >= 0) R.string.usage_card_vs_last_week_up else R.string.usage_card_vs_last_week_down,
                    abs(p),
                )
            }
        chart.setValues(data.days)
        chart.previous = data.previous
        chart.setLabels(data.labels)
        setMeta(string(R.string.usage_card_last_7_days))
    }

    /**
     * Each value is in GiB: it is scaled to whole MiB, and the shift by 20 converts MiB to bytes;
     * for example, 2.7 becomes 2764 MiB, which is 2,898,264,064 bytes.
     */
    override fun sample(): Any =
        Data(
            days = listOf(2.7, 2.5, 3.1, 2.3, 3.7, 3.7, 3.4).map { (it * 1024).toLong() shl 20 },
            previous = listOf(2.8, 2.5, 3.1, 2.9, 3.1, 3.3, 3.1).map { (it * 1024).toLong() shl 20 },
            labels = labels(System.currentTimeMillis()),
        )

    data class Data(
        val days: List<Long>,
        val previous: List<Long>,
        val labels: List<String>,
    )
}
