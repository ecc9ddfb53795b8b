/*
 * A dashboard card that shows the reachability and latency of six fixed targets in one of three
 * layouts: a wide grid, a half-width grid or a list. The layout variant is stored in
 * SharedPreferences. savedVariant, presetSize and savedCardSize all use the same keys, and
 * cardSizeFor maps that variant to a card width. While attached, the view holder collects
 * ConnectivityChecker.state and renders each snapshot into the cells of the current variant, and
 * it spins the refresh button while a run is in progress. applyLayout must set the variant before
 * render runs, because render picks its cells by variant; preview mode shows a fixed sample and
 * suppresses live updates and spinning.
 */
package com.belnovo.diodos.view.cards

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView

import com.belnovo.diodos.meta.R
import com.belnovo.diodos.store.UiStore
import com.belnovo.diodos.util.ConnectivityChecker
import com.belnovo.diodos.view.DashboardCard
import com.belnovo.diodos.view.DraggableCardAdapter
import com.belnovo.diodos.view.cards.base.BaseCard
import com.belnovo.diodos.view.cards.base.CardViewHolder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * 连通性检测卡片
 *
 * 三种尺寸变体：
 * - 0 宽：全宽，横向 6 格
 * - 1 小：半宽，6 格网格
 * - 2 列表：全宽，一行一目标
 *
 * 状态语义来自 [ConnectivityChecker]；颜色用于状态点与延迟条。
 * 卡片为只读面板——由刷新按钮触发检测。
 */
class ConnectivityCheckCard : BaseCard {

    /**
     * The order of this list fixes the cell index, since render puts TARGETS[i] into the i-th cell
     * of whichever layout is shown; it has to stay aligned with the six cell ids of each layout.
     */
    companion object {
        /** 固定展示的检测目标 */
        val TARGETS = listOf(
            ConnectivityChecker.Target.GOOGLE,
            ConnectivityChecker.Target.YOUTUBE,
            ConnectivityChecker.Target.GITHUB,
            ConnectivityChecker.Target.CHATGPT,
            ConnectivityChecker.Target.TELEGRAM,
            ConnectivityChecker.Target.CLOUDFLARE
        )

        /** 该卡片实例保存的尺寸变体（0=宽 · 1=小 · 2=列表）；无记录时按 card_wide 推断 */
        fun savedVariant(context: Context, cardId: String): Int {
            val prefs = context.getSharedPreferences("connectivity_card_prefs", Context.MODE_PRIVATE)
            // Ids containing "#" get a per-instance key, so several copies of this card keep
            // separate variants; any other id shares the plain "variant" key.
            val key = if (cardId.contains("#")) "variant@$cardId" else "variant"
            // An explicitly stored variant always wins; the default of 1 here is never used,
            // because the key is known to exist.
            if (prefs.contains(key)) return prefs.getInt(key, 1)
            // Without a stored variant, the card_wide flag decides: true gives 0 (wide), while
            // false or absent gives 1 (small).
            val wide = prefs.getBoolean(if (cardId.contains("#")) "card_wide@$cardId" else "card_wide", false)
            return if (wide) 0 else 1
        }
    }

    override fun createView(context: Context): View {
        return LayoutInflater.from(context).inflate(R.layout.card_connectivity_check, null, false)
    }

    override fun createViewHolder(view: View): CardViewHolder = ConnectivityCheckCardViewHolder(view)

    /**
     * Only variant 1 is half width; 0 and 2 are both full width, and defaultSize is ignored.
     */
    override fun cardSizeFor(variant: Int, defaultSize: DashboardCard.CardSize): DashboardCard.CardSize =
        if (variant == 1) DashboardCard.CardSize.HALF_WIDTH else DashboardCard.CardSize.FULL_WIDTH

    override fun sizeVariantCount(): Int = 3

    /**
     * Any value other than 0 or 1, including out-of-range ones, falls through to the list label.
     */
    override fun sizeVariantName(context: Context, variant: Int): String = context.getString(
        when (variant) {
            0 -> R.string.widget_size_large
            1 -> R.string.photo_size_small
            else -> R.string.connectivity_size_list
        }
    )

