/*
 * Provides a dashboard card with two size variants: a full-width line chart of upload and download
 * speed, and a compact half-width speed view. createView inflates the layout and gives it
 * RecyclerView parameters. The holder's bind reads the card's saved variant, lets applyVariant
 * switch containers and colours, then fills either the compact view or the chart from the card's
 * "trafficData" entry. presetSize stores the variant per card in private SharedPreferences, and
 * cardSizeFor maps it to half or full width. Each trafficData item pairs upload and download
 * numbers, in that order.
 */
package com.belnovo.diodos.view.cards

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.store.UiStore
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.view.DashboardCard
import com.belnovo.diodos.view.SpeedLinesView
import com.belnovo.diodos.view.cards.base.BaseCard
import com.belnovo.diodos.view.cards.base.CardViewHolder
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import kotlin.math.cos
import kotlin.math.sin

/**
 * 流量图表卡片
 * 显示网络流量图表
 */
class TrafficChartCard : BaseCard {

    override fun createView(context: Context): View {
        val inflater = LayoutInflater.from(context)
        // Inflating without a parent drops the root's XML layout parameters, which is why
        // RecyclerView parameters are built and attached below.
        val view = inflater.inflate(R.layout.card_traffic_chart, null)
        
        // 设置特定的布局参数
        val layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        )
        // 底部间距 20dp
        val density = context.resources.displayMetrics.density
        // 20 dp converted to pixels and truncated; at density 2.75 this is 55.
        layoutParams.bottomMargin = (20 * density).toInt()
        view.layoutParams = layoutParams
        
