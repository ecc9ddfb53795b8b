/*
 * Drives a live memory panel from a coroutine. Each pass reads a breakdown, rebuilds the ring, the
 * legend and the section views from scratch, waits two seconds, then fetches again. Every
 * container is cleared before it is refilled, so a pass replaces the previous one instead of
 * appending to it. The loop has no exit of its own: it stops only when the receiving scope is
 * cancelled, either through delay throwing or through the isActive check after it.
 */
package com.belnovo.diodos.dialog

import android.view.ViewGroup
import android.widget.LinearLayout
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.MemoryUtil
import com.belnovo.diodos.view.MemoryRingView
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Repeatedly fetches a fresh memory breakdown and updates the dialog until cancelled. */
suspend fun CoroutineScope.refreshMemoryDetail(dialog: GotoLineDialog) {
    // Returns before the first fetch if the scope is already cancelled.
    if (!isActive) return
    var breakdown = MemoryUtil.getMemoryBreakdown(dialog.context)

    while (true) {
        val current = breakdown
        // A missing process counts as zero, so the ring and totals still render when a process is
        // absent.
        val appTotal = current.app?.total ?: 0L
        val coreTotal = current.core?.total ?: 0L
        // Each legend item gets its own total plus this combined total.
        val combinedTotal = appTotal + coreTotal

        // ring
        (dialog.btnConfirm as MemoryRingView).centerValue = MemoryUtil.formatSize(combinedTotal)
        (dialog.btnConfirm as MemoryRingView).setSegments(listOf(
            MemoryRingView.Segment(appTotal, dialog.currentLine),
            MemoryRingView.Segment(coreTotal, dialog.totalLines),
        ))

        // legend
        (dialog.lineInputLayout as ViewGroup).removeAllViews()
        (dialog.lineInputLayout as ViewGroup).addView(
            dialog.legendItem(R.string.memory_detail_app, dialog.currentLine, appTotal, combinedTotal),
        )
        (dialog.lineInputLayout as ViewGroup).addView(
            dialog.legendItem(R.string.memory_detail_core, dialog.totalLines, coreTotal, combinedTotal),
        )

        // sections
        (dialog.lineInput as LinearLayout).removeAllViews()
        dialog.addProcessSection(R.string.memory_detail_app_process, current.app, dialog.currentLine)
        val core = current.core
        // With no core process, a single status row replaces the core details, using the same
        // totalLines argument as the core ring segment.
        if (core != null) {
            dialog.addProcessSection(R.string.memory_detail_core_process, core, dialog.totalLines)
        } else {
            dialog.addSection(
                R.string.memory_detail_core_process,
                dialog.totalLines,
                listOf(
                    dialog.context.getString(R.string.memory_detail_status) to
                        dialog.context.getString(R.string.memory_detail_core_not_running),
                ),
            )
        }
        // Clamped so a larger available figure cannot make usage negative, e.g. total 8 GB and
        // available 9 GB give 0.
        val used = (current.deviceTotal - current.deviceAvailable).coerceAtLeast(0L)
        // For example, app plus core of 1.5 GB on a 6 GB device gives 25.0. A zero total gives 0.0
        // instead of dividing a double by zero, which would give Infinity or NaN. Locale.ROOT
        // below keeps a dot as the decimal separator.
        val share = if (current.deviceTotal > 0) combinedTotal * 100.0 / current.deviceTotal else 0.0
        dialog.addSection(
            R.string.memory_detail_device, null,
            listOf(
                dialog.context.getString(R.string.memory_detail_device_used) to
                    "${MemoryUtil.formatSize(used)} / ${MemoryUtil.formatSize(current.deviceTotal)}",
                dialog.context.getString(R.string.memory_detail_device_available) to
                    MemoryUtil.formatSize(current.deviceAvailable),
                dialog.context.getString(R.string.memory_detail_device_share) to
                    String.format(Locale.ROOT, "%.1f%%", share),
                dialog.context.getString(R.string.memory_detail_low_memory) to
                    dialog.context.getString(
                        if (current.lowMemory) R.string.memory_detail_yes else R.string.memory_detail_no,
                    ),
            ),
        )

        delay(2000) // poll for live updates, fetched off the main thread
        // A cancellation that arrives during the wait ends the loop before another fetch.
        if (!isActive) break
        breakdown = MemoryUtil.getMemoryBreakdown(dialog.context)
    }
}
