/*
 * Recomputes the usage screen for the selected range and offset, then pushes the result into its
 * views. It first turns range and offset into a Period of bucket count, start and end. It then
 * builds a snapshot from that Period on the IO dispatcher. The date label, totals, proxy/direct
 * split, trend chart, ranking list and heatmap are all filled from that one snapshot. It reads
 * activity state such as range, offset, rankExpanded and rankDim, so callers change that state
 * first and then call this function again to refresh.
 */
package com.belnovo.diodos.activity

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.os.ConfigurationCompat
import com.belnovo.diodos.activity.UsageActivity.Range
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.view.usage.UsageFormat
import com.belnovo.diodos.view.usage.UsageSplitBarView
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun UsageActivity.reloadUsage() {
    // Each branch yields a bucket count and a half-open start-to-end window; offset counts whole
    // periods back from the current one, so 0 is the present day, week, month or year.
    val period = when (range) {
        Range.DAY -> {
            val start = addDays(startOfDay(System.currentTimeMillis()), offset)
            UsageActivity.Period(24, start, addDays(start, 1))
        }

        Range.WEEK -> {
            val cal = calendar(startOfDay(System.currentTimeMillis()))
            // With java.util.Calendar's day constants, Monday gives (2+5)%7 = 0 days back and
            // Sunday gives (1+5)%7 = 6, so the window always starts on the Monday of the current
            // week.
            cal.add(Calendar.DAY_OF_MONTH, -((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7)) // Monday-start
            val start = addDays(cal.timeInMillis, offset * 7)
            UsageActivity.Period(7, start, addDays(start, 7))
        }

        Range.MONTH -> {
            val base = startOfMonth(System.currentTimeMillis())
            val cal = calendar(base)
            cal.add(Calendar.MONTH, offset)
            val start = startOfMonth(cal.timeInMillis)
            val end = calendar(start).apply { add(Calendar.MONTH, 1) }.timeInMillis
            // The bucket count equals the number of days in that month, so a 30-day month yields
            // 30 buckets, one series point per day.
            val days = calendar(start).getActualMaximum(Calendar.DAY_OF_MONTH)
            UsageActivity.Period(days, start, end)
        }

        Range.YEAR -> {
            val base = calendar(startOfDay(System.currentTimeMillis())).apply {
                set(Calendar.DAY_OF_YEAR, 1)
            }.timeInMillis
            // Shifting by offset*12 months from the first day of the current year lands in the
            // target year, which is normalized to its first day again before the end is taken
            // twelve months later.
            val cal = calendar(base).apply { add(Calendar.MONTH, offset * 12) }
            val start = calendar(startOfDay(cal.timeInMillis)).apply {
                set(Calendar.DAY_OF_YEAR, 1)
            }.timeInMillis
            val end = calendar(start).apply { add(Calendar.MONTH, 12) }.timeInMillis
            UsageActivity.Period(12, start, end)
        }
    }

    // The collapsed list asks for six entries, which matches the rankMore threshold near the end.
    val limit = if (rankExpanded) 50 else 6
    // Only the snapshot build runs on the IO dispatcher; everything after it touches views and
    // resumes on the caller's context.
    val snap = withContext(Dispatchers.IO) { buildSnapshot(period, limit) }

    val locale = ConfigurationCompat.getLocales(resources.configuration)[0] ?: Locale.getDefault()
    dateLabel.text = when (range) {
        Range.DAY -> {
            // The current day wraps a month-day date in the localized today string, while past
            // days show the weekday instead.
            val pat = if (offset == 0) "MMMd" else "MMMdEEE"
            val date = dateTextFmt(locale, pat, period.start)
            if (offset == 0) getString(R.string.usage_today_with_date, date) else date
        }

        Range.WEEK -> {
            val from = dateTextFmt(locale, "MMMd", period.start)
            // end is exclusive, so one millisecond earlier falls on the last day of the week
            // rather than the following Monday.
            val to = dateTextFmt(locale, "MMMd", period.end - 1)
            "$from – $to"
        }

        Range.MONTH -> dateTextFmt(locale, "yMMMM", period.start)
        Range.YEAR -> dateTextFmt(locale, "y", period.start)
    }
    // The arrow is at full opacity only while offset is negative, that is while a past period is
    // shown; at offset 0 it is dimmed.
    nextArrow.alpha = if (offset < 0) 1f else 0.3f
    disabledBanner.visibility = if (snap.enabled) View.GONE else View.VISIBLE

    val totals = snap.totals
    val total = UsageFormat.split(totals.total)
    // The number and unit from UsageFormat.split are joined by a space, and only the unit part
    // gets the 18dp size and the subtitle color.
    totalText.text = SpannableStringBuilder(total.first).apply {
        append(" ")
        val unitStart = length
        append(total.second)
        setSpan(
            AbsoluteSizeSpan(18, true), unitStart, length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
        setSpan(
            ForegroundColorSpan(ContextCompat.getColor(this@reloadUsage, R.color.settings_item_subtitle)), unitStart, length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
    }
    upText.text = labelValue("↑ " + getString(R.string.usage_upload), UsageFormat.bytes(totals.up, false))
    downText.text = labelValue("↓ " + getString(R.string.usage_download), UsageFormat.bytes(totals.down, false))

    splitBar.setSegments(
        listOf(totals.proxy to accent, totals.direct to direct),
    )
    // The lambda sets strength each time it is invoked because the ranking bars read the same
    // inkSource with 0.13, so whichever bar draws gets its own strength.
    splitBar.inkSource = { inkSource.also { it.strength = 0.45f }.colors() }
    proxyValue.setKv(getString(R.string.usage_proxy), totals.proxy)
    directValue.setKv(getString(R.string.usage_direct), totals.direct)

    trendTitle.text = getString(
        when (range) {
            Range.DAY -> R.string.usage_by_hour
            Range.YEAR -> R.string.usage_by_month
            else -> R.string.usage_by_day
        },
    )
    chart.setPoints(snap.series.map { it.proxy to it.direct })
    // Labels are sparse: hours 0, 6, 12 and 18 for a day; days 1, 10, 20 and the last day for a
    // month; months 1, 4, 7, 10 and 12 for a year. A week labels every point from the weekday
    // array, indexed by series position.
    chart.labels = snap.series.indices.map { i ->
        when (range) {
            Range.DAY -> if (i % 6 == 0) getString(R.string.usage_hour_label, i) else ""
            Range.WEEK -> resources.getStringArray(R.array.usage_weekdays_short)[i]
            Range.MONTH -> if (i == 0 || i == 9 || i == 19 || i == snap.series.size - 1) {
                getString(R.string.usage_day_label, i + 1)
            } else {
                ""
            }

            Range.YEAR -> if (i % 3 == 0 || i == snap.series.size - 1) {
                getString(R.string.usage_month_label, i + 1)
            } else {
                ""
            }
        }
    }
    chart.setTipText { i -> tipText(period, snap, i) }
    // Pre-select the busiest bucket
    val peak = snap.series.indices.maxByOrNull { snap.series[it].total }
    // maxByOrNull returns null for an empty series, and a peak of zero also leaves nothing
    // selected, so a period without traffic starts with no selection.
    chart.selected = if (peak != null && snap.series[peak].total > 0) peak else null

    // Rank segmented control
    for (j in 0 until rankTabs.childCount) {
        val tv = rankTabs.getChildAt(j) as TextView
        // A tab is active when its tag equals rankDim; it gets an accent pill with white bold
        // text, the others a divider-colored pill with normal text.
        val active = tv.tag == rankDim
        tv.background = rounded(
            if (active) accent else ContextCompat.getColor(this@reloadUsage, R.color.settings_divider),
            99,
        )
        tv.setTextColor(
            if (active) {
                0xFFFFFFFF.toInt()
            } else {
                ContextCompat.getColor(
                    this@reloadUsage,
                    R.color.settings_item_text,
                )
            },
        )
        tv.paint.isFakeBoldText = active
    }

    // Ranking
    rankList.removeAllViews()
    // Both floors at 1 keep the percent division and the bar remainder defined when there is no
    // traffic or no ranking.
    val grand = totals.total.coerceAtLeast(1)
    val rmax = snap.ranking.maxOfOrNull { it.total }?.coerceAtLeast(1) ?: 1
    // With no ranking rows a single centered message is shown instead, chosen between two strings
    // by snap.detail.
    if (snap.ranking.isEmpty()) {
        rankList.addView(
            TextView(this@reloadUsage).apply {
                text = getString(
                    if (snap.detail) R.string.usage_rank_empty else R.string.usage_rank_detail_off
                )
                textSize = 13f
                gravity = Gravity.CENTER
                setPadding(0, dp(28), 0, dp(20))
                setTextColor(
                    ContextCompat.getColor(
                        this@reloadUsage,
                        R.color.settings_item_subtitle,
                    )
                )
            },
        )
    }
    for (item in snap.ranking) {
        val row = LayoutInflater.from(this@reloadUsage).inflate(R.layout.item_usage_rank, rankList, false)
        val iconBox = row.findViewById<FrameLayout>(R.id.icon_box)
        val iconText = row.findViewById<TextView>(R.id.icon_text)
        val iconImage = row.findViewById<ImageView>(R.id.icon_image)
        iconBox.background = rounded(
            ContextCompat.getColor(
                this@reloadUsage,
                R.color.settings_divider,
            ), 10,
        )
        // Falls back to the raw name when the snapshot has no label for it.
        val label = snap.rankLabels[item.name] ?: item.name
        row.findViewById<TextView>(R.id.name).text = label
        row.findViewById<TextView>(R.id.tag).apply {
            // The proxy/direct tag appears only for rankDim 1 and 3, colored by mostlyProxy with
            // that same color at low alpha as its background.
            if (rankDim == 1 || rankDim == 3) {
                visibility = View.VISIBLE
                val color = if (item.mostlyProxy) accent else 0xFF28A745.toInt()
                text = getString(if (item.mostlyProxy) R.string.usage_proxy else R.string.usage_direct)
                setTextColor(color)
                background = rounded(ColorUtils.setAlphaComponent(color, 0x22), 5)
            } else {
                visibility = View.GONE
            }
        }
        val icon = snap.rankIcons[item.name]
        if (icon != null) {
            iconImage.setImageDrawable(icon)
            iconImage.visibility = View.VISIBLE
            iconText.visibility = View.GONE
            // In this mode the icon is shown without padding or icon box background.
            if (rankDim == 3) {
                iconImage.setPadding(0, 0, 0, 0)
                iconBox.background = null
            }
        } else {
            // Without an icon both the image and the text are hidden, leaving only the rounded
            // box.
            iconImage.visibility = View.GONE
            iconText.visibility = View.GONE
        }
        // subtitle
        val sub = row.findViewById<TextView>(R.id.subtitle)
        // Blank extra values become null so listOfNotNull drops them, and the remaining parts are
        // joined with " · "; the subdomain count appears only when it is above one.
        sub.text = when (rankDim) {
            1 -> listOfNotNull(
                item.extra?.ifBlank { null },
                if (item.subCount > 1) getString(R.string.usage_subdomains, item.subCount) else null,
            ).joinToString(" · ")

            3 -> item.name
            4 -> listOfNotNull(
                item.extra?.ifBlank { null },
                getString(R.string.usage_connections, item.hits),
            ).joinToString(" · ")

            5 -> listOfNotNull(item.extra?.ifBlank { null }?.let { "→ $it" }, getString(R.string.usage_connections, item.hits))
                .joinToString(" · ")

            else -> listOfNotNull(item.extra?.ifBlank { null }, getString(R.string.usage_hits, item.hits)).joinToString(" · ")
        }
        val bar = row.findViewById<UsageSplitBarView>(R.id.bar)
        val barColor = if (!item.mostlyProxy) {
            when (rankDim) {
                1, 3 -> 0xFF34C759.toInt()
                else -> accent
            }
        } else {
            accent
        }
        // Bars scale to the largest item: with rmax 800, an item of 200 draws 200 in its color and
        // 600 in the divider color, so the top item fills its whole bar.
        bar.setSegments(listOf(item.total to barColor, (rmax - item.total) to ContextCompat.getColor(this@reloadUsage, R.color.settings_divider)))
        bar.inkSource = { inkSource.also { it.strength = 0.13f }.colors() }
        row.findViewById<TextView>(R.id.value).text = UsageFormat.bytes(item.total, false)
        // Share of the grand total in whole percent, truncated: 250 of 1000 gives 25, and the
        // value is capped at 100.
        val pct = (item.total * 100 / grand).coerceAtMost(100)
        row.findViewById<TextView>(R.id.percent).text = "$pct%"
        rankList.addView(row)
    }
    // Six or more rows means the collapsed limit was filled, so the toggle is offered; while
    // expanded it stays visible as long as at least six rows came back.
    rankMore.visibility = if (snap.ranking.size >= 6) View.VISIBLE else View.GONE
    rankMore.text = getString(
        if (rankExpanded) R.string.usage_rank_less else R.string.usage_rank_more,
    )

    heatmap.setValues(snap.heat)
    // The heat card and its header are hidden together when every cell is zero.
    heatCard.visibility = if (snap.heat.any { row -> row.any { it > 0 } }) View.VISIBLE else View.GONE
    heatHeader.visibility = heatCard.visibility
}
