/*
 * Shows where traffic went as a proportional split bar above a two-column ranked list, where each
 * bar segment and list swatch share a colour picked by item index. `build` creates the bar, grid
 * and empty-state label once. `load` fetches the ranking for the selected range and attaches any
 * group icon it can resolve. `render` rebuilds the grid on each call, queues every item still
 * lacking an icon, then fetches those icons in a coroutine. `sample` returns demo data whose icons
 * are all null, so demo rows always take that deferred icon path.
 */
package com.belnovo.diodos.view.cards

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.belnovo.diodos.meta.R
import com.belnovo.diodos.service.usage.UsageRepository
import com.belnovo.diodos.view.usage.UsageFormat
import com.belnovo.diodos.view.usage.UsageLabels
import com.belnovo.diodos.view.usage.UsageSplitBarView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** 流量去向——占比条 + 两列排行，色段与各项色块一一对应。 */
class DestinationsContent : UsageCardContent() {

    override val title: Int = R.string.usage_card_destinations
    override val icon: Int = R.drawable.ic_usage_route
    override val switchableRange = true

    private data class Item(val name: String, val bytes: Long, val icon: Drawable?)

    private lateinit var bar: UsageSplitBarView
    private lateinit var grid: LinearLayout
    private lateinit var empty: TextView
    /**
     * Holds the deferred icon loader from the latest `render`, which is cancelled before a new one
     * starts.
     */
    private var iconJob: Job? = null
    /**
     * Pairs each item name with its empty `ImageView`; refilled on every `render`.
     */
    private val pendingIcons = ArrayList<Pair<String, ImageView>>()

    override fun build(parent: FrameLayout) {
        val col = vertical()
        // Reads the shared ink from the host, which must be a `UsageCardHolder`, or the cast
        // throws.
        bar = UsageSplitBarView(context, null).apply { inkSource = (this@DestinationsContent.host as UsageCardHolder).ink }
        col.addView(bar, lp(2f, dp(10f)))

        // 两列排版：按排行顺序先左后右逐行填充
        grid = vertical()
        col.addView(grid, lp(12f))

        empty = text(12.5f, alpha = 179).apply {
            setText(R.string.usage_card_empty); gravity = Gravity.CENTER
            setPadding(0, dp(8f), 0, dp(4f))
        }
        col.addView(empty)
        parent.addView(col)
    }

    override suspend fun load(repo: UsageRepository, now: Long): Any =
        repo.ranking(5, 6, range.start(now), now + 1).map {
            Item(it.name, it.total, UsageLabels.groupIcon(context, it.name))
        }

    override fun playEnter() {
        bar.playReveal()
        // Resets the grid to hidden and slightly lowered, so the fade-in replays from the same
        // state each time.
        grid.alpha = 0f
        grid.translationY = dp(6f).toFloat()
        grid.animate().alpha(1f).translationY(0f).setStartDelay(60).setDuration(320)
            .setInterpolator(PathInterpolator(0.2f, 0.9f, 0.25f, 1f)).start()
    }

    @Suppress("UNCHECKED_CAST")
    override fun render(data: Any?) {
        val items = data as List<Item>
        val palette = UsageLabels.groupPalette
        // Segment `i` uses palette colour `i % size`, the same index the grid computes as `row * 2
        // + col`. For example, the fourth item sits at row 1, col 1, which gives index 3 in both
        // places.
        bar.setSegments(items.mapIndexed { i, it -> it.bytes to palette[i % palette.size] })

        grid.removeAllViews()
        empty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        // Drops views queued by the previous render, since `removeAllViews` above detached them.
        pendingIcons.clear()

        // 等宽两列：色块 + 图标 + 名字 + 字节数（数字等宽让列对齐）
        items.chunked(2).forEachIndexed { row, pair ->
            val rowView = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            pair.forEachIndexed { col, it ->
                val color = palette[(row * 2 + col) % palette.size]
                rowView.addView(LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    addView(View(context).apply {
                        background = GradientDrawable().apply { setColor(color); cornerRadius = dp(2f).toFloat() }
                    }, LinearLayout.LayoutParams(dp(4f), dp(20f)))
                    // 分组图标框；没有现成图标的项记下来，稍后异步补载
                    addView(FrameLayout(context).apply {
                        background = GradientDrawable().apply {
                            setColor(0xEBFFFFFF.toInt()); cornerRadius = dp(6f).toFloat()
                        }
                        addView(ImageView(context).apply {
                            it.icon?.let { d -> setImageDrawable(d) }
                            setPadding(dp(3f), dp(3f), dp(3f), dp(3f))
                        }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                        // Child 0 is the `ImageView` added just above, because it is this frame's
                        // only child.
                        if (it.icon == null) pendingIcons.add(it.name to getChildAt(0) as ImageView)
                    }, LinearLayout.LayoutParams(dp(20f), dp(20f)).apply { marginStart = dp(7f) })
                    addView(text(12.5f).apply {
                        text = it.name; ellipsize = TextUtils.TruncateAt.END
                    }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(7f) })
                    addView(text(12.5f, mono = true).apply { text = UsageFormat.bytes(it.bytes, compact = true) })
                }, LinearLayout.LayoutParams(0, -2, 1f).apply {
                    // Only the right cell gets the gap, so the two columns stay separated without
                    // left padding.
                    if (col == 1) marginStart = dp(14f)
                })
            }
            // 奇数项最后一行补空格，保证两列等宽
            if (pair.size == 1) rowView.addView(View(context),
                LinearLayout.LayoutParams(0, 1, 1f).apply { marginStart = dp(14f) })
            grid.addView(rowView, lp(if (row == 0) 0f else 10f))
        }

        setMeta(string(range.label))
        if (pendingIcons.isNotEmpty()) {
            // Copied so a later `render` clearing `pendingIcons` cannot change the list this loop
            // walks.
            val snapshot = pendingIcons.toList()
            iconJob?.cancel()
            // Runs on the main dispatcher because it sets drawables on views.
            iconJob = CoroutineScope(Dispatchers.Main).launch {
                snapshot.forEach { (name, view) ->
                    UsageLabels.groupIcon(context, name)?.let { view.setImageDrawable(it) }
                }
            }
        }
    }

    override fun sample(): Any {
        // 演示数据，数值单位为 MiB（shl 20 换算成字节）
        val demo = listOf("YouTube" to 980L, "国内服务" to 830L, "Netflix" to 620L, "ChatGPT" to 310L,
            "Telegram" to 240L, "GitHub" to 180L)
        // `shl 20` multiplies by 1,048,576, so 980 becomes 1,027,604,480 bytes.
        return demo.map { (name, g) -> Item(name, g shl 20, null) }
    }

    override val half = false
}
