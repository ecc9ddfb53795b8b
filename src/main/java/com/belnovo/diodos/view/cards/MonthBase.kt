/*
 * Loads one calendar month of per-day totals for the month cards and keeps them for rendering and
 * scrubbing. load asks the repository for every day from the month start and returns a Data.
 * render stores that Data, sends it to the bars and asks the subclass's showDay to fill the
 * readouts. Each scrub on the bars calls showDay again with the chosen day. Subclasses must assign
 * bars, value and secondary in build, using makeBars for the bars, before render is called.
 */
package com.belnovo.diodos.view.cards

import android.text.format.DateFormat
import android.widget.TextView

import androidx.core.os.ConfigurationCompat

import com.belnovo.diodos.meta.R
import com.belnovo.diodos.service.usage.UsageRepository
import com.belnovo.diodos.view.usage.UsageMonthView

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Shared month-bar data load for the calendar cards. Loads the whole calendar
 * month (day 1..last) plus a "today" marker; the user scrubs the bars to read
 * any day's value. Subclasses lay out the readout + bars.
 */
abstract class MonthBase : UsageCardContent() {
    override val title = R.string.usage_card_month
    override val icon = R.drawable.ic_usage_month

    lateinit var bars: UsageMonthView
    lateinit var value: TextView
    lateinit var secondary: TextView
    /**
     * Set only by render; the scrub callback reads it, so scrubs before the first render do
     * nothing.
     */
    var data: Data? = null

    /** Everything rendered for the month: per-day totals, the current day of the month, month start and label. */
    data class Data(val days: ArrayList<Long>, val today: Int, val monthStart: Long, val monthLabel: String)

    abstract fun showDay(data: Data, selected: Int?)

    /**
     * Uses the first configured locale, or the JVM default when none is present.
     */
    fun locale(): Locale = ConfigurationCompat.getLocales(context.resources.configuration)[0] ?: Locale.getDefault()

    fun makeBars(labels: Boolean) = UsageMonthView(context).apply {
        inkSource = (host as UsageCardHolder).ink
        showDayLabels = labels
        onScrub = { selected -> data?.let { showDay(it, selected) } }
    }

    /**
     * day is a zero-based offset from the month start in the default time zone, so day 0 labels
     * the 1st and day 4 labels the 5th.
     */
    fun dayLabel(data: Data, day: Int): String {
        val cal = Calendar.getInstance(TimeZone.getDefault()).apply {
            timeInMillis = data.monthStart
            add(Calendar.DAY_OF_MONTH, day)
        }
        return SimpleDateFormat(
            DateFormat.getBestDateTimePattern(locale(), "MMMd"), locale()
        ).format(cal.timeInMillis)
    }

    override suspend fun load(repo: UsageRepository, now: Long): Any {
        val monthStart = startOfMonth(now)
        // The month's real length, for example 29 for a leap-year February, so the bar count
        // follows the calendar.
        val days = calendar(monthStart).getActualMaximum(Calendar.DAY_OF_MONTH)
        // today is one-based; subclasses use it as a count, so take(today) covers the 1st through
        // today.
        val today = calendar(now).get(Calendar.DAY_OF_MONTH)
        val vals = repo.daily(monthStart, days).map { it.total }
        val label = SimpleDateFormat(
            DateFormat.getBestDateTimePattern(locale(), "MMM"), locale()
        ).format(now)
        return Data(ArrayList(vals), today, monthStart, label)
    }

    override fun render(data: Any?) {
        this.data = data as Data
        bars.today = data.today
        bars.days = data.days
        setMeta(data.monthLabel)
        // Passing the bars' current selection keeps a scrubbed day shown when fresh data arrives.
        showDay(data, bars.selected)
    }

    override fun sample(): Any {
        // Preview data: 30 days, with days 1 to 12 filled and the rest zero.
        val base = longArrayOf(6, 8, 5, 9, 7, 11, 12, 6, 7, 8, 9, 13, 10, 6, 8, 7, 9, 12)
        val now = System.currentTimeMillis()
        val days = 30
        val today = 12
        // Day n gets base[n % 18] × 700 MiB; for example, day 1 → base[1] = 8 → 5600 MiB, and day
        // 13 onward → 0.
        val days_arr = ArrayList((1..days).map { if (it <= today) base[it % base.size] * 700L * 1024 * 1024 else 0L })
        val monthStart = startOfMonth(now)
        val label = SimpleDateFormat(
            DateFormat.getBestDateTimePattern(locale(), "MMM"), locale()
        ).format(now)
        return Data(days_arr, today, monthStart, label)
    }
}
