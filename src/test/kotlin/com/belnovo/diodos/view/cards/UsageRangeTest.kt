/*
 * Checks where the day, week and month ranges start for a fixed afternoon, and how UsageFormat
 * writes byte counts, with or without splitting number from unit.
 */
package com.belnovo.diodos.view.cards

import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.view.usage.UsageFormat
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** The windows and byte figures of the usage card pages (job 47). */
@RunWith(AppTestRunner::class)
class UsageRangeTest {
    /**
     * Calendar months count from zero, hence month - 1. clear() zeroes the seconds and
     * milliseconds that getInstance would carry over from the current time.
     */
    private fun at(year: Int, month: Int, day: Int, hour: Int = 0) =
        Calendar.getInstance().apply { clear(); set(year, month - 1, day, hour, 0) }.timeInMillis

    @Test
    fun rangesStartAtMidnightOfTheirFirstDayAndBytesShrinkTheirDecimals() {
        // 3 March 2024 is a Sunday, so a week starting on 26 February means weeks begin on Monday.
        val now = at(2024, 3, 3, 15)
        assertEquals(at(2024, 3, 3), UsageRange.DAY.start(now))
        assertEquals(at(2024, 2, 26), UsageRange.WEEK.start(now))
        assertEquals(at(2024, 3, 1), UsageRange.MONTH.start(now))

        val gb = 1L shl 30
        // 150 GB shows no decimals, 15 GB one and 1.5 GB two, so a figure keeps about three
        // digits. 2048 bytes shows as "2KB", and a negative count shows as "0B".
        assertEquals("150GB", UsageFormat.bytes(150 * gb))
        assertEquals("15.0GB", UsageFormat.bytes(15 * gb))
        assertEquals("1.50GB", UsageFormat.bytes(gb + gb / 2))
        assertEquals("2KB", UsageFormat.bytes(2048))
        assertEquals("0B", UsageFormat.bytes(-5))
        assertEquals("15.0" to "GB", UsageFormat.split(15 * gb))
    }
}
