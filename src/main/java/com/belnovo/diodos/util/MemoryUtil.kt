/*
 * Measures memory use for the app's main process and its "<package>:background" process, along
 * with device-wide totals, and publishes each result. getMemoryBreakdown reads device memory and
 * per-pid Debug.MemoryInfo from ActivityManager. The local memoryOf turns each entry into a
 * ProcessMemory, using summary stats on API 23+ and Dalvik/native PSS before that, and falls back
 * to /proc smaps_rollup when the total is zero. Every call replaces the value in latestBreakdown,
 * and formatSize renders the byte counts for display.
 */
package com.belnovo.diodos.util

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Debug
import android.os.Process
import java.io.File
import java.text.DecimalFormat
import kotlinx.coroutines.flow.MutableStateFlow

object MemoryUtil {

    /**
     * All sizes are bytes; other is total minus the named categories, clamped at zero, and holds
     * the whole total when only smaps_rollup was readable.
     */
    data class ProcessMemory(
        val pid: Int,
        val total: Long,
        val javaHeap: Long,
        val nativeHeap: Long,
        val code: Long,
        val stack: Long,
        val graphics: Long,
        val other: Long,
    )

    /**
     * app or core is null when that process is not running or could not be measured.
     */
    data class MemoryBreakdown(
        val app: ProcessMemory?,
        val core: ProcessMemory?,
        val deviceTotal: Long,
        val deviceAvailable: Long,
        val lowMemory: Boolean,
    )

    /**
     * Stays null until the first getMemoryBreakdown call completes.
     */
    private val _latestBreakdown = MutableStateFlow<MemoryBreakdown?>(null)
    val latestBreakdown = _latestBreakdown

    fun formatSize(size: Long): String {
        if (size <= 0) return "0 B"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        // digitGroups is floor(log base 1024 of size), so 1536 gives 1 and formats 1536/1024 as
        // "1.5 KB", while anything under 1024 stays in bytes.
        val digitGroups = (Math.log10(size.toDouble()) / Math.log10(1024.0)).toInt()
        return DecimalFormat("#,##0.#").format(
            size / Math.pow(1024.0, digitGroups.toDouble())
        ) + " " + units[digitGroups]
    }

    /**
     * A missing or non-numeric stat becomes 0; the value is scaled by 1024 like totalPss so every
     * field is in bytes.
     */
    private fun Debug.MemoryInfo.toProcessMemoryStat(key: String): Long =
        (getMemoryStat(key)?.toLongOrNull() ?: 0L) * 1024L

    suspend fun getMemoryBreakdown(context: Context): MemoryBreakdown {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        // If this throws, mi keeps its default zero totals and lowMemory false instead of failing
        // the whole breakdown.
        runCatching { am.getMemoryInfo(mi) }

        val mainPid = Process.myPid()
        // Null when the background process is not running, the process list is unavailable, or the
        // lookup throws.
        val corePid = runCatching {
            val backgroundProcessName = "${context.packageName}:background"
            am.runningAppProcesses?.firstOrNull { it.processName == backgroundProcessName }?.pid
        }.getOrNull()
        // Order matters: memoryOf pairs result index 0 with mainPid and index 1 with corePid, and
        // a null corePid is simply left out.
        val pids = listOfNotNull(mainPid, corePid).toIntArray()
        val infos = runCatching { am.getProcessMemoryInfo(pids) }.getOrNull().orEmpty()

        fun memoryOf(index: Int, pid: Int?): ProcessMemory? {
            if (pid == null) return null
            // Without an info entry, for example when getProcessMemoryInfo failed, this returns
            // null without trying smaps_rollup.
            val info = infos.getOrNull(index) ?: return null
            val mainTotal = info.totalPss * 1024L
            // The result is kept only if its total is positive; a zero total drops it so the
            // fallback below runs.
            val processMemory = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                    val java = info.toProcessMemoryStat("summary.java-heap")
                    val native = info.toProcessMemoryStat("summary.native-heap")
                    val code = info.toProcessMemoryStat("summary.code")
                    val stack = info.toProcessMemoryStat("summary.stack")
                    val graphics = info.toProcessMemoryStat("summary.graphics")
                    // Example: a 100 MB total with 95 MB in the named categories leaves 5 MB;
                    // categories that exceed the total give 0.
                    val other = (mainTotal - java - native - code - stack - graphics)
                        .coerceAtLeast(0L)
                    ProcessMemory(pid, mainTotal, java, native, code, stack, graphics, other)
                }

                else -> {
                    val java = info.dalvikPss.toLong() * 1024L
                    val native = info.nativePss.toLong() * 1024L
                    ProcessMemory(
                        pid = pid,
                        total = mainTotal,
                        javaHeap = java,
                        nativeHeap = native,
                        code = 0L,
                        stack = 0L,
                        graphics = 0L,
                        other = (mainTotal - java - native).coerceAtLeast(0L),
                    )
                }
            }.takeIf { it.total > 0L }

            // Fall back to the Pss line of smaps_rollup when the memory info reports nothing
            return processMemory ?: runCatching {
                // Takes the first number after "Pss:" as kilobytes, so "Pss:  20480 kB" gives
                // 20480 * 1024 bytes, and any read or parse failure gives null.
                File("/proc/$pid/smaps_rollup").readLines()
                    .firstOrNull { it.startsWith("Pss:") }
                    ?.removePrefix("Pss:")
                    ?.trim()
                    ?.substringBefore(' ')
                    ?.toLongOrNull()
                    ?.times(1024L)
                    ?.let { total ->
                        ProcessMemory(pid, total, 0L, 0L, 0L, 0L, 0L, total)
                    }
            }.getOrNull()
        }

        val breakdown = MemoryBreakdown(
            app = memoryOf(0, mainPid),
            core = memoryOf(1, corePid),
            deviceTotal = mi.totalMem,
            deviceAvailable = mi.availMem,
            lowMemory = mi.lowMemory,
        )
        // Published before returning so collectors of latestBreakdown see every new measurement.
        _latestBreakdown.value = breakdown
        return breakdown
    }
}
