/*
 * Shows today's traffic total with a proxy/direct split and a percentage change against the same
 * elapsed part of yesterday. load queries the repository for two windows and packs the results
 * into a Data, which render writes into the views. build must run first, because render fills the
 * lateinit views that build assigns. sample supplies a fixed Data for previews.
 */
package com.belnovo.diodos.view.cards

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.service.usage.UsageRepository
import com.belnovo.diodos.view.usage.UsageSplitBarView
import java.util.TimeZone

/**
 * Today card — total bytes for the local day, with a proxy/direct
 * split bar underneath and a "vs yesterday same time" delta. Two
 * repository queries each load: one [start of today, now], one
 * [start of yesterday, same time yesterday] for the comparison.
 */
class TodayContent : UsageCardContent() {

    override val title: Int = R.string.usage_card_today
    override val icon: Int = R.drawable.ic_usage_today
    override val half: Boolean = true

    private lateinit var value: TextView
    private lateinit var bar: UsageSplitBarView
    private lateinit var legend: TextView

    override fun build(layout: FrameLayout) {
        val wrap = vertical()
        value = text(26f, bold = false)
        wrap.addView(value)
        bar = UsageSplitBarView(context, null).apply {
            inkSource = host.ink
        }
        wrap.addView(bar, lp(12f, height = dp(6f)))
        legend = text(11.5f, bold = true, alpha = 217)
        wrap.addView(legend, lp(8f))
        layout.addView(wrap, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER_VERTICAL
        ))
    }

    private data class Data(
        val today: UsageRepository.Totals,
        val yesterdaySameTime: Long
    )

    override suspend fun load(repo: UsageRepository, nowMs: Long): Any {
        /**
         * Clearing the time fields in the default time zone gives local midnight, so a now of
         * 14:30 yields 00:00 of the same date.
         */
        val startOfDay = java.util.Calendar.getInstance(TimeZone.getDefault()).apply {
            timeInMillis = nowMs
            set(java.util.Calendar.HOUR_OF_DAY, 0)
            set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0)
            set(java.util.Calendar.MILLISECOND, 0)
        }.timeInMillis
        val startOfYesterday = java.util.Calendar.getInstance(TimeZone.getDefault()).apply {
            timeInMillis = startOfDay
            add(java.util.Calendar.DATE, -1)
        }.timeInMillis
        val today = repo.totals(startOfDay, nowMs + 1L)
        /**
         * Ends as long after yesterday's start as now is after today's start, so at 14:30
         * yesterday's window runs from 00:00 to 14:30, the same elapsed span as today's window.
         */
        val yesterdySameTime = repo.totals(startOfYesterday, startOfYesterday + (nowMs - startOfDay) + 1L)
        return Data(today, yesterdySameTime.total)
    }

    override fun render(data: Any?) {
        // load and sample both return Data; any other value, null included, makes this cast throw.
        val d = data as Data
        value.text = bigValue(d.today.total, numSp = 26, unitSp = 13)

        bar.setSegments(
            listOf(d.today.proxy to null, d.today.direct to null)
        )
        // Integer division truncates, so proxy 2 of total 3 gives 66. An empty day gives 0 rather
        // than dividing by zero.
        val proxyPercent = if (d.today.total > 0) d.today.proxy * 100 / d.today.total else 0L

        // Compare today vs the same elapsed portion of yesterday.
        val delta = if (d.yesterdaySameTime > 0 && d.today.total > 0) {
            // Today 3000 against yesterday 2500 gives 500*100/2500 = 20, shown with the up string.
            // Today 2000 gives -20, shown with the down string as 20. If either total is zero, the
            // delta is dropped and the legend shows only the proxy share.
            val pct = ((d.today.total - d.yesterdaySameTime) * 100 / d.yesterdaySameTime).toInt()
            val arrow = if (pct >= 0) R.string.usage_card_vs_yesterday_up
            else R.string.usage_card_vs_yesterday_down
            string(arrow, kotlin.math.abs(pct))
        } else null
        legend.text = listOfNotNull(
            string(R.string.usage_card_proxy_share, proxyPercent),
            delta
        ).joinToString(" · ")

        setMeta(null)
    }

    override fun sample(): Any = Data(
        today = UsageRepository.Totals(
            412L * 1024L * 1024L,
            3092L * 1024L * 1024L,
            2672L * 1024L * 1024L,
            832L * 1024L * 1024L
        ),
        yesterdaySameTime = 3050L * 1024L * 1024L
    )
}
