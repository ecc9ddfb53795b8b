/*
 * Reads the usage database's hourly and items tables to build the dashboard's totals, per-day
 * proxy/direct series, ranked names and weekday-by-hour heatmap. The hourly table keys rows by
 * hour index, which is epoch milliseconds divided by 3,600,000, so every hourly query converts
 * millisecond bounds to that index and back. Items rows are keyed by day and a dimension number.
 * Each method stands alone, opens its own cursors on readableDatabase, closes them through use,
 * and takes plain epoch-millisecond bounds.
 */
package com.belnovo.diodos.service.usage

import android.content.Context
import java.util.Calendar

/** Read-side aggregations backing the "traffic" dashboard. */
class UsageRepository(context: Context) {

    val db = UsageDatabase.get(context)

    data class Totals(val up: Long, val down: Long, val proxy: Long, val direct: Long) {
        val total get() = up + down
    }

    /**
     * A single ranked row. [proxyBytes] is how many of [total]'s bytes
     * went through a proxy (the rest went direct).
     */
    data class RankItem(
        val name: String,
        val up: Long,
        val down: Long,
        val proxyBytes: Long,
        val extra: String,   // the extra value with the most traffic for this name
        val hits: Long,
        val subCount: Int,   // dimension 1 only: distinct dimension-2 names recorded under this name
    ) {
        val total get() = up + down
        /**
         * Ties count as proxy: 50 proxy bytes out of 100 gives 100 >= 100, which is true, and a
         * zero-byte item is true as well.
         */
        val mostlyProxy get() = proxyBytes * 2 >= total
    }

    /** Proxy and direct bytes of one day. */
    data class Point(val proxy: Long, val direct: Long) {
        val total get() = proxy + direct
    }

