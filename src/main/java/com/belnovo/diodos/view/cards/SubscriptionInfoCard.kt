/*
 * Dashboard card for the active subscription: profile name, remaining traffic, used and total
 * traffic, the share of traffic used and the time left. The dashboard fills the card's data map
 * (remainingTraffic, usedTraffic, totalTraffic, remainingTime, usagePercentage, progressPercentage,
 * profileName), each value already formatted for display; the holder shows it. Two size
 * variants: 0 full width, 1 half width, stored per card in "subscription_card_prefs" under the
 * same key rule that savedSubscriptionVariant reads.
 */
package com.belnovo.diodos.view.cards

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.view.DashboardCard
import com.belnovo.diodos.view.cards.base.BaseCard
import com.belnovo.diodos.view.cards.base.CardViewHolder

class SubscriptionInfoCard : BaseCard {

    override fun createView(context: Context): View {
        val view = LayoutInflater.from(context).inflate(R.layout.card_subscription_info, null)
        view.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        )
        return view
    }

    override fun createViewHolder(view: View): CardViewHolder = SubscriptionInfoViewHolder(view)

    override fun sizeVariantCount(): Int = 2

    override fun presetSize(variant: Int, context: Context, cardId: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putInt(variantKey(cardId), variant).apply()
    }

    override fun savedCardSize(context: Context, cardId: String, default: DashboardCard.CardSize): DashboardCard.CardSize =
        cardSizeFor(savedVariant(context, cardId), default)

    override fun cardSizeFor(variant: Int, default: DashboardCard.CardSize): DashboardCard.CardSize =
        if (variant == 1) DashboardCard.CardSize.HALF_WIDTH else DashboardCard.CardSize.FULL_WIDTH

    override fun sizeVariantName(context: Context, variant: Int): String =
        context.getString(if (variant == 1) R.string.widget_width_half else R.string.widget_size_large)

    class SubscriptionInfoViewHolder(view: View) : CardViewHolder(view) {
        private val title: TextView? = view.findViewById(R.id.card_title)
        private val profileName: TextView? = view.findViewById(R.id.profile_name_text)
        private val remainingTraffic: TextView? = view.findViewById(R.id.remaining_traffic_text)
        private val remainingTime: TextView? = view.findViewById(R.id.remaining_time_text)
        private val usagePercentage: TextView? = view.findViewById(R.id.usage_percentage_text)
        private val usedTraffic: TextView? = view.findViewById(R.id.used_traffic_text)
        private val totalTraffic: TextView? = view.findViewById(R.id.total_traffic_text)
        private val progress: ProgressBar? = view.findViewById(R.id.traffic_progress)
        private val detailRow: View? = view.findViewById(R.id.traffic_detail_row)

        /** Half width drops the used/total row; the remaining figures stay. */
        fun applyVariant(variant: Int) {
            detailRow?.visibility = if (variant == 1) View.GONE else View.VISIBLE
        }

        override fun applyPreviewSize(variant: Int) {
            applyVariant(variant)
            show(mapOf(
                "remainingTraffic" to "74.2GB",
                "usedTraffic" to "25.8GB",
                "totalTraffic" to "100.0GB",
                "remainingTime" to "15天",
                "progressPercentage" to 26,
                "profileName" to "示例订阅",
            ))
        }

        override fun bind(card: DashboardCard, isEditMode: Boolean) {
            val context = itemView.context
            title?.text = card.title
            applyVariant(savedVariant(context, card.id))
            show(card.data ?: emptyMap())

            val deleteButton = itemView.findViewById<View>(R.id.delete_button)
            if (isEditMode) {
                deleteButton?.visibility = View.VISIBLE
                deleteButton?.setOnClickListener { deleteListener?.invoke(card, bindingAdapterPosition) }
            } else {
                deleteButton?.visibility = View.GONE
            }
            card.onClick?.let { setOnClickListener(it) }
        }

        private fun show(data: Map<String, Any>) {
            val percent = (data["progressPercentage"] as? Number)?.toInt()?.coerceIn(0, 100) ?: 0
            profileName?.text = data["profileName"] as? String ?: ""
            remainingTime?.text = data["remainingTime"] as? String ?: ""
            remainingTraffic?.text = data["remainingTraffic"] as? String ?: "--"
            usedTraffic?.text = data["usedTraffic"] as? String ?: ""
            totalTraffic?.text = data["totalTraffic"] as? String ?: ""
            usagePercentage?.text = data["usagePercentage"] as? String ?: "$percent%"
            progress?.max = 100
            progress?.progress = percent
        }
    }

    companion object {
        const val PREFS = "subscription_card_prefs"

        fun variantKey(cardId: String) = if (cardId.contains('#')) "variant@$cardId" else "variant"

        fun savedVariant(context: Context, cardId: String): Int =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(variantKey(cardId), 0)
    }
}
