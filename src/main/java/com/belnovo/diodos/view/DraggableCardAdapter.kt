/*
 * Adapts a mutable list of dashboard cards to a RecyclerView whose cards can be reordered by
 * dragging and removed while the dashboard is in widget mode. Views and inner holders come from
 * CardFactory, keyed by card type ordinal; binding hands the card to that inner holder and then
 * applies the dashboard theme, per-type recoloring, margins and click handling. Margins depend on
 * the externally assigned layoutManager and on the RecyclerView captured on attach. They are
 * computed on bind, again when a view is attached, and for moved items and their neighbours while
 * isDragging is set. Moves and removals mutate the same list the caller passed in, so the caller
 * sees the new order directly.
 */
package com.belnovo.diodos.view

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.view.cards.base.CardFactory
import com.belnovo.diodos.view.cards.base.CardTheme
import com.belnovo.diodos.view.cards.base.CardViewHolder as DelegateCardViewHolder
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.LineDataSet

import java.util.Collections

/**
 * Holds the caller's list by reference, so onItemMove and removeCard change that list in place.
 * initialUseSimpleDashboardTheme only seeds useSimpleDashboardTheme.
 */
class DraggableCardAdapter(
    private val context: Context, 
    val cards: ArrayList<DashboardCard>,
    initialUseSimpleDashboardTheme: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Set from outside. It only decides whether onItemMove also schedules margin refreshes after a
     * swap.
     */
    @JvmField var isDragging = false
    /**
     * Read on every bind, so a change is applied only to rebound items. It passes through to the
     * inner holder's bind, blocks card clicks and enables long-press dragging.
     */
    var isWidgetMode = false
    /**
     * Must be assigned by the owner. While it is null, updateMarginsForPosition does nothing and
     * updateItemMargins uses a fixed two-column guess based on card size.
     */
    var layoutManager: RecyclerView.LayoutManager? = null
    /**
     * Non-null only between onAttachedToRecyclerView and onDetachedFromRecyclerView. It is used to
     * find child holders and to post margin refreshes.
     */
    var recyclerView: RecyclerView? = null
    var useSimpleDashboardTheme = initialUseSimpleDashboardTheme

    /**
     * Restyles only a laid-out item. It skips positions out of range, views not currently on
     * screen, and holders whose bindingAdapterPosition differs from i, which can happen while move
     * animations are still settling. Callers may therefore pass i - 1 or i + 1 without checking
     * bounds.
     */
    private fun updateMarginsForPosition(i: Int) {
        val layoutManager = this.layoutManager
        if (i >= 0 && i < cards.size && layoutManager != null) {
            val findViewByPosition = layoutManager.findViewByPosition(i)
            if (findViewByPosition != null) {
                val childViewHolder = recyclerView?.getChildViewHolder(findViewByPosition)
                if (childViewHolder is CardViewHolder && 
                    childViewHolder.bindingAdapterPosition == i) {
                    updateItemMargins(childViewHolder, i)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return cards.size
    }

    override fun getItemViewType(i: Int): Int {
        // The ordinal doubles as the view type, and onCreateViewHolder maps it back through
        // CardType.values().
        return cards[i].type.ordinal
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    // Parses a stored "RRGGBB" value into an opaque color
    private fun parseStoredColor(value: String): Int? {
        if (value.length != 6) {
            return null
        }
        val rgb = value.toIntOrNull(16) ?: return null
        return rgb or 0xFF000000.toInt()
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {
        val holder = viewHolder as CardViewHolder
        val card = cards[i]
        // The current listeners are copied into locals, so the lambdas keep the listener present
        // at bind time. A listener assigned later reaches this holder only after it is rebound.
        val modeListener = modeChangeListener
        holder.delegateViewHolder.modeChangeListener =
            { enabled -> modeListener?.invoke(enabled) }
        // A card's delete button removes it from this adapter, which then tells cardDeleteListener.
        holder.delegateViewHolder.deleteListener =
            { deletedCard, _ -> removeCard(cards.indexOf(deletedCard)) }
        holder.delegateViewHolder.bind(card, isWidgetMode)

        // Custom theme stored as "start,end" hex colors
        val storedTheme = holder.itemView.context
            .getSharedPreferences("dashboard_card_order", Context.MODE_PRIVATE)
            .getString("card_theme@" + card.id, null)
        // Any malformed stored value yields null rather than an error: a wrong part count, or
        // either part failing parseStoredColor. The end color is parsed only once the start color
        // succeeds.
        val cachedTheme: CardTheme? = if (storedTheme != null) {
            val parts = storedTheme.split(',')
            if (parts.size != 2) {
                null
            } else {
                val startColor = parseStoredColor(parts[0])
                val endColor = if (startColor != null) parseStoredColor(parts[1]) else null
                if (startColor != null && endColor != null) CardTheme(startColor, endColor) else null
            }
        } else {
            null
        }
        DashboardThemeHelper.applyCardTheme(
            holder.itemView,
            card,
            useSimpleDashboardTheme,
            cachedTheme
        )
        val itemContext = holder.itemView.context
        // Dark is chosen if either ThemeManager reports dark mode or the system configuration is
        // in night mode. The simple theme then uses white text on dark and black on light.
        val isDarkMode = ThemeManager.getCurrentIsDarkMode(itemContext) ||
            (itemContext.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        val simpleTextColor = if (isDarkMode) {
            android.graphics.Color.WHITE
        } else {
            android.graphics.Color.BLACK
        }

        when (card.type) {
            DashboardCard.CardType.MEDIA_TEST -> {
                // The simple theme uses the mode-dependent color. The regular theme always draws
                // media text in white.
                val mediaTextColor = if (useSimpleDashboardTheme) simpleTextColor else Color.WHITE

                val statusText = holder.itemView.findViewById<TextView>(R.id.status_text)
                // White is recorded under dashboard_original_text_color before the text is
                // recolored, so anything reading that tag sees white regardless of the current
                // theme.
                statusText?.setTag(R.id.dashboard_original_text_color, Color.WHITE)
                statusText?.setTextColor(mediaTextColor)

                val collapsedStatusText = holder.itemView.findViewById<TextView>(R.id.collapsed_status_text)
                collapsedStatusText?.setTag(R.id.dashboard_original_text_color, Color.WHITE)
                collapsedStatusText?.setTextColor(mediaTextColor)

                val collapsedStatusIcon = holder.itemView.findViewById<ImageView>(R.id.collapsed_status_icon)
                collapsedStatusIcon?.imageTintList = ColorStateList.valueOf(mediaTextColor)
                collapsedStatusIcon?.setColorFilter(mediaTextColor)

                val viewPager = holder.itemView.findViewById<ViewPager2>(R.id.view_pager)
                // ViewPager2 keeps its pages in an inner RecyclerView at child 0. Only pages
                // currently created as children get recolored here.
                val viewPagerChild = viewPager?.getChildAt(0)
                if (viewPagerChild is RecyclerView) {
                    for (k in 0 until viewPagerChild.childCount) {
                        val page = viewPagerChild.getChildAt(k)
                        val serviceName = page.findViewById<TextView>(R.id.service_name)

                        serviceName?.setTag(R.id.dashboard_original_text_color, Color.WHITE)
                        serviceName?.setTextColor(mediaTextColor)
                        val serviceLogo = page.findViewById<ImageView>(R.id.service_logo)
                        serviceLogo?.imageTintList = ColorStateList.valueOf(mediaTextColor)
                    }
                }

                if (useSimpleDashboardTheme) {
                    val pageIndicator = holder.itemView.findViewById<View>(R.id.page_indicator)
                    val activeColor = simpleTextColor
                    // Alpha 179 of 255 is about 70% opacity for inactive dots, and 64 is about 25%
                    // for the pill behind them. Both reuse the text color's RGB.
                    val inactiveColor = Color.argb(179, Color.red(simpleTextColor), Color.green(simpleTextColor), Color.blue(simpleTextColor))
                    val pillColor = Color.argb(64, Color.red(simpleTextColor), Color.green(simpleTextColor), Color.blue(simpleTextColor))
                    pageIndicator?.background?.let { bg ->
                        val mutated = DrawableCompat.wrap(bg.mutate())
                        DrawableCompat.setTint(mutated, pillColor)
                        pageIndicator.background = mutated
                    }
                    // The active and inactive colors are stored on the indicator view as tags, so
                    // code outside this bind can recolor the dots consistently when the page
                    // changes.
                    pageIndicator?.setTag(R.id.media_indicator_active_color, activeColor)
                    pageIndicator?.setTag(R.id.media_indicator_inactive_color, inactiveColor)
                    val indicators = listOf(
                        holder.itemView.findViewById<View>(R.id.indicator_0),
                        holder.itemView.findViewById<View>(R.id.indicator_1),
                        holder.itemView.findViewById<View>(R.id.indicator_2)
                    )
                    // The dot whose index matches the pager's current page gets the active color.
                    // A missing pager counts as page 0, and only three dots are handled.
                    val activePage = holder.itemView.findViewById<ViewPager2>(R.id.view_pager)?.currentItem ?: 0
                    indicators.forEachIndexed { index, indicatorView ->
                        indicatorView?.background?.let { bg ->
                            val mutated = DrawableCompat.wrap(bg.mutate())
                            DrawableCompat.setTint(mutated, if (index == activePage) activeColor else inactiveColor)
                            indicatorView.background = mutated
                        }
                    }
                } else {
                    val pageIndicator = holder.itemView.findViewById<View>(R.id.page_indicator)
                    // Clears the tags written by the simple-theme branch and restores the stock
                    // drawables. A recycled holder that was last bound in simple mode therefore
                    // does not keep its tinted colors.
                    pageIndicator?.let { pi ->
                        pi.setTag(R.id.media_indicator_active_color, null)
                        pi.setTag(R.id.media_indicator_inactive_color, null)
                        pi.setBackgroundResource(R.drawable.bg_floating_indicator)
                    }
                    val indicators = listOf(
                        holder.itemView.findViewById<View>(R.id.indicator_0),
                        holder.itemView.findViewById<View>(R.id.indicator_1),
                        holder.itemView.findViewById<View>(R.id.indicator_2)
                    )
                    val activePage = holder.itemView.findViewById<ViewPager2>(R.id.view_pager)?.currentItem ?: 0
                    indicators.forEachIndexed { index, indicatorView ->
                        indicatorView?.setBackgroundResource(
                            if (index == activePage) R.drawable.bg_page_indicator_active
                            else R.drawable.bg_page_indicator_inactive
                        )
                    }
                }
            }

            DashboardCard.CardType.TRAFFIC_CHART -> {
                // The regular theme leaves the chart untouched here. Only the simple theme
                // rewrites legend, axis and series colors to the mode's text color.
                if (useSimpleDashboardTheme) {
                    holder.itemView.findViewById<TextView>(R.id.chart_placeholder)?.setTextColor(adjustAlpha(simpleTextColor, 0.6f))
                    holder.itemView.findViewById<View>(R.id.legend_upload_dot)?.setBackgroundTintList(ColorStateList.valueOf(simpleTextColor))
                    holder.itemView.findViewById<View>(R.id.legend_download_dot)?.setBackgroundTintList(ColorStateList.valueOf(adjustAlpha(simpleTextColor, 0.6f)))
                    holder.itemView.findViewById<TextView>(R.id.legend_upload_text)?.setTextColor(simpleTextColor)
                    holder.itemView.findViewById<TextView>(R.id.legend_download_text)?.setTextColor(adjustAlpha(simpleTextColor, 0.8f))
                    val chart = holder.itemView.findViewById<LineChart>(R.id.traffic_chart)
                    if (chart != null) {
                        chart.xAxis.textColor = simpleTextColor
                        chart.axisLeft.gridColor = adjustAlpha(simpleTextColor, 0.25f)
                        chart.axisLeft.textColor = simpleTextColor
                        chart.axisRight.isEnabled = false
                        chart.legend.isEnabled = false
                        val lineData = chart.data
                        // The first series is drawn at full text color with fill alpha 40. Every
                        // later series uses 60% alpha via adjustAlpha, with fill alpha 30.
                        lineData?.dataSets?.forEachIndexed { index, dataSet ->
                            if (dataSet is LineDataSet) {
                                if (index == 0) {
                                    dataSet.color = simpleTextColor
                                    dataSet.fillColor = simpleTextColor
                                } else {
                                    val secondary = adjustAlpha(simpleTextColor, 0.6f)
                                    dataSet.color = secondary
                                    dataSet.fillColor = secondary
                                }
                                dataSet.fillAlpha = if (index == 0) 40 else 30
                            }
                        }
                        // Changing dataset and axis properties does not redraw the chart by
                        // itself, so it is invalidated here.
                        chart.invalidate()
                    }
                }
            }

            DashboardCard.CardType.OUTBOUND_MODE -> {
                // Only applies when the item view really is an OutboundModeCardView with a
                // standard card. Otherwise this branch does nothing.
                val swipeableCard = (holder.itemView as? OutboundModeCardView)?.standard
                if (swipeableCard != null) {
                    swipeableCard.simpleThemeEnabled = useSimpleDashboardTheme
                    if (useSimpleDashboardTheme) {
                        swipeableCard.applyTheme(isDarkMode)
                    } else {
                        // Resets the card's flags by hand, then rebinds its pager pages and
                        // indicator colors so that views drawn under the simple theme are redrawn
                        // in the regular style.
                        swipeableCard.simpleThemeEnabled = false
                        swipeableCard.isDarkMode = false
                        swipeableCard.viewPager.adapter?.notifyDataSetChanged()
                        swipeableCard.updateIndicatorColors()
                    }
                }
            }

            else -> Unit
        }
        // Runs after theming so the margins reflect this position's current column.
        updateItemMargins(holder, i)

        // Outbound-mode cards get no item-level click listener. Every other card forwards a click
        // to card.onClick only when widget mode is off at click time.
        if (card.type != DashboardCard.CardType.OUTBOUND_MODE) {
            holder.itemView.setOnClickListener {
                if (!isWidgetMode) {
                    card.onClick?.invoke()
                }
            }
        } else {
            holder.itemView.setOnClickListener(null)
        }
        
        if (isWidgetMode) {
             // In widget mode, a long press starts a drag through the assigned ItemTouchHelper and
             // returns true to consume the press. If no helper is set, the press is still
             // consumed.
             holder.itemView.setOnLongClickListener { 
                 itemTouchHelper?.startDrag(holder)
                 true 
             }
             holder.itemView.isLongClickable = true
        } else {
             holder.itemView.setOnLongClickListener(null)
             holder.itemView.isLongClickable = false
        }
    }

    companion object {
        /**
         * Scales only the alpha channel and clamps it to 0..255. For example, opaque white with
         * factor 0.6 gives alpha 153 and keeps RGB unchanged.
         */
        fun adjustAlpha(color: Int, factor: Float): Int {
            val alpha = (Color.alpha(color) * factor).toInt().coerceIn(0, 255)
            val red = Color.red(color)
            val green = Color.green(color)
            val blue = Color.blue(color)
            return Color.argb(alpha, red, green, blue)
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RecyclerView.ViewHolder {
        // Use CardFactory to create view and view holder based on card type
        val cardType = DashboardCard.CardType.values()[i]
        val cardView = CardFactory.getCard(cardType).createView(context)
        val delegateViewHolder = CardFactory.getCard(cardType).createViewHolder(cardView)
        return CardViewHolder(cardView, delegateViewHolder)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    /**
     * Swaps the two cards in the backing list and reports false if either index is out of range.
     * When the two are adjacent, a single notifyItemMoved describes the swap exactly.
     */
    fun onItemMove(i: Int, i2: Int): Boolean {
        if (i < 0 || i >= cards.size || i2 < 0 || i2 >= cards.size) {
            return false
        }
        
        Collections.swap(cards, i, i2)
        
        // A non-adjacent swap is expressed as two moves. For i=1 and i2=4, the rows a,b,c,d,e
        // become a,c,d,e,b after move(1,4). Then move(3,1) gives a,e,c,d,b, which matches the
        // swapped list.
        if (Math.abs(i - i2) > 1) {
            notifyItemMoved(i, i2)
            notifyItemMoved(if (i < i2) i2 - 1 else i2 + 1, i)
        } else {
            notifyItemMoved(i, i2)
        }
        
        // Update margins in real-time during drag
        if (isDragging) {
            // The refresh is posted so it runs after the RecyclerView has processed the move
            // notifications and the views sit at their new positions.
            recyclerView?.post {
                // Update margins for affected items
                updateMarginsForPosition(i)
                updateMarginsForPosition(i2)
                
                // Update margins for surrounding items that might be affected
                val effectiveLayoutManager = layoutManager
                when (effectiveLayoutManager) {
                    is GridLayoutManager -> {
                        // Only span indexes 0 and 1 are handled. The neighbour on the other side
                        // of the same row is refreshed, because its outer margin depends on which
                        // column it sits in.
                        val spanCount = effectiveLayoutManager.spanCount
                        val fromSpanIndex = effectiveLayoutManager.spanSizeLookup?.getSpanIndex(i, spanCount) ?: 0
                        val toSpanIndex = effectiveLayoutManager.spanSizeLookup?.getSpanIndex(i2, spanCount) ?: 0
                        
                        // Update margins for items in the same span area
                        if (fromSpanIndex == 0 && i + 1 < cards.size) {
                            updateMarginsForPosition(i + 1)
                        } else if (fromSpanIndex == 1 && i - 1 >= 0) {
                            updateMarginsForPosition(i - 1)
                        }
                        
                        if (toSpanIndex == 0 && i2 + 1 < cards.size) {
                            updateMarginsForPosition(i2 + 1)
                        } else if (toSpanIndex == 1 && i2 - 1 >= 0) {
                            updateMarginsForPosition(i2 - 1)
                        }
                    }
                    is DashboardMasonryLayoutManager -> {
                        // In a masonry layout, moving one item can shift its neighbors.
                        updateMarginsForPosition(i - 1)
                        updateMarginsForPosition(i + 1)
                        updateMarginsForPosition(i2 - 1)
                        updateMarginsForPosition(i2 + 1)
                    }
                }
            }
        }
        return true
    }

    override fun onViewAttachedToWindow(viewHolder: RecyclerView.ViewHolder) {
        // Margins are recomputed on attach because a recycled or re-attached view may carry
        // margins from an earlier column.
        val holder = viewHolder as CardViewHolder
        super.onViewAttachedToWindow(holder)
        
        // Refresh margins once the view is attached
        val position = holder.bindingAdapterPosition
        // A holder with no adapter position is skipped, because updateItemMargins indexes cards
        // with it.
        if (position != RecyclerView.NO_POSITION) {
            updateItemMargins(holder, position)
        }
    }

    var modeChangeListener: ((Boolean) -> Unit)? = null

    /**
     * Out-of-range indexes are ignored. The listener receives the index while the card still
     * stands there, so it can read the card from the shared list; then the list and the
     * RecyclerView are updated.
     */
    fun removeCard(i: Int) {
        if (i < 0 || i >= cards.size) {
            return
        }
        cardDeleteListener?.invoke(i)
        cards.removeAt(i)
        notifyItemRemoved(i)
    }

    var orderChangedListener: ((List<DashboardCard>) -> Unit)? = null

    var itemTouchHelper: ItemTouchHelper? = null

    // Interface for notifying fragment when cards are deleted
    interface OnCardDeleteListener {
        fun onCardDelete(card: DashboardCard, position: Int)
    }

    // Interface for notifying fragment when a card requests a mode change
    interface OnModeChangeListener {
        fun onModeChange(isWidgetMode: Boolean)
    }

    // Interface for notifying fragment when the card order changes
    interface OnOrderChangedListener {
        fun onOrderChanged(cards: List<DashboardCard>)
    }

    var cardDeleteListener: ((Int) -> Unit)? = null

    /**
     * Wraps the view built by CardFactory together with its delegate holder, which performs the
     * card-specific binding.
     */
    class CardViewHolder(
        itemView: View,
        val delegateViewHolder: DelegateCardViewHolder
    ) : RecyclerView.ViewHolder(itemView)

    /**
     * The column facts updateItemMargins needs, gathered from whichever layout manager is in use.
     * For masonry layouts, spanIndex is derived from the position.
     */
    private data class LayoutInfo(
        val spanSize: Int,
        val spanIndex: Int,
        val spanCount: Int,
        val isStaggered: Boolean
    )

    /**
     * Recomputes this item's side and bottom margins and writes them back onto its layout params.
     * Because requestLayout is called each time, it can be called repeatedly during drags.
     */
    private fun updateItemMargins(holder: CardViewHolder, position: Int) {
        val card = cards[position]
        val resources = context.resources
        val spacingKey = "dashboard_card_spacing"
        /**
         * The spacing dimension is looked up by name. If no dimen resource with that name exists,
         * the identifier is 0 and getDimensionPixelSize throws Resources.NotFoundException.
         */
        val spacingId = resources.getIdentifier(spacingKey, "dimen", context.packageName)
        val spacing = resources.getDimensionPixelSize(spacingId)
        /**
         * Grid columns use half of a fixed 8dp gap, for example 16 px halved to 8 px at density 2.
         * Masonry columns instead use half of the spacing resource.
         */
        val halfSpacing = (8 * resources.displayMetrics.density).toInt() / 2
        val verticalHalfSpacing = spacing / 2

        val layoutParams = holder.itemView.layoutParams
        /**
         * Existing params are kept when they already have the type the layout manager expects.
         * Otherwise fresh full-width, wrap-height params are created.
         */
        val effectiveLayoutParams: ViewGroup.MarginLayoutParams =
            if (layoutManager is com.belnovo.diodos.view.DashboardMasonryLayoutManager) {
                if (layoutParams is RecyclerView.LayoutParams) {
                    layoutParams
                } else {
                    RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT
                    )
                }
            } else {
                if (layoutParams is GridLayoutManager.LayoutParams) {
                    layoutParams
                } else {
                    GridLayoutManager.LayoutParams(
                        GridLayoutManager.LayoutParams.MATCH_PARENT,
                        GridLayoutManager.LayoutParams.WRAP_CONTENT
                    )
                }
            }

        val layoutInfo: LayoutInfo
        val effectiveLayoutManager = layoutManager
        if (effectiveLayoutManager is GridLayoutManager) {
            val spanCount = effectiveLayoutManager.spanCount
            // If there is no span lookup, the item is treated as spanning every column at index 0,
            // so it gets no side margins.
            val spanSize = effectiveLayoutManager.spanSizeLookup?.getSpanSize(position) ?: spanCount
            val spanIndex = effectiveLayoutManager.spanSizeLookup?.getSpanIndex(position, spanCount) ?: 0
            layoutInfo = LayoutInfo(spanSize, spanIndex, spanCount, isStaggered = false)
        } else if (effectiveLayoutManager is com.belnovo.diodos.view.DashboardMasonryLayoutManager) {
            val masonrySpanCount = effectiveLayoutManager.spanCount.coerceAtLeast(1)
            // The span count is forced to at least 1 so the modulo below never divides by zero.
            val spanCount = masonrySpanCount.coerceAtLeast(1)
            // Masonry columns are assumed to follow position order. With 2 spans, position 5 gets
            // spanIndex 1, the right column.
            val spanIndex = (position % spanCount).let { if (it < 0) it + spanCount else it }
            layoutInfo = LayoutInfo(
                spanSize = 1,
                spanIndex = spanIndex.coerceIn(0, spanCount - 1),
                spanCount = spanCount,
                isStaggered = true
            )
        } else {
            // Without a known layout manager, a two-column grid is assumed, and only half-width
            // cards occupy a single column.
            val fallbackSpanSize = if (card.size == DashboardCard.CardSize.HALF_WIDTH) 1 else 2
            layoutInfo = LayoutInfo(fallbackSpanSize, 0, 2, isStaggered = false)
        }

        val isHalfWidth = card.size == DashboardCard.CardSize.HALF_WIDTH
        val spanSize = layoutInfo.spanSize
        val isStaggered = layoutInfo.isStaggered
        val spanCount = layoutInfo.spanCount
        /**
         * This reduces to a single-column item in a layout with more than one column. Full-width
         * items always get zero side margins.
         */
        val shouldUseHorizontalMargins =
            ((isStaggered || isHalfWidth || spanSize == 1) && spanSize == 1 && spanCount > 1)

        if (shouldUseHorizontalMargins) {
            val leftMargin = if (isStaggered) verticalHalfSpacing else halfSpacing
            // Outer edges get no margin. In a 2-column grid, index 0 gets only a right margin and
            // index 1 only a left one, so the gap between columns is twice halfSpacing.
            effectiveLayoutParams.leftMargin = if (layoutInfo.spanIndex == 0) 0 else leftMargin
            effectiveLayoutParams.rightMargin = if (layoutInfo.spanIndex == spanCount - 1) 0 else leftMargin
        } else {
            effectiveLayoutParams.leftMargin = 0
            effectiveLayoutParams.rightMargin = 0
        }

        /**
         * Every card gets the full spacing below it, whatever its column.
         */
        effectiveLayoutParams.bottomMargin = spacing

        holder.itemView.layoutParams = effectiveLayoutParams
        holder.itemView.requestLayout()
    }
}
