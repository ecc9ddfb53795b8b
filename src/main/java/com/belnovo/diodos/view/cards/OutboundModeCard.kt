/*
 * Provides the outbound mode dashboard card in two size variants: variant 1 is half width and any
 * other value is full width. presetSize writes the chosen variant to a private preferences file,
 * and the view holder's bind reads it back, so both must build the same key. The holder also sets
 * the shown mode and interactivity, sends mode changes to ModeManager.switchMode, and shows or
 * animates away the delete button depending on edit mode.
 */
package com.belnovo.diodos.view.cards

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.core.animation.doOnEnd
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ModeManager
import com.belnovo.diodos.view.DashboardCard
import com.belnovo.diodos.view.DashboardCard.CardSize
import com.belnovo.diodos.view.OutboundModeCardView
import com.belnovo.diodos.view.cards.base.BaseCard
import com.belnovo.diodos.view.cards.base.CardViewHolder
import kotlin.animateIn
import kotlin.io.savedVariant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 出站模式卡片：半宽与大尺寸两种变体。
 */
class OutboundModeCard : BaseCard {

    /**
     * The incoming size is ignored and only the variant decides, so an unknown variant such as 2
     * falls back to full width.
     */
    override fun cardSizeFor(variant: Int, size: CardSize): CardSize {
        return when (variant) { 1 -> CardSize.HALF_WIDTH; else -> CardSize.FULL_WIDTH }
    }

    override fun sizeVariantCount(): Int = 2

    override fun sizeVariantName(context: Context, variant: Int): String = when (variant) {
        1 -> context.getString(R.string.widget_width_half)
        else -> context.getString(R.string.widget_size_large)
    }

    override fun savedCardSize(context: Context, id: String, default: CardSize): CardSize {
        return cardSizeFor(savedVariant(context, id), default)
    }

    override fun presetSize(variant: Int, context: Context, id: String) {
        val prefs = context.getSharedPreferences("outbound_mode_card_prefs", Context.MODE_PRIVATE)
        // 带 '#' 的卡片 id 各存一份变体
        val key = if (id.contains('#')) "variant@$id" else "variant"
        prefs.edit().putInt(key, variant).apply()
    }

    override fun createView(context: Context): View = OutboundModeCardView(context)

    override fun createViewHolder(view: View): CardViewHolder = OutboundModeViewHolder(view)

    class OutboundModeViewHolder(view: View) : CardViewHolder(view) {
        val cardView = view as OutboundModeCardView

        override fun applyPreviewSize(variant: Int) {
            val isHalfWidth = variant == 1
            cardView.setVariant(isHalfWidth)
            // Previews never react to taps and always show the same fixed mode label, whatever the
            // real state is.
            cardView.setInteractive(false)
            cardView.setCurrentMode("规则")
        }

        override fun bind(card: DashboardCard, isEditMode: Boolean) {
            val ctx = itemView.context
            val id = card.id
            // This key rule matches presetSize: an id such as x#2 reads variant@x#2, and other ids
            // share the plain variant key. A missing value defaults to 0, which means full width.
            val key = if (id.contains('#')) "variant@$id" else "variant"
            val isHalfWidth =
                ctx.getSharedPreferences("outbound_mode_card_prefs", Context.MODE_PRIVATE)
                    .getInt(key, 0) == 1
            cardView.setVariant(isHalfWidth)

            // With no subtitle the current mode is left as it was, because it is only assigned
            // when a subtitle is present.
            card.subtitle?.let { cardView.setCurrentMode(it) }
            // A choice switches the core's mode; ModeManager then tells the dashboard, which
            // updates this card.
            cardView.setOnModeChangeListener { mode ->
                CoroutineScope(Dispatchers.Main).launch { ModeManager.getInstance(ctx).switchMode(mode) }
                Unit
            }
            cardView.setInteractive(!isEditMode)

            val deleteButton = cardView.deleteButton
            if (isEditMode) {
                deleteButton.visibility = View.VISIBLE
                deleteButton.setOnClickListener { deleteListener?.invoke(card, bindingAdapterPosition) }
                animateIn(deleteButton)
            } else {
                // Only a visible button is animated out. Its scale and alpha shrink to zero over
                // 150 ms, and visibility becomes GONE only when the whole set ends.
                if (deleteButton.visibility == View.VISIBLE) {
                    val anim1 = ObjectAnimator.ofFloat(deleteButton, "scaleX", 1f, 0f)
                    val anim2 = ObjectAnimator.ofFloat(deleteButton, "scaleY", 1f, 0f)
                    val anim3 = ObjectAnimator.ofFloat(deleteButton, "alpha", 1f, 0f)
                    val set = AnimatorSet()
                    set.playTogether(anim1, anim2, anim3)
                    set.duration = 150
                    set.interpolator = DecelerateInterpolator()
                    set.doOnEnd {
                        deleteButton.visibility = View.GONE
                    }
                    set.start()
                } else {
                    deleteButton.visibility = View.GONE
                }
            }
        }
    }
}
