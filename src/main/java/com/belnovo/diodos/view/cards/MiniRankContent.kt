/*
 * Shows a ranked list of rows on a card, with an "empty" message stacked over it in the same
 * frame, and fills in row icons after the list is shown. build must run first, because playEnter
 * and render use the lateinit views it creates. render swaps in the new rows and shows the empty
 * text only when there are none. When some row has an icon URL but no icon, render starts one
 * main-thread coroutine that loads those icons and replaces the rows with copies that carry them.
 * iconJob is shared between renders, so a newer render that needs icons cancels the older load.
 */
package com.belnovo.diodos.view.cards

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.TextView

import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.STUNClient
import com.belnovo.diodos.view.usage.UsageMiniRankView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Small ranked breakdown list. Row icons load asynchronously and render
 * inline when ready.
 */
abstract class MiniRankContent : UsageCardContent() {
    override val half = true
    override val switchableRange = true

    lateinit var rank: UsageMiniRankView
    private lateinit var empty: TextView
    private var iconJob: Job? = null

    override fun build(layout: FrameLayout) {
        rank = UsageMiniRankView(context).apply {
            inkSource = (host as UsageCardHolder).ink
        }
        layout.addView(rank, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        empty = text(12.5f, alpha = 179).apply {
            setText(R.string.usage_card_empty)
            gravity = Gravity.CENTER
        }
        layout.addView(
            empty,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
    }

    override fun playEnter() {
        // Reset any earlier scroll so the reveal and fade start from the top of the list.
        rank.scrollTo(0, 0)
        rank.playReveal()
        rank.alpha = 0f
        // The list starts 6dp low and transparent, then slides up and fades in over 320 ms.
        rank.translationY = dp(6f).toFloat()
        rank.animate().alpha(1f).translationY(0f)
            .setDuration(320).setInterpolator(PathInterpolator(0.2f, 0.9f, 0.25f, 1f)).start()
    }

    override fun render(data: Any?) {
        // The cast assumes load produced a List of Row; any other type throws ClassCastException
        // here.
        @Suppress("UNCHECKED_CAST")
        val rows = data as List<UsageMiniRankView.Row>
        rank.rows = rows
        empty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        setMeta(string(range.label))

        // Fetch icons for rows that carry a URL but no icon yet.
        if (rows.isEmpty()) return
        // No coroutine is started when every row already has an icon or has no URL to load from.
        val pending = rows.any { it.icon == null && it.iconUrl != null }
        if (!pending) return
        // Only one icon load runs per card; a render that needs no icons leaves an older job
        // running, and the identity check below stops that job's result from being applied.
        iconJob?.cancel()
        iconJob = CoroutineScope(Dispatchers.Main).launch {
            // map keeps row order and count; rows with an icon, or with no URL, pass through
            // unchanged.
            val resolved = rows.map { row ->
                if (row.icon != null || row.iconUrl == null) row
                else {
                    // Rows without an iconKey fall back to their label as the key passed to the
                    // loader.
                    val key = row.iconKey ?: row.label
                    val drawable = STUNClient.load(context, key, row.iconUrl!!)
                    if (drawable != null) {
                        // A new Row is built rather than changed in place, and every other field
                        // is copied over; on a null drawable the original row is kept.
                        UsageMiniRankView.Row(row.label, row.value, drawable, row.emoji, true, row.iconUrl, row.iconKey)
                    } else row
                }
            }
            // Only apply if the rows have not been replaced in the meantime.
            if (rank.rows === rows) rank.rows = resolved
        }
    }
}
