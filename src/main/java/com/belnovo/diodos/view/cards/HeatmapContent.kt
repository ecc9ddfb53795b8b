/*
 * Shows a week-by-24-hour usage matrix with hour ticks beneath it, and reports the busiest
 * two-hour window as meta text. `build` stacks the heatmap view over five tick labels. `render`
 * passes the matrix on, sums each hour across all days, then picks the peak window. `sample`
 * builds a synthetic 7×24 matrix in bytes.
 */
package com.belnovo.diodos.view.cards

import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.belnovo.diodos.meta.R
import com.belnovo.diodos.service.usage.UsageRepository
import com.belnovo.diodos.view.usage.UsageHeatmapView

/** 时刻热力——一周 × 24 小时的用量矩阵。 */
class HeatmapContent : UsageCardContent() {

    override val title: Int = R.string.usage_card_heatmap
    override val icon: Int = R.drawable.ic_usage_clock

    private lateinit var heat: UsageHeatmapView

    override fun build(parent: FrameLayout) {
        val col = vertical()
        heat = UsageHeatmapView(context).apply {
            setFloor(0.14f)
            inkSource = (host as UsageCardHolder).ink
        }
        col.addView(heat)
        // 0/6/12/18/24 时刻度
        val ticks = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        listOf("0", "6", "12", "18", "24").forEachIndexed { i, t ->
            ticks.addView(text(10f, alpha = 153).apply {
                text = t
                // Pinning the end labels to the edges keeps 0 and 24 aligned with the grid
                // borders.
                gravity = when (i) { 0 -> Gravity.START; 4 -> Gravity.END; else -> Gravity.CENTER }
            }, LinearLayout.LayoutParams(0, -2, 1f))
        }
        col.addView(ticks, lp(6f))
        parent.addView(col)
    }

    override suspend fun load(repo: UsageRepository, now: Long): Any = repo.weekHeat(now)

    @Suppress("UNCHECKED_CAST")
    override fun render(data: Any?) {
        val m = data as Array<LongArray>
        heat.setValues(m)
        // 峰值：相邻两小时合计最大的起点
        val byHour = LongArray(24) { h -> m.sumOf { it[h] } }
        // Windows wrap past midnight, so hour 23 pairs with hour 0. Ties go to the earliest hour,
        // and the `?: 0` default never triggers because the range is never empty.
        val peak = (0 until 24).maxByOrNull { byHour[it] + byHour[(it + 1) % 24] } ?: 0
        // When every hour is zero the meta is null. Otherwise a peak at 23 is labelled 23 to 1,
        // since (23 + 2) % 24 = 1.
        setMeta(if (byHour.sum() > 0) string(R.string.usage_card_peak, peak, (peak + 2) % 24) else null)
    }

    override fun sample(): Any = Array(7) { d -> LongArray(24) { h ->
        // 演示用形状：中午 + 晚上两个活跃带；周末整体加厚
        val base = doubleArrayOf(.15, .08, .05, .03, .03, .05, .12, .3, .5, .45, .4, .45,
            .60, .50, .42, .45, .5, .55, .62, .72, .85, .97, .90, .55)[h]
        // Rows 5 and 6 get the weekend boost.
        val boost = if (d >= 5) 1.12 else 1.0
        // 按 (h, d) 加一点确定性的起伏
        ((base * boost * (0.85 + ((h * 13 + d * 7) % 10) / 40.0)) * 400).toLong() shl 20
    } }

    override val half = false
}
