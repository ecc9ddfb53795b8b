/*
 * Time window of a usage card page that can switch ranges: today, the last seven days (today
 * included) or the current month. start gives the window's first millisecond for a moment now.
 */
package com.belnovo.diodos.view.cards

import com.belnovo.diodos.meta.R

enum class UsageRange(val label: Int) {
    DAY(R.string.usage_card_today),
    WEEK(R.string.usage_card_last_7_days),
    MONTH(R.string.usage_card_month);

    fun start(now: Long): Long = when (this) {
        DAY -> startOfDay(now)
        WEEK -> startOfDay(addDays(now, -6))
        MONTH -> startOfMonth(now)
    }
}
