/*
 * Builds a static, non-interactive preview View of a dashboard card for a given size variant and
 * theme, filled with fixed sample data instead of live values. Outbound-mode cards are built by
 * the card factory. Every other type inflates a layout chosen by card type, hides its delete
 * button and switches off the inner CardView's ripple, clicks and focus. It then fills in the
 * sample data for that type, applies the preview size through the factory's view holder and
 * applies the theme last. Usage cards take their own early-returning path, where the variant picks
 * both the page and the gradient.
 */
package com.belnovo.diodos.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.view.cards.UsageCard
import com.belnovo.diodos.view.cards.UsageCardHolder
import com.belnovo.diodos.view.cards.base.CardFactory
import com.belnovo.diodos.view.cards.base.CardTheme

/**
 * 卡片预览工厂：在指定 variant / 主题下生成预览 View。
 */
object WidgetPreview {

    /**
     * Returns a detached view that the caller must add to the container itself. The meaning of
     * variant depends on the card type: it is a page and gradient index for usage cards and a size
     * variant for the others.
     */
    fun create(
        container: FrameLayout,
        card: DashboardCard,
        variant: Int,
        simpleTheme: Boolean,
        cardTheme: CardTheme?
    ): View {
        // Outbound-mode cards need no layout resource, so they leave before the inflation below.
        if (card.type == DashboardCard.CardType.OUTBOUND_MODE) {
            return createOutboundModeView(container, card, simpleTheme, cardTheme, variant)
        }

        val inflater = LayoutInflater.from(container.context)
        // Types not listed fall back to the network stats layout, and the else branch of the
        // binding switch below fills them with network stats sample data, so they preview as a
        // network stats card.
        val layoutId = when (card.type) {
            DashboardCard.CardType.NETWORK_STATS -> R.layout.card_network_stats
            DashboardCard.CardType.TRAFFIC_CHART -> R.layout.card_traffic_chart
            DashboardCard.CardType.SUBSCRIPTION_INFO -> R.layout.card_subscription_info
            DashboardCard.CardType.IP_ADDRESS -> R.layout.card_ip_address
            DashboardCard.CardType.MEMORY_USAGE -> R.layout.card_memory_usage
            DashboardCard.CardType.ACTIVITY_RANKING -> R.layout.card_activity_ranking
            DashboardCard.CardType.UPTIME -> R.layout.card_uptime
            DashboardCard.CardType.MEDIA_TEST -> R.layout.card_media_test
            DashboardCard.CardType.CONNECTIVITY_CHECK -> R.layout.card_connectivity_check
            DashboardCard.CardType.PHOTO -> R.layout.card_photo
            DashboardCard.CardType.ROUTE_TRACE -> R.layout.card_route_trace
            DashboardCard.CardType.NETWORK_DETAIL -> R.layout.card_network_detail
            DashboardCard.CardType.USAGE -> R.layout.card_usage
            else -> R.layout.card_network_stats
        }
        // With attachToRoot set to false, the container only supplies layout params for the root,
        // and the view is returned unattached.
        val view = inflater.inflate(layoutId, container, false)
        // The safe call lets layouts without a delete button pass unchanged.
        view.findViewById<View>(R.id.delete_button)?.visibility = View.GONE

        // The usage path returns before the generic binding and size step, so only the theme call
        // inside it styles the card.
        if (card.type == DashboardCard.CardType.USAGE) {
            val count = UsageCard.PAGES.size
            val cardView = findCardView(view)
            // 预览里去掉 ripple foreground，并关闭内层 CardView 的点击与焦点
            cardView?.foreground = null
            cardView?.isClickable = false
            cardView?.isFocusable = false
            val holder = UsageCardHolder(view).apply { preview = true }
            // Cancels the holder's job, if it has one, before any sample content is rendered.
            holder.job?.cancel()
            // Clamped to the valid page range: with 3 pages, a variant of 5 shows page 2 and a
            // variant of -1 shows page 0.
            holder.showVariant(variant.coerceIn(0, count - 1))
            // The content renders its own sample data, so this path needs no hard-coded values.
            holder.content?.let { it.render(it.sample()) }
            // The gradient index is clamped on its own against GRADIENTS, so one variant chooses
            // both the page and the gradient. copy gives the theme a new card and leaves the
            // caller's card unchanged.
            val idx = variant.coerceIn(0, UsageCard.GRADIENTS.size - 1)
            DashboardThemeHelper.applyCardTheme(
                view, card.copy(gradientBackground = UsageCard.GRADIENTS[idx]), simpleTheme, cardTheme
            )
            return view
        }

        // 预览里去掉内层 CardView 的 ripple foreground，并关闭点击与焦点
        val cardView = findCardView(view)
        cardView?.foreground = null
        cardView?.isClickable = false
        cardView?.isFocusable = false

        // Each type fills its views with fixed sample values. Every lookup uses a safe call, so an
        // id missing from a layout is skipped.
        when (card.type) {
            DashboardCard.CardType.NETWORK_STATS -> {
                bindNetworkStatsCard(view, card)
            }

            DashboardCard.CardType.TRAFFIC_CHART -> {
                view.findViewById<TextView>(R.id.card_title)?.text = card.title
                // The real chart is hidden and a text placeholder is shown in its place.
                view.findViewById<View>(R.id.traffic_chart)?.visibility = View.GONE
                view.findViewById<TextView>(R.id.chart_placeholder)?.apply {
                    visibility = View.VISIBLE
                    text = "流量图表预览"
                }
            }

            DashboardCard.CardType.SUBSCRIPTION_INFO -> {
                view.findViewById<TextView>(R.id.card_title)?.text = card.title
                view.findViewById<TextView>(R.id.profile_name_text)?.text = "示例订阅"
                view.findViewById<TextView>(R.id.remaining_traffic_text)?.text = "50.2 GB"
                view.findViewById<TextView>(R.id.remaining_time_text)?.text = "15天"
                view.findViewById<TextView>(R.id.usage_percentage_text)?.text = "35%"
                view.findViewById<TextView>(R.id.used_traffic_text)?.text = "已用: 25.8 GB"
                view.findViewById<TextView>(R.id.total_traffic_text)?.text = "总计: 100 GB"
                // Progress 35 matches the "35%" text above and the 25.8 of 100 GB split only
                // roughly.
                view.findViewById<ProgressBar>(R.id.traffic_progress)?.progress = 35
            }

            DashboardCard.CardType.IP_ADDRESS -> {
                view.findViewById<TextView>(R.id.ip_address_text)?.text = "192.168.1.100"
                view.findViewById<TextView>(R.id.isp_text)?.apply {
                    text = view.context.getString(R.string.ip_card_sample_place)
                    visibility = View.VISIBLE
                }
                view.findViewById<TextView>(R.id.status_text)?.text = ""
                view.findViewById<TextView>(R.id.network_type_text)?.visibility = View.GONE
                view.findViewById<ProgressBar>(R.id.loading_indicator)?.visibility = View.GONE
                // Interactive controls are left visible but made non-clickable, so the preview
                // does not react to taps.
                view.findViewById<View>(R.id.visibility_button)?.isClickable = false
            }

            DashboardCard.CardType.MEMORY_USAGE -> {
                view.findViewById<TextView>(R.id.memory_usage_text)?.text = "278 MB"
                view.findViewById<TextView>(R.id.memory_split_value)?.text = "278"
                view.findViewById<TextView>(R.id.memory_split_unit)?.text = "MB"
                // The two parts, 182 + 96, add up to the 278 MB shown in the total text.
                view.findViewById<MemorySplitBarView>(R.id.memory_split_bar)
                    ?.setValues(182L, 96L)
                view.findViewById<TextView>(R.id.memory_legend_app)?.text =
                    "${view.context.getString(R.string.memory_detail_app)} 182"
                view.findViewById<TextView>(R.id.memory_legend_core)?.text =
                    "${view.context.getString(R.string.memory_detail_core)} 96"
                view.findViewById<TextView>(R.id.status_text)?.text = ""
                view.findViewById<TextView>(R.id.memory_type_text)?.visibility = View.GONE
                view.findViewById<ProgressBar>(R.id.loading_indicator)?.visibility = View.GONE
                view.findViewById<View>(R.id.gc_button)?.isClickable = false
            }

            DashboardCard.CardType.ACTIVITY_RANKING -> {
                view.findViewById<TextView>(R.id.card_title)?.text = card.title
                view.findViewById<View>(R.id.empty_state)?.visibility = View.GONE
                val rankingList = view.findViewById<LinearLayout>(R.id.ranking_list)
                rankingList?.visibility = View.VISIBLE
                // 预览使用固定的内容高度
                view.findViewById<View>(R.id.card_content)?.let { content ->
                    val height = content.resources.getDimensionPixelSize(
                        R.dimen.activity_ranking_preview_height
                    )
                    val lp = content.layoutParams
                    lp.height = height
                    content.layoutParams = lp
                }
                view.findViewById<View>(R.id.resize_handle)?.visibility = View.GONE
                // Any children already in the list from the layout are cleared before the three
                // sample rows are added.
                rankingList?.removeAllViews()
                val sample = listOf(
                    Triple("tcp://example.com:443", "HK-01", "2.5 MB"),
                    Triple("tcp://api.github.com:443", "US-02", "1.8 MB"),
                    Triple("tcp://cdn.jsdelivr.net:443", "直连", "1.2 MB")
                )
                sample.forEachIndexed { index, (addr, proxy, traffic) ->
                    val rank = index + 1
                    // With a null parent, the layout_* attributes of the item's root are dropped,
                    // and addView gives it the list's default layout params.
                    val item = LayoutInflater.from(view.context)
                        .inflate(R.layout.item_activity_ranking, null)
                    item.findViewById<TextView>(R.id.ranking_number)?.text = "$rank"
                    item.findViewById<TextView>(R.id.connection_address)?.text = addr
                    item.findViewById<TextView>(R.id.connection_proxy)?.text =
                        if (proxy == "直连") "直连" else "通过 $proxy"
                    item.findViewById<TextView>(R.id.traffic_amount)?.text = traffic
                    // progress_bar 是相对条，按排名给个示意宽度
                    val weight = when (rank) {
                        1 -> 1.0f
                        2 -> 0.7f
                        3 -> 0.5f
                        else -> 0.3f
                    }
                    val bar = item.findViewById<View>(R.id.progress_bar)
                    // scaleX only narrows the bar visually around its pivot, for example to 0.7 of
                    // its laid-out width for rank 2. It is set in a posted runnable, so it runs
                    // from the view's message queue after this binding returns.
                    bar?.post { bar.scaleX = weight }
                    rankingList?.addView(item)
                }
            }

            DashboardCard.CardType.UPTIME -> {
                view.findViewById<TextView>(R.id.uptime_text)?.text = "2小时 35分钟"
                view.findViewById<TextView>(R.id.status_text)?.apply {
                    text = "运行稳定"
                    visibility = View.VISIBLE
                }
                view.findViewById<TextView>(R.id.service_status_text)?.text = "运行中"
            }

            DashboardCard.CardType.MEDIA_TEST -> {
                view.findViewById<TextView>(R.id.status_text)?.text = "完全支持"
                view.findViewById<ProgressBar>(R.id.loading_indicator)?.visibility = View.GONE
                view.findViewById<View>(R.id.test_button)?.isClickable = false
            }

            // These four types show whatever their layouts define by default.
            DashboardCard.CardType.CONNECTIVITY_CHECK -> {
                // 预览保持布局默认内容
            }

            DashboardCard.CardType.PHOTO -> {
                // 预览保持布局默认内容
            }

            DashboardCard.CardType.ROUTE_TRACE -> {
                // 预览保持布局默认内容
            }

            DashboardCard.CardType.NETWORK_DETAIL -> {
                // 预览保持布局默认内容
            }

            else -> {
                bindNetworkStatsCard(view, card)
            }
        }

        // A throwaway view holder is created only to resize cards that have more than one size
        // variant; single-size cards keep their layout size.
        if (CardFactory.getCard(card.type).sizeVariantCount() > 1) {
            CardFactory.getCard(card.type).createViewHolder(view).applyPreviewSize(variant)
        }
        // The theme is applied after the sample data, so it styles the views that are already
        // filled in.
        DashboardThemeHelper.applyCardTheme(view, card, simpleTheme, cardTheme)
        return view
    }

