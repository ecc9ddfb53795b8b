/*
 * Shows a dashboard card with the memory taken by the app and its core process, as a two-colour
 * split bar with legends when expanded and one line of text when collapsed. The outer card
 * inflates the layout, stores a collapsed flag for preview presets and creates the holder, which
 * does the rest. The holder fetches a breakdown once on every bind and after a GC tap. While the
 * card is visible it also runs a loop that collects the shared latest breakdown and re-samples
 * every 10 seconds. The collapsed flag is kept in one private preferences file shared by the card
 * and the holder.
 */
package com.belnovo.diodos.view.cards

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.util.Log
import android.util.TypedValue
import androidx.core.content.edit
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.RecyclerView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import android.content.Context
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.MemoryUtil
import com.belnovo.diodos.view.DashboardCard
import com.belnovo.diodos.view.MemorySplitBarView
import com.belnovo.diodos.view.ResizableHalfCardHelper
import com.belnovo.diodos.view.cards.base.BaseCard
import com.belnovo.diodos.view.cards.base.CardViewHolder
import com.belnovo.diodos.view.cards.base.ViewActiveTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * 内存使用卡片
 * 展示应用与核心进程的内存占用
 */
class MemoryUsageCard : BaseCard {

    /**
     * The preference file and base key for the collapsed flag; instances whose id contains '#'
     * append "@" plus the id to the key.
     */
    companion object {
        private const val PREFS_NAME = "memory_usage_card_prefs"
        private const val PREF_COLLAPSED = "card_collapsed"
    }