    /** Proxy vs direct traffic per day over [start, start + days]. */
    fun daily(start: Long, days: Int): ArrayList<Point> {
        // Pre-filled with zeros so days that have no rows still appear and the indexed writes
        // below never go past the end.
        val points = ArrayList<Point>(days).apply { repeat(days) { add(Point(0, 0)) } }
        // days + 1 day boundaries, each at 00:00, starting with the day of [start]
        val buckets = ArrayList<Long>(days + 1)
        repeat(days + 1) { i -> buckets.add(Calendar.getInstance().apply { timeInMillis = start; set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0); add(Calendar.DATE, i) }.timeInMillis) }
        // The lower bound floors the first midnight to its hour index and the upper bound rounds
        // the last midnight up, so every hour from the first day's start to the last day's end is
        // read.
        db.readableDatabase.rawQuery(
            "SELECT hour, proxy, SUM(up + down) FROM hourly WHERE hour >= ? AND hour < ? GROUP BY hour, proxy",
            arrayOf((buckets.first() / 3_600_000L).toString(), ((buckets.last() + 3_599_999L) / 3_600_000L).toString()),
        ).use { c ->
            while (c.moveToNext()) {
                val hour = c.getLong(0) * 3_600_000L
                val proxy = c.getInt(1) == 1
                val bytes = c.getLong(2)
                // Scans the boundaries from the end to find the last midnight at or before the
                // row's hour; after previous() returns it, nextIndex() is that element's index.
                // With start at 10:30 on day D and days = 2, a row at D+1 05:00 lands at index 1.
                val iterator = buckets.listIterator(buckets.size)
                var idx = -1
                while (iterator.hasPrevious()) {
                    if (iterator.previous() <= hour) {
                        idx = iterator.nextIndex()
                        break
                    }
                }
                // An index equal to days means the row fell at or after the final boundary, and -1
                // means it came before the first boundary; both are dropped.
                if (idx in 0 until days) {
                    val p = points[idx]
                    points[idx] = if (proxy) p.copy(proxy = p.proxy + bytes) else p.copy(direct = p.direct + bytes)
                }
            }
        }
        return points
    }

    /**
     * Top [limit] names of dimension [dim] ranked by total bytes, then hits,
     * over the days of [start, end).
     */
    fun ranking(dim: Int, limit: Int, start: Long, end: Long): ArrayList<RankItem> {
        // dayKey is applied to end - 1 so that the exclusive end becomes an inclusive last day for
        // the day <= ? filters.
        val day0 = dayKey(start)
        val day1 = dayKey(end - 1)
        val readable = db.readableDatabase
        val base = ArrayList<RankItem>()
        readable.rawQuery(
            "SELECT name, SUM(up), SUM(down), SUM(CASE proxy WHEN 1 THEN up + down ELSE 0 END), SUM(hits) FROM items WHERE dim = ? AND day >= ? AND day <= ? GROUP BY name ORDER BY SUM(up + down) DESC, SUM(hits) DESC LIMIT ?",
            arrayOf(dim.toString(), day0.toString(), day1.toString(), limit.toString()),
        ).use { c ->
            while (c.moveToNext()) {
                base.add(RankItem(c.getString(0), c.getLong(1), c.getLong(2), c.getLong(3), extra = "", hits = c.getLong(4), subCount = 0))
            }
        }
        // Each ranked row costs one more query for its top extra, and a second one for dimension
        // 1, so the work grows with limit.
        return base.mapTo(ArrayList(base.size)) { item ->
            val extra = readable.rawQuery(
                "SELECT extra FROM items WHERE dim = ? AND name = ? AND day >= ? AND day <= ? GROUP BY extra ORDER BY SUM(up + down) DESC LIMIT 1",
                arrayOf(dim.toString(), item.name, day0.toString(), day1.toString()),
            ).use { c -> if (c.moveToFirst()) c.getString(0) else "" }
            // Uses the same day range as the ranking; a name with no matching dimension-2 rows
            // gets 0.
            val subCount = if (dim == 1) {
                // distinct dimension-2 names whose extra is this item
                readable.rawQuery(
                    "SELECT COUNT(DISTINCT name) FROM items WHERE dim = ? AND extra = ? AND day >= ? AND day <= ?",
                    arrayOf("2", item.name, day0.toString(), day1.toString()),
                ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
            } else {
                0
            }
            item.copy(extra = extra, subCount = subCount)
        }
    }

    /** Bytes per weekday (Monday first) and hour over the seven days ending with [today]'s day — for the week heatmap. */
    fun weekHeat(today: Long): Array<LongArray> {
        val grid = Array(7) { LongArray(24) }
        // The window ends at the midnight after today and covers the seven days before it, today
        // included.
        val end = addDays(startOfDay(today), 1)
        val start = addDays(end, -7)
        db.readableDatabase.rawQuery(
            "SELECT hour, proxy, SUM(up + down) FROM hourly WHERE hour >= ? AND hour < ? GROUP BY hour, proxy",
            arrayOf((start / 3_600_000L).toString(), ((end + 3_599_999L) / 3_600_000L).toString()),
        ).use { c ->
            while (c.moveToNext()) {
                val hour = c.getLong(0) * 3_600_000L
                c.getInt(1)
                val bytes = c.getLong(2)
                val cal = Calendar.getInstance().apply { timeInMillis = hour }
                // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so adding 5 mod 7 maps Monday
                // (2) to row 0 and Sunday (1) to row 6. Proxy and direct rows of the same hour add
                // into the same cell.
                grid[(cal.get(Calendar.DAY_OF_WEEK) + 5) % 7][cal.get(Calendar.HOUR_OF_DAY)] += bytes
            }
        }
        return grid
    }

    /**
     * Sums bytes over the hours overlapping [start, end): start is floored to its hour and end is
     * rounded up, so an end at 10:15 includes the whole 10:00 hour.
     */
    fun totals(start: Long, end: Long): Totals {
        var u = 0L; var d = 0L; var p = 0L; var di = 0L
        db.readableDatabase.rawQuery(
            "SELECT proxy, SUM(up), SUM(down) FROM hourly WHERE hour >= ? AND hour < ? GROUP BY proxy",
            arrayOf((start / 3_600_000L).toString(), ((end + 3_599_999L) / 3_600_000L).toString()),
        ).use { c ->
            while (c.moveToNext()) {
                val isProxy = c.getInt(0) == 1
                val up = c.getLong(1)
                val down = c.getLong(2)
                u += up
                d += down
                // Each row's bytes go to either the proxy or the direct sum by its flag, so p + di
                // always equals u + d.
                if (isProxy) p += up + down else di += up + down
            }
        }
        return Totals(u, d, p, di)
    }
}