    private fun createOutboundModeView(
        container: FrameLayout,
        card: DashboardCard,
        simpleTheme: Boolean,
        cardTheme: CardTheme?,
        variant: Int
    ): View {
        // The factory builds both the view and its holder, and the holder applies the preview size
        // before the theme is applied.
        val holderView = CardFactory.getCard(card.type).createView(container.context)
        CardFactory.getCard(card.type).createViewHolder(holderView).applyPreviewSize(variant)
        DashboardThemeHelper.applyCardTheme(holderView, card, simpleTheme, cardTheme)
        // If the factory view is not an OutboundModeCardView, standard is null and the theme
        // adjustment below is skipped.
        val standard = (holderView as? OutboundModeCardView)?.standard
        standard?.let {
            it.simpleThemeEnabled = simpleTheme
            // With the simple theme, dark mode is read from ThemeManager. Otherwise the flags are
            // reset to the non-simple light state, the pager adapter is told to rebind its pages,
            // and the indicator colours are refreshed to match.
            if (simpleTheme) {
                it.applyTheme(ThemeManager.getCurrentIsDarkMode(container.context))
            } else {
                it.simpleThemeEnabled = false
                it.isDarkMode = false
                it.viewPager.adapter?.notifyDataSetChanged()
                it.updateIndicatorColors()
            }
        }
        return holderView
    }