        return view
    }

    override fun createViewHolder(view: View): CardViewHolder {
        return TrafficChartViewHolder(view)
    }

    /**
     * Only SIZE_COMPACT is half width. Every other variant, unknown ones included, is full width,
     * and hostMode is not consulted.
     */
    override fun cardSizeFor(variant: Int, hostMode: DashboardCard.CardSize) =
        if (variant == SIZE_COMPACT) DashboardCard.CardSize.HALF_WIDTH
        else DashboardCard.CardSize.FULL_WIDTH

    override fun presetSize(variant: Int, context: Context, cardId: String) {
        // A card id containing '#' gets its own key, so "chart#2" becomes "variant@chart#2"; every
        // id without '#' shares the plain "variant" key. apply() updates the in-memory preferences
        // at once and writes them to disk in the background.
        val key = if (cardId.contains('#')) "variant@$cardId" else "variant"
        context.getSharedPreferences("traffic_chart_card_prefs", Context.MODE_PRIVATE)
            .edit().putInt(key, variant).apply()
    }

    override fun savedCardSize(context: Context, cardId: String, hostMode: DashboardCard.CardSize) =
        cardSizeFor(savedTrafficVariant(context, cardId), hostMode)

    /**
     * Any variant other than SIZE_COMPACT is labelled as the large size.
     */
    override fun sizeVariantName(context: Context, variant: Int): String =
        context.getString(
            if (variant == SIZE_COMPACT) R.string.widget_width_half else R.string.widget_size_large
        )

    /**
     * 流量图表ViewHolder
     */
    class TrafficChartViewHolder(view: View) : CardViewHolder(view) {

        // Looked up once per holder. The inflated layout must contain these ids, because a missing
        // one puts null into a non-null property and fails construction.
        private val cardContent: View = view.findViewById(R.id.card_content)
        private val standardContent: View = view.findViewById(R.id.standard_content)
        private val compactContent: View = view.findViewById(R.id.compact_content)

        override fun applyPreviewSize(variant: Int) {
            // applyVariant runs first, so the compact container is visible and coloured before the
            // sample data is drawn.
            applyVariant(variant)
            if (variant == SIZE_COMPACT) {
                // 预览用的模拟流速数据
                val fake = ArrayList<Pair<Long, Long>>(30).apply {
                    // Builds 30 synthetic samples, paired upload first to match how bind reads
                    // trafficData.
                    for (i in 0 until 30) {
                        val t = i.toDouble()
                        // At t = 0 the sines are 0, giving 0.9 × 1.6 × 1048576, which truncates to
                        // 1509949.
                        val down = ((sin(t / 3.2) * 0.5 + sin(t / 1.7) * 0.25 + 0.9) * 1.6 * 1024 * 1024).toLong().coerceAtLeast(0L)
                        // At t = 0 cos is 1, giving (0.4 + 0.6) × 180 × 1024 = 184320.
                        val up = ((cos(t / 2.6) * 0.4 + 0.6) * 180 * 1024).toLong()
                        add(up to down)
                    }
                }
                itemView.updateCompact(fake, smoothTransition = false)
            }
        }

        /** standard ↔ compact 半宽流速模式切换。 */
        fun applyVariant(variant: Int) {
            val compact = variant == SIZE_COMPACT
            // GONE rather than INVISIBLE, so the hidden container takes no layout space.
            standardContent.visibility = if (compact) View.GONE else View.VISIBLE
            compactContent.visibility = if (compact) View.VISIBLE else View.GONE

            // compact 的配色：普通模式用白色系；打开"统一实色卡片色"后按浅/深色主题使用固定配色。
            val simple = UiStore(itemView.context).dashboardSimpleThemeEnabled
            // 实色卡片模式下由本卡自己负责卡面背景
            itemView.setTag(R.id.dashboard_owns_surface, compact && simple)
            // The owns-surface tag above is written on every call and is true only for compact in
            // solid-card mode, so a recycled holder that moves back to standard or normal mode
            // clears it. The standard variant leaves the compact colours as they were.
            if (compact) {
                val ctx = itemView.context
                val density = ctx.resources.displayMetrics.density
                // In normal mode everything is white. Upload values and the upload arrow use alpha
                // 200, and the speed-line render colour uses alpha 110.
                if (!simple) {
                    // 普通模式：白色星线与图标，上传一列稍淡
                    val amber = Color.WHITE
                    val amberFaint = ColorUtils.setAlphaComponent(amber, 200)   // 上传列
                    val starColor = ColorUtils.setAlphaComponent(amber, 110)
                    itemView.findViewById<SpeedLinesView>(R.id.speed_lines).apply {
                        setColors(amber, starColor, true, true)
                        setInsetTop(40f * density)
                        setInsetBottom(14f * density)
                    }
                    // 清掉遮罩背景
                    itemView.findViewById<View>(R.id.compact_title_scrim).background = null
                    itemView.findViewById<View>(R.id.compact_bottom_scrim).background = null
                    // 标题/图标/下载 = amber，上传淡一档
                    tintedIcon(R.id.compact_icon, R.drawable.ic_chart_bell_curve, amber)
                    tintedIcon(R.id.compact_download_arrow, R.drawable.ic_baseline_arrow_downward, amber)
                    tintedIcon(R.id.compact_upload_arrow, R.drawable.ic_baseline_arrow_upward, amberFaint)
                    fix(itemView.findViewById(R.id.compact_title), amber)
                    fix(itemView.findViewById(R.id.compact_download_value), amber)
                    fix(itemView.findViewById(R.id.compact_upload_value), amberFaint)
                } else {
                // In solid-card mode, colours follow the current light or dark theme. The surface
                // takes fly_card_background, and text and icons take fixed RGB values for each
                // theme.
                val dark = ThemeManager.getCurrentIsDarkMode(ctx)
                // 实色卡片模式：卡底取 fly_card_background；主文字深色主题为白、浅色主题为 #1C1C1E
                val bg = ContextCompat.getColor(ctx, R.color.fly_card_background)
                val primary = if (dark) Color.WHITE else Color.rgb(0x1C, 0x1C, 0x1E)
                val textSecondary = Color.rgb(0x8E, 0x8E, 0x93)
                val base = if (dark) Color.rgb(48, 209, 88) else Color.rgb(52, 199, 89)
                val cyan = if (dark) Color.rgb(100, 210, 255) else Color.rgb(50, 173, 230)
                // 整个卡面染成卡底实色
                cardContent.setBackgroundColor(bg)
                itemView.findViewById<SpeedLinesView>(R.id.speed_lines).apply {
                    // Speed lines use the primary text colour, with the render colour at alpha 90,
                    // and night mode follows the theme.
                    setColors(primary, ColorUtils.setAlphaComponent(primary, 90), dark, false)
                    setInsetTop(40f * density)
                    setInsetBottom(14f * density)
                }
                // 顶部遮罩：卡底色从 240 alpha 渐变到透明
                itemView.findViewById<View>(R.id.compact_title_scrim).background = GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(ColorUtils.setAlphaComponent(bg, 240), ColorUtils.setAlphaComponent(bg, 0))
                )
                // 底部遮罩：卡底色 235 → 150 → 透明
                itemView.findViewById<View>(R.id.compact_bottom_scrim).background = GradientDrawable(
                    GradientDrawable.Orientation.BOTTOM_TOP,
                    intArrayOf(
                        ColorUtils.setAlphaComponent(bg, 235),
                        ColorUtils.setAlphaComponent(bg, 150),
                        ColorUtils.setAlphaComponent(bg, 0)
                    )
                )

                // base → 图标 + 下载箭头；cyan → 上传箭头
                tintedIcon(R.id.compact_icon, R.drawable.ic_chart_bell_curve, base)
                tintedIcon(R.id.compact_download_arrow, R.drawable.ic_baseline_arrow_downward, base)
                tintedIcon(R.id.compact_upload_arrow, R.drawable.ic_baseline_arrow_upward, cyan)

                fix(itemView.findViewById(R.id.compact_title), base)
                fix(itemView.findViewById(R.id.compact_download_value), primary)
                fix(itemView.findViewById(R.id.compact_upload_value), textSecondary)
                }
            }
        }

        /** 按指定颜色染色图标并设为该 View 的背景 */
        private fun tintedIcon(viewId: Int, drawableRes: Int, @androidx.annotation.ColorInt color: Int) {
            val v = itemView.findViewById<View>(viewId)
            // mutate() gives this view its own drawable state, so tinting it does not recolour
            // other users of the same resource. A missing drawable leaves the background null.
            val d = ContextCompat.getDrawable(itemView.context, drawableRes)?.mutate()
            d?.setTint(color)
            v.background = d
        }

        override fun bind(card: DashboardCard, showDeleteButton: Boolean) {
            // The variant is read per card id and applied before anything else, so a recycled
            // holder shows the right container before any content is filled in.
            val variant = savedTrafficVariant(itemView.context, card.id)
            applyVariant(variant)

            // 删除按钮
            val deleteButton = itemView.findViewById<ImageView>(R.id.delete_button)
            // There are three cases. Showing the button attaches the delete callback and fades it
            // in. Hiding a visible button runs a 150 ms fade and shrink, then sets GONE when it
            // ends. Otherwise the button is set GONE at once, without animation.
            if (deleteButton != null) {
                if (showDeleteButton) {
                    deleteButton.visibility = View.VISIBLE
                    deleteButton.setOnClickListener { deleteListener?.invoke(card, bindingAdapterPosition) }
                    // 删除按钮淡入动画
                    animateIn(deleteButton)
                } else if (deleteButton.visibility == View.VISIBLE) {
                    // 删除按钮淡出动画
                    val alphaAnim = android.animation.ObjectAnimator.ofFloat(deleteButton, "alpha", 1f, 0f)
                    val scaleXAnim = android.animation.ObjectAnimator.ofFloat(deleteButton, "scaleX", 1f, 0f)
                    val scaleYAnim = android.animation.ObjectAnimator.ofFloat(deleteButton, "scaleY", 1f, 0f)
                    val animatorSet = android.animation.AnimatorSet()
                    animatorSet.playTogether(alphaAnim, scaleXAnim, scaleYAnim)
                    animatorSet.duration = 150L
                    animatorSet.interpolator = android.view.animation.DecelerateInterpolator()
                    animatorSet.addListener(object : android.animation.AnimatorListenerAdapter() {
                        // Visibility changes only after the fade, so the button stays laid out
                        // while it shrinks.
                        override fun onAnimationEnd(animation: android.animation.Animator) {
                            deleteButton.visibility = View.GONE
                        }
                    })
                    animatorSet.start()
                } else {
                    deleteButton.visibility = View.GONE
                }
            }

            // 点击回调
            card.onClick?.let { setOnClickListener(it) }

            // The compact variant returns early, leaving the title and chart untouched. A missing
            // trafficData entry, or one that is not a List, becomes an empty list.
            if (variant == SIZE_COMPACT) {
                // compact：交给 updateCompact 显示流速
                @Suppress("UNCHECKED_CAST")
                val fake = card.data?.get("trafficData") as? List<Pair<Number, Number>> ?: emptyList()
                itemView.updateCompact(fake, smoothTransition = false)
                return
            }

            // 标题
            val titleTextView = itemView.findViewById<TextView>(R.id.card_title)
            titleTextView?.text = card.title

            // 图表
            val lineChart = itemView.findViewById<LineChart>(R.id.traffic_chart)
            val chartPlaceholder = itemView.findViewById<TextView>(R.id.chart_placeholder)

            // Chart settings are reapplied on every bind, whatever state a recycled chart was left
            // in.
            if (lineChart != null) {
                // 配置图表
                lineChart.description.isEnabled = false
                // 关闭拖动、缩放与高亮，只保留触摸事件
                lineChart.setTouchEnabled(true)
                // Touch stays enabled so the listener below receives events, while dragging,
                // scaling, zoom and highlighting are all switched off.
                lineChart.isDragEnabled = false
                lineChart.setScaleEnabled(false)
                lineChart.setPinchZoom(false)
                lineChart.isDoubleTapToZoomEnabled = false
                lineChart.isHighlightPerTapEnabled = false
                lineChart.isHighlightPerDragEnabled = false
                lineChart.legend.isEnabled = false
                lineChart.setDrawGridBackground(false)
                lineChart.setBackgroundColor(android.graphics.Color.TRANSPARENT)
                // 防止图表容器与上层 ViewPager2/RecyclerView 之间的父子触摸事件抢夺
                lineChart.setOnTouchListener { v, event ->
                    when (event.actionMasked) {
                        android.view.MotionEvent.ACTION_DOWN -> {
                            // On press, the chart asks its ancestors not to intercept the rest of
                            // the gesture, so a scrolling parent cannot take it over. Returning
                            // false leaves the event unconsumed, so the chart's own touch handling
                            // still runs.
                            v.parent?.requestDisallowInterceptTouchEvent(true)
                        }
                    }
                    false
                }

                // X轴配置：底部白色文字
                val xAxis = lineChart.xAxis
                xAxis.position = XAxis.XAxisPosition.BOTTOM
                xAxis.setDrawGridLines(false)
                xAxis.setDrawAxisLine(false)
                xAxis.textColor = android.graphics.Color.WHITE
                xAxis.textSize = 10f
                // Granularity 1 keeps labels on whole sample indices. The formatter truncates the
                // x value, so index 12 reads "12s", counting each sample as one second.
                xAxis.granularity = 1f
                xAxis.setGranularityEnabled(true)
                // 强制 5 个刻度
                xAxis.setLabelCount(5, true)
                xAxis.setAvoidFirstLastClipping(true)
                xAxis.valueFormatter = object : ValueFormatter() {
                    override fun getFormattedValue(value: Float): String {
                        // 按索引显示秒数
                        return "${value.toInt()}s"
                    }
                }

                // Y轴配置：只画网格线，不画轴线和标签
                val leftAxis = lineChart.axisLeft
                leftAxis.setDrawGridLines(true)
                leftAxis.setDrawAxisLine(false)
                leftAxis.setDrawLabels(false)
                // #40FFFFFF is white at alpha 0x40, about a quarter opacity.
                leftAxis.gridColor = Color.parseColor("#40FFFFFF")

                // 禁用右轴
                lineChart.axisRight.isEnabled = false

                // 设置自定义视口，避免图表重置视口
                lineChart.setViewPortOffsets(0f, 0f, 0f, 0f)

                // 加载数据
                val trafficData = card.data?.get("trafficData") as? List<*>

                // 设置数据
                if (trafficData != null && trafficData.isNotEmpty()) {
                    val uploadEntries = ArrayList<Entry>()
                    val downloadEntries = ArrayList<Entry>()

                    // Each item must be a Pair of Numbers, or the casts throw, and the list index
                    // becomes x. For [(1000, 5000), (1200, 6400)] this yields upload points (0,
                    // 1000) and (1, 1200), and download points (0, 5000) and (1, 6400).
                    trafficData.forEachIndexed { index, item ->
                        val pair = item as Pair<*, *>
                        val uploadSpeed = (pair.first as Number).toLong()
                        val downloadSpeed = (pair.second as Number).toLong()
                        val xValue = index.toFloat()

                        // 上传（先绘制，在下方）
                        uploadEntries.add(Entry(xValue, uploadSpeed.toFloat()))
                        // 下载（后绘制，在上方）
                        downloadEntries.add(Entry(xValue, downloadSpeed.toFloat()))
                    }

                    // 更新数据集
                    updateChartData(lineChart, uploadEntries, downloadEntries)

                    // 显示图表，隐藏占位文本
                    chartPlaceholder?.visibility = View.GONE
                    // Chart and placeholder visibility flip together, so a recycled holder never
                    // shows both.
                    lineChart.visibility = View.VISIBLE
                } else {
                    // 显示占位文本，隐藏图表
                    chartPlaceholder?.visibility = View.VISIBLE
                    // A missing or empty list shows the placeholder instead of an empty chart.
                    lineChart.visibility = View.GONE
                }
            }
        }

        /**
         * 更新图表数据
         * @param lineChart 目标图表
         * @param uploadEntries 上传数据点
         * @param downloadEntries 下载数据点
         */
        private fun updateChartData(lineChart: LineChart, uploadEntries: ArrayList<Entry>, downloadEntries: ArrayList<Entry>) {
            // 上传折线：白色，绘制在下方
            val uploadDataSet = LineDataSet(uploadEntries, "上传")
            // New data sets are built on every call and replace the previous data. Upload is
            // listed first in LineData, which is why it is drawn underneath download.
            uploadDataSet.color = Color.WHITE
            uploadDataSet.setDrawCircles(false)
            uploadDataSet.setLineWidth(3f)
            uploadDataSet.setDrawValues(false)
            uploadDataSet.setDrawFilled(true)
            uploadDataSet.fillColor = Color.WHITE
            uploadDataSet.fillAlpha = 50
            // Cubic Bézier mode with intensity 0.2 smooths the line between sample points.
            uploadDataSet.mode = LineDataSet.Mode.CUBIC_BEZIER
            uploadDataSet.cubicIntensity = 0.2f

            // 下载折线：半透明白色，绘制在上方
            val downloadDataSet = LineDataSet(downloadEntries, "下载")
            // #80FFFFFF is white at half alpha. Its fill uses alpha 30, against upload's 50, out
            // of 255.
            downloadDataSet.color = Color.parseColor("#80FFFFFF")
            downloadDataSet.setDrawCircles(false)
            downloadDataSet.setLineWidth(3f)
            downloadDataSet.setDrawValues(false)
            downloadDataSet.setDrawFilled(true)
            downloadDataSet.fillColor = Color.parseColor("#80FFFFFF")
            downloadDataSet.fillAlpha = 30
            downloadDataSet.mode = LineDataSet.Mode.CUBIC_BEZIER
            downloadDataSet.cubicIntensity = 0.2f

            // 设置数据
            val lineData = LineData(uploadDataSet, downloadDataSet)
            lineChart.setData(lineData)
            // invalidate() forces a redraw with the new data.
            lineChart.invalidate()
        }

        companion object {
            /** 设置文字颜色，并把该颜色记录为原始色与固定色。 */
            private fun fix(view: TextView, @androidx.annotation.ColorInt c: Int) {
                view.setTextColor(c)
                view.setTag(R.id.dashboard_original_text_color, c)
                view.setTag(R.id.dashboard_simple_fixed_text_color, c)
            }
        }
    }

    /**
     * Variant 0 is the standard chart; 1, SIZE_COMPACT, is the half-width speed view.
     */
    companion object {
        /** 卡片 size 变体：compact 半宽流速条 */
        const val SIZE_COMPACT = 1
    }

    /**
     * Two variants exist: 0 for standard and 1 for compact.
     */
    override fun sizeVariantCount() = 2
}