    override fun presetSize(variant: Int, context: Context, cardId: String) {
        val prefs = context.getSharedPreferences("connectivity_card_prefs", Context.MODE_PRIVATE)
        // Writes the same key that savedVariant checks first, so a preset variant overrides any
        // card_wide flag from then on.
        prefs.edit().putInt(if (cardId.contains("#")) "variant@$cardId" else "variant", variant).apply()
    }

    override fun savedCardSize(
        context: Context,
        cardId: String,
        defaultSize: DashboardCard.CardSize
    ): DashboardCard.CardSize =
        if (savedVariant(context, cardId) == 1) DashboardCard.CardSize.HALF_WIDTH
        else DashboardCard.CardSize.FULL_WIDTH

    class ConnectivityCheckCardViewHolder(view: View) : CardViewHolder(view) {

        /** 预览态：静态展示，禁用刷新按钮 */
        var preview = false
        val cardContent: View = view.findViewById(R.id.card_content)
        val smallGrid: View = view.findViewById(R.id.small_grid)
        val wideGrid: View = view.findViewById(R.id.wide_grid)
        val listRowsContainer: View = view.findViewById(R.id.list_rows)
        val refreshButton: ImageView = view.findViewById(R.id.refresh_button)

        // 三套格子，各 6 个：small · wide · list 一行一目标
        val smallCells = listOf(
            R.id.small_cell_0, R.id.small_cell_1, R.id.small_cell_2,
            R.id.small_cell_3, R.id.small_cell_4, R.id.small_cell_5
        ).map { view.findViewById<View>(it) }

        val wideCells = listOf(
            R.id.wide_cell_0, R.id.wide_cell_1, R.id.wide_cell_2,
            R.id.wide_cell_3, R.id.wide_cell_4, R.id.wide_cell_5
        ).map { view.findViewById<View>(it) }

        val listRows = listOf(
            R.id.list_row_0, R.id.list_row_1, R.id.list_row_2,
            R.id.list_row_3, R.id.list_row_4, R.id.list_row_5
        ).map { view.findViewById<View>(it) }

        /**
         * Used to turn the 2dp corner radius of the delay bar into pixels.
         */
        val density = view.resources.displayMetrics.density
        val scope = MainScope()
        /**
         * Holds the single collector job, so startObserving can tell whether a live subscription
         * already exists.
         */
        var observing: Job? = null
        /**
         * Guards startSpin so that only one chain of rotations runs at a time.
         */
        var spinning = false
        var variant = 1 // 与 savedVariant 默认值一致

