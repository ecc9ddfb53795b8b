/*
 * Formats byte counts as sizes in 1024 steps; split reuses the non-compact form, whose single
 * space separates the number from the unit.
 */
package com.belnovo.diodos.view.usage

import java.util.Locale

object UsageFormat {
    fun bytes(value: Long, compact: Boolean = true): String {
        // Negative counts show as 0B.
        val bytes = value.coerceAtLeast(0L).toDouble()
        val gb = 1024.0 * 1024.0 * 1024.0
        val mb = 1024.0 * 1024.0
        val kb = 1024.0
        val sep = if (compact) "" else " "
        return when {
            // Decimals shrink as size grows: 150 GiB gives 150GB, 15 GiB gives 15.0GB and 1.5 GiB
            // gives 1.50GB.
            bytes >= gb * 100 -> String.format(Locale.US, "%.0f%sGB", bytes / gb, sep)
            bytes >= gb * 10 -> String.format(Locale.US, "%.1f%sGB", bytes / gb, sep)
            bytes >= gb -> String.format(Locale.US, "%.2f%sGB", bytes / gb, sep)
            bytes >= mb -> String.format(Locale.US, "%.0f%sMB", bytes / mb, sep)
            bytes >= kb -> String.format(Locale.US, "%.0f%sKB", bytes / kb, sep)
            else -> String.format(Locale.US, "%.0f%sB", bytes, sep)
        }
    }

    fun split(value: Long): Pair<String, String> {
        val s = bytes(value, compact = false)
        val i = s.lastIndexOf(' ')
        // For example, 15.0 GB becomes (15.0, GB).
        return if (i > 0) s.substring(0, i) to s.substring(i + 1) else s to ""
    }
}