    /**
     * Inflating with a null parent and attachToRoot false leaves the view detached, so the host
     * that adds it supplies the layout params.
     */
    override fun createView(context: Context): View {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.card_memory_usage, null, false)
        return view
    }

    override fun createViewHolder(view: View): CardViewHolder {
        return MemoryUsageCardViewHolder(view)
    }

    // 两种尺寸：展开与折叠
    override fun sizeVariantCount(): Int = 2

    /**
     * Returning null gives the two variants no display name.
     */
    override fun sizeVariantName(context: Context, variant: Int): String? = null

    /**
     * Variants never change the dashboard size; they only choose the collapsed flag, so both size
     * lookups return the default unchanged.
     */
    override fun cardSizeFor(variant: Int, defaultSize: DashboardCard.CardSize): DashboardCard.CardSize =
        defaultSize

    override fun savedCardSize(
        context: Context,
        cardId: String,
        defaultSize: DashboardCard.CardSize
    ): DashboardCard.CardSize = defaultSize

    /**
     * Variant 1 means collapsed. For example, id "mem#2" writes "card_collapsed@mem#2", while an
     * id without '#' writes the shared "card_collapsed"; apply() writes asynchronously.
     */
    override fun presetSize(variant: Int, context: Context, cardId: String) {
        val collapsed = variant == 1
        val suffix = if (cardId.contains('#')) "@$cardId" else ""
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(PREF_COLLAPSED + suffix, collapsed)
            .apply()
    }

    /**
     * 使用 ViewHolder 模式管理卡片状态
     */
    class MemoryUsageCardViewHolder(view: View) : CardViewHolder(view) {
        private val memoryUsageText: TextView = view.findViewById(R.id.memory_usage_text)
        private val memoryPercentageText: TextView = view.findViewById(R.id.memory_percentage_text)
        private val statusText: TextView = view.findViewById(R.id.status_text)
        private val memoryTypeText: TextView = view.findViewById(R.id.memory_type_text)
        private val loadingIndicator: ProgressBar = view.findViewById(R.id.loading_indicator)
        private val gcButton: ImageView = view.findViewById(R.id.gc_button)
        private val cardContent: View = view.findViewById(R.id.card_content)
        private val resizeHandle: ImageView = view.findViewById(R.id.resize_handle)
        private val bottomStatusLayout: View = view.findViewById(R.id.bottom_status_layout)

        // 图形化内存区域
        private val splitBlock: View = view.findViewById(R.id.memory_split_block)
        private val splitValue: TextView = view.findViewById(R.id.memory_split_value)
        private val splitUnit: TextView = view.findViewById(R.id.memory_split_unit)
        private val splitBar: MemorySplitBarView = view.findViewById(R.id.memory_split_bar)
        private val legendApp: TextView = view.findViewById(R.id.memory_legend_app)
        private val legendCore: TextView = view.findViewById(R.id.memory_legend_core)
        private val appDot: View = view.findViewById(R.id.memory_legend_app_dot)
        /**
         * Non-null while the visible-state loop runs; startAutoRefresh checks it so a second
         * activation does not start a second loop.
         */
        var autoRefreshJob: Job? = null

        /**
         * The legend dot's drawable is mutated before tinting so that the tint stays on this view
         * and does not reach other drawables sharing the same state.
         */
        private fun applyThemeColors() {
            val ctx = itemView.context
            // The bar draws the app share in color and the core remainder as a lighter shade of
            // it, over the track.
            splitBar.color = ctx.getColor(R.color.primary_dark)
            splitBar.trackColor = ctx.getColor(R.color.primary_container)
            appDot.background?.mutate()?.setTint(ctx.getColor(R.color.primary_dark))
        }

        /** 卡片可见状态跟踪：不可见时停止自动刷新，可见时启动 */
        private fun setupViewActive() {
            // The callback given to the tracker turns the refresh loop on when it reports true and
            // off when it reports false.
            ViewActiveTracker(itemView) { active ->
                if (active) {
                    startAutoRefresh()
                } else {
                    stopAutoRefresh()
                }
            }
        }

        private fun startAutoRefresh() {
            if (autoRefreshJob != null || previewMode) return
            val context = itemView.context
            // Uses the lifecycle scope when the context is a LifecycleOwner, so the job ends with
            // it; otherwise it falls back to GlobalScope, which only stopAutoRefresh cancels.
            val scope: CoroutineScope = (context as? LifecycleOwner)?.lifecycleScope
                ?: GlobalScope
            autoRefreshJob = scope.launch(Dispatchers.Main) { runAutoRefresh() }
        }

        internal suspend fun runAutoRefresh() {
            coroutineScope {
                // 订阅最新的内存数据并同步到界面
                launch {
                    // A child of the refresh job, so cancelling autoRefreshJob also stops this
                    // collection; null values are skipped and the old display stays.
                    MemoryUtil.latestBreakdown.collect { breakdown ->
                        breakdown?.let { showBreakdownResult(it) }
                    }
                }
                // 每 10 秒重新采集一次，结果通过 latestBreakdown 推送
                while (isActive) {
                    // The first sample comes only after 10 seconds; the refresh in bind fills the
                    // card before that.
                    delay(10000L)
                    // The returned breakdown is discarded here, and a failed sample does not end
                    // the loop.
                    runCatching {
                        MemoryUtil.getMemoryBreakdown(itemView.context)
                    }
                }
            }
        }

        /**
         * Clearing isLoading means a refresh started after the card becomes visible again is not
         * blocked by a fetch that was cut off.
         */
        private fun stopAutoRefresh() {
            autoRefreshJob?.cancel()
            autoRefreshJob = null
            isLoading = false
        }

        /** 是否已加载过数据（用于区分首次加载和自动刷新） */
        private var hasData = false

        /** 正在加载中，防止多实例并发 */
        private var isLoading = false

        // 保存原始padding值
        private val originalPaddingTop: Int = cardContent.paddingTop
        /**
         * These are captured once at construction, before any scaling, so each call to
         * applyResizeState scales from the originals instead of compounding earlier scales.
         */
        private val originalPaddingBottom: Int = cardContent.paddingBottom

        // 保存原始字体大小
        private val originalUsageTextSize: Float = memoryUsageText.textSize
        /**
         * textSize is in pixels, which is why the sizes are set back with COMPLEX_UNIT_PX.
         */
        private val originalPercentageTextSize: Float = memoryPercentageText.textSize

        /**
         * The same file presetSize writes, so a preset variant is seen by the next bind.
         */
        private val sharedPreferences = view.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        /**
         * Once set it is never cleared, so refreshMemoryInfo does nothing for this holder from
         * then on.
         */
        var previewMode = false

        /**
         * Runs after the properties declared above it, so the views and autoRefreshJob exist
         * before the tracker can start the loop; the lambda is stored under the theme-sync tag so
         * that code reading that tag can reapply the colours.
         */
        init {
            // 主题同步后重新应用配色
            val themeSync: () -> Unit = { applyThemeColors() }
            view.setTag(R.id.dashboard_post_theme_sync, themeSync)
            setupViewActive()
        }

        /**
         * Built on first use. Its key is always the base key with no per-instance suffix, unlike
         * the key bind reads and writes.
         */
        private val resizeHelper by lazy {
            val prefKey = buildString {
                append(PREF_COLLAPSED)
            }
            ResizableHalfCardHelper.create(
                handle = resizeHandle,
                cardContent = cardContent,
                cardLayout = itemView as? ViewGroup,
                sharedPreferences = sharedPreferences,
                prefKey = prefKey,
                collapsedHeight = R.dimen.dashboard_half_card_collapsed_height,
                expandedHeight = R.dimen.dashboard_half_card_expanded_height
            )
        }

        /**
         * Shows a fixed preview of a variant: the refresh job is cancelled and previewMode blocks
         * further fetches, so the card keeps whatever it last showed.
         */
        override fun applyPreviewSize(variant: Int) {
            previewMode = true
            autoRefreshJob?.cancel()
            val collapsed = variant == 1
            val height = itemView.resources.getDimensionPixelSize(
                if (collapsed) R.dimen.dashboard_half_card_collapsed_height
                else R.dimen.dashboard_half_card_expanded_height
            )
            // Height is set directly from the collapsed or expanded dimension rather than through
            // the resize helper.
            cardContent.updateLayoutParams { this.height = height }

            val previewState = if (collapsed)
                ResizableHalfCardHelper.State.COLLAPSED
            else
                ResizableHalfCardHelper.State.EXPANDED

            applyResizeState(previewState)
            if (collapsed) {
                memoryPercentageText.visibility = View.GONE
            }
            resizeHandle.visibility = View.GONE
        }

        /**
         * Switches between the one-line text and the chart and scales padding and text from the
         * stored originals; in this class only applyPreviewSize calls it.
         */
        private fun applyResizeState(state: ResizableHalfCardHelper.State) {
            val isCollapsed = state == ResizableHalfCardHelper.State.COLLAPSED

            // 切换主内容：折叠时显示一行简屏文字，展开时显示图表
            splitBlock.visibility = if (isCollapsed) View.GONE else View.VISIBLE
            memoryUsageText.visibility = if (isCollapsed) View.VISIBLE else View.GONE

            bottomStatusLayout.visibility = if (isCollapsed) View.GONE else View.VISIBLE

            // 调整字体和间距
            val scale = if (isCollapsed) 0.8f else 0.85f
            // For example, with an original top padding of 20px and bottom padding of 20px,
            // collapsed gives 16 and 12, and expanded gives 17 and 17.
            val bottomPaddingScale = if (isCollapsed) 0.6f else 0.85f

            cardContent.setPadding(
                cardContent.paddingLeft,
                (originalPaddingTop * scale).toInt().coerceAtLeast(0),
                cardContent.paddingRight,
                (originalPaddingBottom * bottomPaddingScale).toInt().coerceAtLeast(0)
            )

            // 折叠时字号略微缩小，展开时保持原始字号
            val textScale = if (isCollapsed) 0.85f else 1f
            memoryUsageText.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                originalUsageTextSize * textScale
            )
            memoryPercentageText.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                originalPercentageTextSize * textScale
            )
            // The percentage text is hidden in both states.
            memoryPercentageText.visibility = View.GONE
        }

        /**
         * Reads the collapsed flag, applies it through the resize helper, wires the resize, GC and
         * delete controls for the selection state, then starts one immediate fetch.
         */
        override fun bind(card: DashboardCard, isSelected: Boolean) {
            // 从 sharedPreferences 读取折叠状态
            val prefKey = buildString {
                append(PREF_COLLAPSED)
                // Builds the key in the same "@id" form presetSize writes, so each '#'-suffixed
                // instance keeps its own flag.
                if (card.id.contains('#')) {
                    append('@')
                    append(card.id)
                }
            }
            val isCollapsed = sharedPreferences.getBoolean(prefKey, false)
            val resizeState = if (isCollapsed)
                ResizableHalfCardHelper.State.COLLAPSED
            else
                ResizableHalfCardHelper.State.EXPANDED

            // Replaced on every bind so that the write uses the key of the card currently bound to
            // this holder.
            resizeHelper.onStateChanged = { state ->
                sharedPreferences.edit {
                    putBoolean(prefKey, state == ResizableHalfCardHelper.State.COLLAPSED)
                }
            }

            resizeHelper.applyState(resizeState)
            // The icon shows the action a tap would take: expand when collapsed, collapse when
            // expanded.
            resizeHandle.setImageResource(
                if (resizeState == ResizableHalfCardHelper.State.COLLAPSED)
                    R.drawable.ic_card_resize_expand else R.drawable.ic_card_resize_collapse
            )

            // The handle can only be seen and clicked while the card is selected.
            resizeHandle.visibility = if (isSelected) View.VISIBLE else View.GONE
            resizeHandle.isClickable = isSelected
            // The full adapter refresh is posted so that it runs after this click has been
            // handled, and every visible card then rebinds with its new size.
            resizeHandle.setOnClickListener {
                resizeHelper.toggle()
                (itemView.parent as? RecyclerView)?.let { recyclerView ->
                    recyclerView.post {
                        recyclerView.adapter?.notifyDataSetChanged()
                    }
                }
            }

            // 绑定GC按钮点击事件
            gcButton.setOnClickListener {
                // 手动触发垃圾回收
                try {
                    // System.gc() only requests a collection; the delayed refresh below reads
                    // whatever memory is in use afterwards.
                    System.gc()
                } catch (e: Exception) {
                    Log.e("MemoryUtil", "Failed to request garbage collection", e)
                }

                // 先显示"清理中..."状态
                statusText.visibility = View.VISIBLE
                statusText.text = "清理中..."

                // 延迟1000毫秒后再刷新内存信息，让系统有时间完成GC并释放内存
                itemView.postDelayed({
                    // If a fetch is already in progress when the delay ends, refreshMemoryInfo
                    // returns at once and the status text stays until that fetch finishes.
                    refreshMemoryInfo()
                }, 1000)
            }

            // 绑定删除按钮事件
            val deleteButton = itemView.findViewById<View>(R.id.delete_button)
            // The delete button only works while selected; it passes the bound card to
            // removeListener.
            if (isSelected) {
                deleteButton.visibility = View.VISIBLE
                deleteButton.setOnClickListener {
                    deleteListener?.invoke(card, bindingAdapterPosition)
                }
            } else {
                deleteButton.visibility = View.GONE
            }

            // 立即刷新一次
            refreshMemoryInfo()
        }

        /**
         * Called both from the flow collector and from refreshMemoryInfo, so it resets the loading
         * and first-data flags and re-enables the GC button each time.
         */
        fun showBreakdownResult(breakdown: MemoryUtil.MemoryBreakdown) {
            // 成功加载数据
            isLoading = false
            hasData = true
            loadingIndicator.visibility = View.GONE

            // 主显示：app + core = 总占用
            val appBytes = breakdown.app?.total ?: 0L
            // A missing app or core part counts as 0 bytes in the total and in the bar.
            val coreBytes = breakdown.core?.total ?: 0L
            val mainUsage = appBytes + coreBytes
            val formatted = MemoryUtil.formatSize(mainUsage)
            // Splits the formatted size at the last space, for example "1.5 GB" gives "1.5" and
            // "GB". Text with no space, or with a space only at the start, stays whole with an
            // empty unit.
            val (valueStr, unitStr) = run {
                val sp = formatted.lastIndexOf(' ')
                if (sp > 0) formatted.substring(0, sp) to formatted.substring(sp + 1)
                else formatted to ""
            }
            splitValue.text = valueStr
            splitUnit.text = unitStr

            // 双色进度条
            splitBar.setValues(appBytes, coreBytes)

            // 图例数值（紧凑格式）
            val context = itemView.context
            // The legend uses shortSize, so values in MB show as whole numbers.
            legendApp.text  = "${context.getString(R.string.memory_detail_app)} ${shortSize(appBytes)}"
            legendCore.text = "${context.getString(R.string.memory_detail_core)} ${shortSize(coreBytes)}"

            // 收起态的简屏文字
            memoryUsageText.text = formatted
            memoryPercentageText.visibility = View.GONE

            statusText.visibility = View.GONE
            statusText.text = ""
            gcButton.alpha = 1.0f
            gcButton.isEnabled = true
        }

        /**
         * Fetches one breakdown and shows it. isLoading drops a second request while one is
         * pending, and a failure shows a failure message in place of the numbers.
         */
        private fun refreshMemoryInfo() {
            if (isLoading || previewMode) return

            isLoading = true

            // 首次加载显示加载状态，自动刷新时保持旧数据不闪烁
            if (!hasData) {
                loadingIndicator.visibility = View.VISIBLE
                statusText.visibility = View.VISIBLE
                statusText.text = "获取中..."
                memoryUsageText.text = "获取中..."
                memoryPercentageText.visibility = View.GONE
                gcButton.alpha = 0.5f
                gcButton.isEnabled = false
            }

            // 隐藏类型标识
            memoryTypeText.visibility = View.GONE

            val context = itemView.context
            // 优先用 LifecycleOwner 的 scope（窗口销毁时自动取消）；无 LifecycleOwner 时用 GlobalScope 兜底
            val scope: CoroutineScope = (context as? LifecycleOwner)?.lifecycleScope
                ?: GlobalScope

            // The fetch runs on the main dispatcher, so the views are updated on the UI thread.
            scope.launch(Dispatchers.Main) {
                try {
                    val breakdown = MemoryUtil.getMemoryBreakdown(context)
                    showBreakdownResult(breakdown)
                } catch (e: kotlinx.coroutines.CancellationException) {
                    // 协程取消必须重新抛出，禁止吞掉
                    throw e
                } catch (e: Exception) {
                    Log.e("MemoryUsageCard", "Failed to get memory info", e)
                    isLoading = false
                    loadingIndicator.visibility = View.GONE
                    memoryUsageText.text = "获取失败"
                    memoryPercentageText.visibility = View.GONE
                    statusText.visibility = View.VISIBLE
                    statusText.text = "获取失败"
                    gcButton.alpha = 1.0f
                    gcButton.isEnabled = true
                } finally {
                    // Runs on success, failure and cancellation, so a cancelled fetch never leaves
                    // later refreshes blocked.
                    isLoading = false
                }
            }
        }

        companion object {
            /** 紧凑格式：MB 数值去掉单位并取整，其它单位保持原样 */
            private fun shortSize(bytes: Long): String {
                // Zero or negative sizes, which include a missing part, show as "--".
                if (bytes <= 0) return "--"
                val full = MemoryUtil.formatSize(bytes)
                return when {
                    // For example "123.6 MB" becomes "124". A value that does not parse keeps its
                    // text without the unit, and other units such as "1.2 GB" stay unchanged.
                    full.endsWith(" MB") -> full.removeSuffix(" MB").let { value ->
                        value.toDoubleOrNull()?.let { Math.round(it).toString() } ?: value
                    }
                    else -> full
                }
            }
        }
    }
}