        init {
            // attach 时开始订阅；detach 时取消订阅并重置刷新按钮的转圈动画
            view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    // 预览态不重订阅，保持静态快照
                    if (!preview) startObserving()
                }
                override fun onViewDetachedFromWindow(v: View) {
                    // Cancelling the animation also drops its pending end action, which stops the
                    // spin chain; clearing spinning lets a later attach start a new one.
                    observing?.cancel()
                    observing = null
                    spinning = false
                    refreshButton.animate().cancel()
                    refreshButton.rotation = 0f
                }
            })
        }

        /** 切布局 + 高度与内边距 */
        fun applyLayout(v: Int) {
            variant = v
            smallGrid.visibility = if (v == 1) View.VISIBLE else View.GONE
            wideGrid.visibility = if (v == 0) View.VISIBLE else View.GONE
            listRowsContainer.visibility = if (v == 2) View.VISIBLE else View.GONE
            // 小/列表显式设定高度；宽格随内容自适应
            val res = itemView.resources
            // Reassigning layoutParams, rather than only mutating them, makes the view pick up the
            // new height.
            cardContent.layoutParams = cardContent.layoutParams.apply {
                height = when (v) {
                    1 -> res.getDimensionPixelSize(R.dimen.dashboard_half_card_expanded_height)
                    2 -> res.getDimensionPixelSize(R.dimen.dashboard_full_card_large_height)
                    else -> ViewGroup.LayoutParams.WRAP_CONTENT
                }
            }
            // True only for the small variant, which gets half-card padding; wide and list use the
            // full-card padding.
            val weFull = v == 1
            val padH = res.getDimensionPixelSize(
                if (weFull) R.dimen.dashboard_half_card_padding_horizontal
                else R.dimen.dashboard_card_padding_horizontal
            )
            val padV = res.getDimensionPixelSize(
                if (weFull) R.dimen.dashboard_half_card_padding_vertical
                else R.dimen.dashboard_card_padding_vertical
            )
            cardContent.setPaddingRelative(padH, padV, padH, padV)
        }

        /** 预览：取消订阅，展示固定示例快照 */
        override fun applyPreviewSize(variant: Int) {
            // Set before render, so render will not start the spin and a later attach will not
            // subscribe.
            preview = true
            observing?.cancel()
            observing = null
            applyLayout(variant)
            // Fixed sample values; with running false, every cell shows its level and delay, and
            // no checking state appears.
            render(
                ConnectivityChecker.Snapshot(
                    checkedAt = 1L,
                    results = listOf(
                        ConnectivityChecker.Result(ConnectivityChecker.Target.GOOGLE, ConnectivityChecker.Level.GOOD, 128),
                        ConnectivityChecker.Result(ConnectivityChecker.Target.YOUTUBE, ConnectivityChecker.Level.GOOD, 156),
                        ConnectivityChecker.Result(ConnectivityChecker.Target.GITHUB, ConnectivityChecker.Level.FAIR, 412),
                        ConnectivityChecker.Result(ConnectivityChecker.Target.CHATGPT, ConnectivityChecker.Level.GOOD, 233),
                        ConnectivityChecker.Result(ConnectivityChecker.Target.TELEGRAM, ConnectivityChecker.Level.GOOD, 187),
                        ConnectivityChecker.Result(ConnectivityChecker.Target.CLOUDFLARE, ConnectivityChecker.Level.GOOD, 38)
                    ),
                    running = false
                )
            )
            refreshButton.isClickable = false
        }

        override fun bind(card: DashboardCard, isEditable: Boolean) {
            // Clears any preview flag left on a recycled holder, so live updates resume.
            preview = false
            // This local shadows the field; applyLayout copies it into the field that render
            // reads.
            val variant = savedVariant(itemView.context, card.id)
            applyLayout(variant)

            // INVISIBLE rather than GONE keeps the button's space while in edit mode.
            refreshButton.visibility = if (isEditable) View.INVISIBLE else View.VISIBLE
            refreshButton.setOnClickListener { v ->
                ConnectivityChecker.check()
            }

            // 编辑模式显示删除按钮
            val cancelButton = itemView.findViewById<View>(R.id.delete_button)
            if (isEditable) {
                cancelButton.visibility = View.VISIBLE
                cancelButton.setOnClickListener { deleteListener?.invoke(card, bindingAdapterPosition) }
            } else {
                cancelButton.visibility = View.GONE
            }

            // Renders the current value at once so the cells are correct before the collector
            // emits; if the view is not yet attached, the attach listener subscribes later.
            render(ConnectivityChecker.state.value)
            if (itemView.isAttachedToWindow) startObserving()
        }

        fun startObserving() {
            // Both bind and onViewAttachedToWindow call this, and the isActive check stops them
            // from starting two collectors.
            if (observing?.isActive == true) return
            observing = scope.launch(Dispatchers.Main) {
                ConnectivityChecker.state.collect { render(it) }
            }
        }

        /** 把快照渲染到当前变体的格子 */
        fun render(snapshot: ConnectivityChecker.Snapshot) {
            // Targets missing from the snapshot are rendered as NOT_CHECKED; if a target appears
            // twice, the last result wins.
            val byTarget = snapshot.results.associateBy { it.target }
            val cells = when (variant) {
                0 -> wideCells
                1 -> smallCells
                else -> listRows
            }
            TARGETS.forEachIndexed { index, target ->
                val cell = cells.getOrNull(index) ?: return@forEachIndexed
                val r = byTarget[target] ?: ConnectivityChecker.Result(target, ConnectivityChecker.Level.PENDING, null)
                bindCell(cell, target, r, snapshot.running)
            }
            // Spinning only starts here; it stops when startSpin's end action finds that the run
            // has finished.
            if (snapshot.running && !preview) startSpin()
        }

        private fun bindCell(
            cell: View,
            target: ConnectivityChecker.Target,
            result: ConnectivityChecker.Result,
            running: Boolean
        ) {
            val ctx = cell.context
            // 品牌图标随主题着色：简洁主题且非深色模式为黑，否则为白
            cell.findViewById<View>(R.id.brand_icon).apply {
                // A new UiStore is read for every cell on every render, so a theme change shows on
                // the next snapshot.
                val pureModeOn = UiStore(context).dashboardSimpleThemeEnabled
                val themeDarkMode = com.belnovo.diodos.util.ThemeManager.getCurrentIsDarkMode(context)
                val textColor = if (pureModeOn && !themeDarkMode) android.graphics.Color.BLACK else android.graphics.Color.WHITE
                background = androidx.core.content.ContextCompat
                    .getDrawable(context, target.iconRes)?.mutate()
                    ?.apply { setTint(textColor) }
            }
            cell.findViewById<TextView>(R.id.target_name)?.text = target.label

            val level = result.level
            val ms = result.delayMs
            val delayText = when (level) {
                // An unchecked target shows a placeholder: an ellipsis while a run is in progress,
                // dashes otherwise.
                ConnectivityChecker.Level.PENDING -> if (running) "···" else "--"
                ConnectivityChecker.Level.FAILED -> ctx.getString(R.string.connectivity_timeout)
                else -> if (variant == 1) "${ms}" else "${ms}ms"
            }
            cell.findViewById<TextView>(R.id.target_delay).text = delayText

            cell.findViewById<TextView>(R.id.target_status)?.let { status ->
                val resId = when (level) {
                    ConnectivityChecker.Level.PENDING ->
                        if (running) R.string.connectivity_checking else R.string.connectivity_not_checked
                    ConnectivityChecker.Level.GOOD -> R.string.connectivity_fast
                    ConnectivityChecker.Level.FAIR -> R.string.connectivity_normal
                    ConnectivityChecker.Level.SLOW -> R.string.connectivity_slow
                    ConnectivityChecker.Level.FAILED -> R.string.connectivity_unreachable
                }
                // 状态文字不着色；彩色只用于状态点与进度条
                status.text = ctx.getString(resId)
            }

            // 进度条：彩色填充随延迟增大而缩短，底轨为半透明 connectivity_tile 色
            cell.findViewById<View?>(R.id.delay_bar)?.let { bar ->
                val radius = density * 2f
                bar.background = GradientDrawable().apply {
                    cornerRadius = radius
                    setColor(colorOf(level))
                }
                (bar.parent as? ViewGroup)?.getChildAt(0)?.background = GradientDrawable().apply {
                    cornerRadius = radius
                    setColor(androidx.core.content.ContextCompat.getColor(bar.context, R.color.connectivity_tile))
                    alpha = 150
                }
                val ratio = when (level) {
                    ConnectivityChecker.Level.PENDING, ConnectivityChecker.Level.FAILED -> 0f
                    else -> (1f - (ms ?: 0L) / 1500f).coerceIn(0.08f, 1f)
                }
                // A pivot at 0 makes scaleX shrink the bar toward its start edge instead of its
                // center.
                bar.pivotX = 0f
                bar.animate().scaleX(ratio).setDuration(300).start()
            }

            // 状态点：按状态着色
            cell.findViewById<View>(R.id.status_dot).background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(colorOf(level))
            }
        }

        fun startSpin() {
            // Each turn lasts 800 ms; the end action re-reads the checker state and chains another
            // turn only while a run is active and not in preview.
            if (spinning) return
            spinning = true
            refreshButton.animate()
                .rotationBy(360f)
                .setDuration(800)
                .setInterpolator(LinearInterpolator())
                .withEndAction {
                    // 检测仍在进行时继续转圈
                    spinning = false
                    if (ConnectivityChecker.state.value.running && !preview) startSpin()
                }
                .start()
        }

        companion object {
            /**
             * The same color per level is used for both the status dot and the delay-bar fill.
             */
            fun colorOf(level: ConnectivityChecker.Level): Int = when (level) {
                ConnectivityChecker.Level.PENDING -> Color.rgb(154, 154, 158)
                ConnectivityChecker.Level.GOOD -> Color.rgb(52, 199, 89)
                ConnectivityChecker.Level.FAIR -> Color.rgb(255, 204, 0)
                ConnectivityChecker.Level.SLOW -> Color.rgb(255, 149, 0)
                ConnectivityChecker.Level.FAILED -> Color.rgb(255, 59, 48)
            }
        }
    }
}
