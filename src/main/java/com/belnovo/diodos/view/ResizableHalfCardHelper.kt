/*
 * Collapses and expands a half-width dashboard card between two heights. applyState sets the
 * height at once; toggle animates it (GlobeRouteViewAnimatorListener type 13 feeds updateHeight),
 * stores the new state under the helper's preference key when it has one, and reports it through
 * onStateChanged. deleteTask builds the runnable that removes a card from the dashboard adapter.
 */
package com.belnovo.diodos.view

import android.animation.ValueAnimator
import android.content.SharedPreferences
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.belnovo.diodos.meta.R

class ResizableHalfCardHelper(
    private val cardContent: View,
    initialState: State,
    private val collapsedHeight: Int,
    private val expandedHeight: Int,
) {
    enum class State { COLLAPSED, EXPANDED }

    var state: State = initialState
        private set

    /** Called with every state the helper applies, from applyState and from toggle. */
    var onStateChanged: ((State) -> Unit)? = null

    private var handle: ImageView? = null
    private var cardLayout: ViewGroup? = null
    private var sharedPreferences: SharedPreferences? = null
    private var prefKey: String? = null
    private var animator: ValueAnimator? = null

    /** Collapsed and expanded heights come from the half-card dimensions of the dashboard. */
    constructor(itemView: View, contentId: Int, initialState: State) : this(
        itemView.findViewById(contentId),
        initialState,
        itemView.resources.getDimensionPixelSize(R.dimen.dashboard_half_card_collapsed_height),
        itemView.resources.getDimensionPixelSize(R.dimen.dashboard_half_card_expanded_height),
    )

    fun applyState(target: State) {
        animator?.cancel()
        state = target
        updateHeight(heightOf(target))
        updateHandle()
        onStateChanged?.invoke(target)
    }

    fun toggle() {
        val target = if (state == State.COLLAPSED) State.EXPANDED else State.COLLAPSED
        state = target
        prefKey?.let { key -> sharedPreferences?.edit()?.putBoolean(key, target == State.COLLAPSED)?.apply() }
        animator?.cancel()
        val from = cardContent.layoutParams?.height?.takeIf { it > 0 } ?: cardContent.height
        animator = ValueAnimator.ofInt(from, heightOf(target)).apply {
            duration = 220L
            interpolator = DecelerateInterpolator()
            addUpdateListener(GlobeRouteViewAnimatorListener(this@ResizableHalfCardHelper, 13))
            start()
        }
        updateHandle()
        onStateChanged?.invoke(target)
    }

    fun updateHeight(height: Int) {
        val params = cardContent.layoutParams ?: return
        params.height = height
        cardContent.layoutParams = params
        cardLayout?.requestLayout()
    }

    private fun heightOf(target: State) = if (target == State.COLLAPSED) collapsedHeight else expandedHeight

    private fun updateHandle() {
        handle?.setImageResource(
            if (state == State.COLLAPSED) R.drawable.ic_card_resize_expand else R.drawable.ic_card_resize_collapse
        )
    }

    companion object {
        /**
         * Builds a helper whose state is read from and written to [prefKey]; the heights are
         * dimension resources.
         */
        fun create(
            handle: ImageView,
            cardContent: View,
            cardLayout: ViewGroup?,
            sharedPreferences: SharedPreferences,
            prefKey: String,
            collapsedHeight: Int,
            expandedHeight: Int,
        ): ResizableHalfCardHelper {
            val res = cardContent.resources
            val collapsed = sharedPreferences.getBoolean(prefKey, false)
            return ResizableHalfCardHelper(
                cardContent,
                if (collapsed) State.COLLAPSED else State.EXPANDED,
                res.getDimensionPixelSize(collapsedHeight),
                res.getDimensionPixelSize(expandedHeight),
            ).also {
                it.handle = handle
                it.cardLayout = cardLayout
                it.sharedPreferences = sharedPreferences
                it.prefKey = prefKey
            }
        }

        /** Removes the card with [cardId] from the dashboard adapter of [parent], if it is there. */
        fun deleteTask(parent: RecyclerView, cardId: String): Runnable = Runnable {
            val adapter = parent.adapter as? DraggableCardAdapter ?: return@Runnable
            adapter.removeCard(adapter.cards.indexOfFirst { it.id == cardId })
        }
    }
}
