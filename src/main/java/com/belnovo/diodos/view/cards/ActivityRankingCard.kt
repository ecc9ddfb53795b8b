/*
 * Dashboard card ranking the connections that moved the most traffic. The dashboard puts an
 * ActivityRankingData under "rankingData" (and rule statistics under "ruleStatsData"); the holder
 * shows the top rows, each with its host, the proxy it went through, its traffic and a bar scaled
 * to the largest entry. Without connections it lists the most-hit rules instead, or shows the
 * empty state. Bars grow in through GlobeRouteViewAnimatorListener (type 16), except while a card
 * is being dragged.
 */
package com.belnovo.diodos.view.cards

import android.animation.ValueAnimator
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.ActivityRankingData
import com.belnovo.diodos.model.ActivityRankingItem
import com.belnovo.diodos.model.RuleHitStat
import com.belnovo.diodos.model.RuleStatsData
import com.belnovo.diodos.view.DashboardCard
import com.belnovo.diodos.view.GlobeRouteViewAnimatorListener
import com.belnovo.diodos.view.cards.base.BaseCard
import com.belnovo.diodos.view.cards.base.CardViewHolder
import com.belnovo.diodos.view.usage.UsageFormat

class ActivityRankingCard : BaseCard {

    override fun createView(context: Context): View {
        val view = LayoutInflater.from(context).inflate(R.layout.card_activity_ranking, null)
        view.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        )
        return view
    }

    override fun createViewHolder(view: View): CardViewHolder = ActivityRankingViewHolder(view)

    override fun sizeVariantCount(): Int = 1

    override fun presetSize(variant: Int, context: Context, cardId: String) {
    }

    override fun savedCardSize(context: Context, cardId: String, default: DashboardCard.CardSize): DashboardCard.CardSize =
        DashboardCard.CardSize.FULL_WIDTH

    override fun cardSizeFor(variant: Int, default: DashboardCard.CardSize): DashboardCard.CardSize =
        DashboardCard.CardSize.FULL_WIDTH

    override fun sizeVariantName(context: Context, variant: Int): String? = null

    class ActivityRankingViewHolder(view: View) : CardViewHolder(view) {
        private val title: TextView? = view.findViewById(R.id.card_title)
        private val emptyState: View? = view.findViewById(R.id.empty_state)
        private val rankingList: LinearLayout = view.findViewById(R.id.ranking_list)
        private val rows = RankingRowAdapter(rankingList)

        override fun bind(card: DashboardCard, isEditMode: Boolean) {
            title?.text = card.title
            val data = card.data
            val ranking = data?.get("rankingData") as? ActivityRankingData
            val ruleStats = data?.get("ruleStatsData") as? RuleStatsData
            val connections = ranking?.topConnections?.filterIsInstance<ActivityRankingItem>()?.take(MAX_ROWS).orEmpty()
            val context = itemView.context
            val entries = if (connections.isNotEmpty()) {
                val max = connections.maxOf { it.totalTraffic }.coerceAtLeast(1L)
                connections.map { item ->
                    Row(
                        "${item.protocol.lowercase()}://${item.host}:${item.port}",
                        if (item.proxy.isEmpty() || item.proxy == "DIRECT") context.getString(R.string.direct)
                        else item.proxy,
                        UsageFormat.bytes(item.totalTraffic, compact = false),
                        item.totalTraffic.toFloat() / max,
                    )
                }
            } else {
                val hits = ruleStats?.hitStats?.filterIsInstance<RuleHitStat>()
                    ?.sortedByDescending { it.hitCount }?.take(MAX_ROWS).orEmpty()
                val max = hits.maxOfOrNull { it.hitCount }?.coerceAtLeast(1L) ?: 1L
                hits.map { hit ->
                    Row("${hit.type},${hit.payload}", hit.proxy, hit.hitCount.toString(), hit.hitCount.toFloat() / max)
                }
            }
            emptyState?.visibility = if (entries.isEmpty()) View.VISIBLE else View.GONE
            rankingList.visibility = if (entries.isEmpty()) View.GONE else View.VISIBLE
            rows.submit(entries, animate = !isDragging && !isEditMode)

            val deleteButton = itemView.findViewById<View>(R.id.delete_button)
            if (isEditMode) {
                deleteButton?.visibility = View.VISIBLE
                deleteButton?.setOnClickListener { deleteListener?.invoke(card, bindingAdapterPosition) }
            } else {
                deleteButton?.visibility = View.GONE
            }
            card.onClick?.let { setOnClickListener(it) }
        }
    }

    /** One shown row: address, route, amount and the bar fraction (0..1). */
    class Row(val address: String, val proxy: String, val amount: String, val fraction: Float)

    /**
     * Keeps one RowHolder per row view inside the list, reusing the views across binds; rows past
     * the new count are removed.
     */
    class RankingRowAdapter(private val list: LinearLayout) {
        private val holders = ArrayList<RowHolder>()

        fun submit(entries: List<Row>, animate: Boolean) {
            while (holders.size > entries.size) {
                list.removeView(holders.removeAt(holders.lastIndex).itemView)
            }
            while (holders.size < entries.size) {
                val view = LayoutInflater.from(list.context).inflate(R.layout.item_activity_ranking, list, false)
                holders.add(RowHolder(view))
                list.addView(view)
            }
            entries.forEachIndexed { index, row -> holders[index].bind(index + 1, row, animate) }
        }

        class RowHolder(val itemView: View) {
            val number: TextView? = itemView.findViewById(R.id.ranking_number)
            val address: TextView? = itemView.findViewById(R.id.connection_address)
            val proxy: TextView? = itemView.findViewById(R.id.connection_proxy)
            val amount: TextView? = itemView.findViewById(R.id.traffic_amount)
            val bar: View = itemView.findViewById(R.id.progress_bar)
            private var animator: ValueAnimator? = null

            fun bind(rank: Int, row: Row, animate: Boolean) {
                number?.text = rank.toString()
                address?.text = row.address
                proxy?.text = row.proxy
                amount?.text = row.amount
                bar.pivotX = 0f
                animator?.cancel()
                val target = row.fraction.coerceIn(0.02f, 1f)
                if (animate && bar.scaleX != target) {
                    animator = ValueAnimator.ofFloat(bar.scaleX.coerceAtMost(target), target).apply {
                        duration = 360L
                        interpolator = DecelerateInterpolator()
                        addUpdateListener(GlobeRouteViewAnimatorListener(this@RowHolder, 16))
                        start()
                    }
                } else {
                    bar.scaleX = target
                }
            }
        }
    }

    companion object {
        private const val MAX_ROWS = 5

        /** Set while a dashboard card is dragged, so rebinding rows does not animate mid-drag. */
        @JvmStatic
        var isDragging = false
    }
}