    /**
     * 给网络统计卡片填入静态示例数据；延迟文字的颜色交给 DashboardThemeHelper 处理。
     */
    fun bindNetworkStatsCard(view: View, card: DashboardCard) {
        view.findViewById<TextView>(R.id.card_title)?.text = card.title
        view.findViewById<TextView>(R.id.upload_speed_text)?.text = "1.2 MB/s"
        view.findViewById<TextView>(R.id.download_speed_text)?.text = "5.8 MB/s"
        view.findViewById<TextView>(R.id.total_upload_text)?.text = "128 MB"
        view.findViewById<TextView>(R.id.total_download_text)?.text = "2.1 GB"
        view.findViewById<TextView>(R.id.connection_count_text)?.text = "12"
        view.findViewById<TextView>(R.id.proxy_node_text)?.text = "HK-01 香港节点"
        // The delay text is forced visible before its colour is set. It may be null, and that null
        // is passed on to the helper as it is.
        val delayText = view.findViewById<TextView>(R.id.proxy_delay_text)
        delayText?.visibility = View.VISIBLE
        delayText?.text = "85ms"
        DashboardThemeHelper.applyNetworkStatsDelayTextColor(delayText)
    }

    /**
     * Searches depth-first in child order and returns the view itself if it is a CardView, or else
     * the first CardView found; each child subtree is searched fully before its next sibling. For
     * example, a root holding [TextView, FrameLayout[CardView]] returns that CardView, and a tree
     * with no CardView returns null.
     */
    fun findCardView(view: View): CardView? {
        if (view is CardView) return view
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                findCardView(view.getChildAt(index))?.let { return it }
            }
        }
        return null
    }
}
