/*
 * Builds a three-page swipe card for picking an outbound mode, with a row of pill indicators
 * beneath it whose width and opacity follow the swipe. A ViewPager2 callback drives the card:
 * scroll offsets resize the pills, and a settled page updates currentModeIndex, animates that
 * page's check and mode icons, and reports the index to onModeChangeListener. setCurrentMode moves
 * the pager from a mode name. Posted SwipeableOutboundCardTask runnables finish work after layout,
 * and SwipeableOutboundCardAnimationTask runnables play the second stage of icon animations. The
 * callback is dropped on detach, and the attach task or the next setCurrentMode builds it again
 * when it is null.
 */
package com.belnovo.diodos.design

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.belnovo.diodos.adapter.MediaTestAdapter
import com.belnovo.diodos.meta.R

class SwipeableOutboundCard @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    val viewPager: ViewPager2
    val indicatorContainer: LinearLayout
    /**
     * Pills in the same order as modes and as the container's children, so index i styles mode i;
     * filled in init.
     */
    val indicators = mutableListOf<View>()
    /**
     * Selected page index, starting at 0. The page callback and setCurrentMode write it, and the
     * posted tasks read it to resync the pager.
     */
    var currentModeIndex = 0

    @JvmField
    var onModeChangeListener: ((Int) -> Unit)? = null

    private var detachedModeChangeListener: ((Int) -> Unit)? = null

    /**
     * Changing this recolors the pills at once; isDarkMode has no such hook, so dark-mode changes
     * go through applyTheme.
     */
    var simpleThemeEnabled: Boolean = false
        set(value) {
            field = value
            updateIndicatorColors()
        }

    var isDarkMode: Boolean = false
    /**
     * Alpha for simple-theme pill tints: 0xB3 is 179 of 255, about 70% opaque.
     */
    val simpleIndicatorAlpha: Int = 0xB3

    /**
     * Kept so onDetachedFromWindow can unregister it; null afterwards marks that a new callback
     * must be built and registered.
     */
    var pageChangeCallback: ViewPager2.OnPageChangeCallback? = null

    /**
     * List order fixes the page indices: 0 rule, 1 global, 2 direct. animateModeIcon's per-index
     * effects and the indicator row rely on that order. The lazy list is first read in init, when
     * the adapter is built.
     */
    val modes: List<ModeData> by lazy {
        listOf(
            ModeData(
                iconRes = R.drawable.ic_outline_rule_24,
                name = context.getString(R.string.rule_mode),
                description = context.getString(R.string.ongoing_outbound)
            ),
            ModeData(
                iconRes = R.drawable.ic_round_public_24,
                name = context.getString(R.string.global_mode),
                description = context.getString(R.string.manual_selection)
            ),
            ModeData(
                iconRes = R.drawable.ic_round_sync_alt_24,
                name = context.getString(R.string.direct_mode),
                description = context.getString(R.string.all_connections)
            )
        )
    }

    /**
     * Content for one page; its name is what setCurrentMode matches to find a page's index.
     */
    data class ModeData(
        val name: String,
        val description: String,
        val iconRes: Int
    )

    init {
        /**
         * Inflates the layout into this FrameLayout itself, which must happen before the
         * findViewById lookups below.
         */
        LayoutInflater.from(context).inflate(R.layout.swipeable_outbound_card, this, true)

        viewPager = findViewById(R.id.mode_view_pager)
        indicatorContainer = findViewById(R.id.indicator_container)

        val adapter = MediaTestAdapter(this, modes)
        viewPager.adapter = adapter
        /**
         * Set after the adapter so the pager has pages to select; with currentModeIndex still 0,
         * the card opens on the first mode.
         */
        viewPager.currentItem = currentModeIndex
        /**
         * Keeps the pages next to the current one laid out, so findViewByPosition in
         * updateCheckIcons can reach them; pages that are not laid out come back null and are
         * skipped.
         */
        viewPager.offscreenPageLimit = 1

        /**
         * Empties the container so it holds only the pills built below, one per mode, matching
         * indicators index for index.
         */
        indicatorContainer.removeAllViews()
        indicators.clear()

        for (i in modes.indices) {
            val indicator = View(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    if (i == currentModeIndex) {
                        context.resources.getDimensionPixelSize(R.dimen.indicator_active_width)
                    } else {
                        context.resources.getDimensionPixelSize(R.dimen.indicator_size)
                    },
                    context.resources.getDimensionPixelSize(R.dimen.indicator_size)
                ).apply {
                    // Spacing goes only between pills, so no gap is added after the last one.
                    if (i < modes.size - 1) {
                        marginEnd =
                            context.resources.getDimensionPixelSize(R.dimen.indicator_spacing)
                    }
                }
                setBackgroundResource(R.drawable.bg_indicator_pill)
                // Opacity is 1 for the selected pill and 0.5 for the others, the same end values
                // that updateIndicatorsWithOffset interpolates between.
                alpha = if (i == currentModeIndex) 1f else 0.5f
            }
            indicators.add(indicator)
            indicatorContainer.addView(indicator)
        }

        pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                updateIndicatorsWithOffset(position, positionOffset)
            }

            override fun onPageSelected(position: Int) {
                // The index is updated before the listener is notified, so a listener that reads
                // currentModeIndex sees the new page.
                currentModeIndex = position
                updateCheckIcons(position)

                onModeChangeListener?.invoke(position)

                // Posted so the pills settle at offset 0 after the current dispatch, clearing any
                // partial width left by the last scroll frame.
                viewPager.post {
                    updateIndicatorsWithOffset(position, 0f)
                }
            }
        }.also {
            viewPager.registerOnPageChangeCallback(it)
        }

        /**
         * With simpleThemeEnabled still false at construction, this only resets each pill to the
         * plain pill background.
         */
        updateIndicatorColors()

        viewPager.setPageTransformer(CubeOutTransformer())
    }

    // Maps a full mode name (localized or Chinese) to its short Chinese label.
    fun convertFullModeNameToShort(fullModeName: String): String {
        // Localized names are tested first, then the full Chinese names; any other input falls
        // back to the rule label.
        return when (fullModeName) {
            context.getString(R.string.rule_mode) -> "规则"
            context.getString(R.string.global_mode) -> "全局"
            context.getString(R.string.direct_mode) -> "直连"
            "规则模式" -> "规则"
            "全局模式" -> "全局"
            "直连模式" -> "直连"
            else -> "规则"
        }
    }

    fun updateIndicatorColors() {
        // Without simple theme, each pill gets a fresh pill background, which also drops any
        // earlier tint.
        if (!simpleThemeEnabled) {
            for (i in 0 until indicatorContainer.childCount) {
                indicatorContainer.getChildAt(i)
                    .setBackgroundResource(R.drawable.bg_indicator_pill)
            }
            return
        }
        // With simple theme, every pill is tinted white in dark mode or black otherwise, at
        // simpleIndicatorAlpha.
        val baseColor = if (isDarkMode) android.graphics.Color.WHITE else android.graphics.Color.BLACK
        val tint = ColorUtils.setAlphaComponent(baseColor, simpleIndicatorAlpha)
        for (i in 0 until indicatorContainer.childCount) {
            val indicator = indicatorContainer.getChildAt(i)
            // mutate() gives this view its own drawable state, so tinting one pill does not tint
            // other drawables loaded from the same resource.
            val bg = indicator.background?.mutate()
            if (bg != null) {
                val drawable = DrawableCompat.wrap(bg)
                DrawableCompat.setTint(drawable, tint)
                // Drawable alpha is reset to full so the translucency comes from the tint's alpha.
                // The view alpha set by updateIndicatorsWithOffset still multiplies on top, e.g.
                // 179/255 × 0.5 ≈ 35% for an inactive pill.
                drawable.alpha = 255
                indicator.background = drawable
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (onModeChangeListener == null) {
            onModeChangeListener = detachedModeChangeListener
        }

        // Task 0 runs on a later turn of the message loop, after this attach pass, and restores
        // the callback, the selected page, the icons and the pills.
        post(SwipeableOutboundCardTask(this, 0))
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Unregisters and nulls the callback so the attach task or setCurrentMode knows to build a
        // new one; the listener is set aside until the next attach.
        pageChangeCallback?.let {
            viewPager.unregisterOnPageChangeCallback(it)
        }
        pageChangeCallback = null
        onModeChangeListener?.let { detachedModeChangeListener = it }
        onModeChangeListener = null
    }

    fun updateCheckIcons(selectedIndex: Int) {
        // Does nothing while detached; the attach task calls it again once the card is attached.
        if (!isAttachedToWindow) {
            return
        }

        try {
            // ViewPager2 hosts its pages in an internal RecyclerView, its first child. If that
            // child or its layout manager is not the expected type, the method returns without
            // changes, and any other failure is swallowed.
            val recyclerView = viewPager.getChildAt(0) as? RecyclerView ?: return
            val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return

            for (i in modes.indices) {
                // Null for pages not currently laid out; both icon lookups are then null and that
                // page is left as it is.
                val viewHolder = layoutManager.findViewByPosition(i)
                val checkIcon = viewHolder?.findViewById<ImageView>(R.id.check_icon)
                val modeIcon = viewHolder?.findViewById<ImageView>(R.id.mode_icon)

                if (i == selectedIndex) {
                    checkIcon?.apply {
                        visibility = View.VISIBLE
                        if (this@SwipeableOutboundCard.isAttachedToWindow) {
                            try {
                                // Pops the check icon down to 70% over 150 ms with overshoot; the
                                // end action (id 2) springs it back to full scale.
                                animate()
                                    .scaleX(0.7f)
                                    .scaleY(0.7f)
                                    .setDuration(150)
                                    .setInterpolator(OvershootInterpolator(2f))
                                    .withEndAction(SwipeableOutboundCardAnimationTask(this@SwipeableOutboundCard, this,2))
                                    .start()
                            } catch (e: Exception) {
                            }
                        }
                    }

                    modeIcon?.let {
                        animateModeIcon(it, i)
                    }
                } else {
                    checkIcon?.visibility = View.GONE

                    modeIcon?.apply {
                        if (this@SwipeableOutboundCard.isAttachedToWindow) {
                            try {
                                // Unselected icons are returned to their rest state, undoing any
                                // fade, spin, lift or scale left by animateModeIcon.
                                animate()
                                    .alpha(1f)
                                    .rotation(0f)
                                    .translationY(0f)
                                    .scaleX(1f)
                                    .scaleY(1f)
                                    .setDuration(200)
                                    .start()
                            } catch (e: Exception) {
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Interpolates pill width and opacity between the page being left (position) and the next one
     * (position + 1) as positionOffset goes from 0 to 1; every other pill is held inactive.
     * Example with active 24 px, inactive 8 px and offset 0.25: the current pill becomes 24 − 16 ×
     * 0.25 = 20 px at alpha 0.875, and the next becomes 8 + 4 = 12 px at alpha 0.625. Offset 0
     * snaps the row to a settled state.
     */
    fun updateIndicatorsWithOffset(position: Int, positionOffset: Float) {
        if (!isAttachedToWindow) {
            return
        }

        // Guards against a call before init has filled the pills.
        if (indicators.isEmpty()) {
            return
        }

        try {
            val inactiveWidth =
                context.resources.getDimensionPixelSize(R.dimen.indicator_size)
            val activeWidth =
                context.resources.getDimensionPixelSize(R.dimen.indicator_active_width)

            indicators.forEachIndexed { index, indicator ->
                when (index) {
                    position -> {
                        val params = indicator.layoutParams as LinearLayout.LayoutParams
                        val shrinkWidth =
                            activeWidth - ((activeWidth - inactiveWidth) * positionOffset).toInt()
                        params.width = shrinkWidth
                        // Reassigning layoutParams requests a new layout; changing the width field
                        // alone would not.
                        indicator.layoutParams = params
                        indicator.alpha = 1f - (positionOffset * 0.5f)
                    }

                    // When position is the last page, no index equals position + 1, so only the
                    // current pill and the inactive ones are sized.
                    position + 1 -> {
                        val params = indicator.layoutParams as LinearLayout.LayoutParams
                        val growWidth =
                            inactiveWidth + ((activeWidth - inactiveWidth) * positionOffset).toInt()
                        params.width = growWidth
                        indicator.layoutParams = params
                        indicator.alpha = 0.5f + (positionOffset * 0.5f)
                    }

                    else -> {
                        val params = indicator.layoutParams as LinearLayout.LayoutParams
                        params.width = inactiveWidth
                        indicator.layoutParams = params
                        indicator.alpha = 0.5f
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    fun setOnModeChangeListener(listener: (Int) -> Unit) {
        onModeChangeListener = listener
    }

    fun setCurrentMode(modeName: String) {
        // Accepts the short Chinese labels, the keys rule, global and direct, or a localized name
        // already in modes; anything else is treated as rule mode. For example, "global" maps to
        // the global_mode string, which is found at index 1.
        val normalizedModeName = when {
            modeName == "规则" -> context.getString(R.string.rule_mode)
            modeName == "全局" -> context.getString(R.string.global_mode)
            modeName == "直连" -> context.getString(R.string.direct_mode)

            modeName == "rule" -> context.getString(R.string.rule_mode)
            modeName == "global" -> context.getString(R.string.global_mode)
            modeName == "direct" -> context.getString(R.string.direct_mode)

            modeName == context.getString(R.string.rule_mode) ||
                    modeName == context.getString(R.string.global_mode) ||
                    modeName == context.getString(R.string.direct_mode) -> modeName

            else -> {
                context.getString(R.string.rule_mode)
            }
        }

        val index = modes.indexOfFirst { it.name == normalizedModeName }

        if (index != -1) {
            currentModeIndex = index

            // Jumps without animation. If a callback is registered, setCurrentItem reports the new
            // page through onPageSelected, which also calls onModeChangeListener. The page views
            // may not be laid out yet, so the icon and pill refresh is posted.
            if (viewPager.currentItem != index) {
                viewPager.setCurrentItem(index, false)

                post {
                    updateCheckIcons(index)
                    updateIndicatorsWithOffset(index, 0f)
                }
            } else {
                // The pager is already on this page and no page callback fires, so the icons and
                // pills are refreshed directly.
                updateCheckIcons(index)
                updateIndicatorsWithOffset(index, 0f)
            }

            // Rebuilds the callback if a detach cleared it, with the same handlers as in init, and
            // recolors the pills.
            if (pageChangeCallback == null) {
                pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
                    override fun onPageScrolled(
                        position: Int,
                        positionOffset: Float,
                        positionOffsetPixels: Int
                    ) {
                        updateIndicatorsWithOffset(position, positionOffset)
                    }

                    override fun onPageSelected(position: Int) {
                        currentModeIndex = position
                        updateCheckIcons(position)

                        onModeChangeListener?.invoke(position)

                        viewPager.post {
                            updateIndicatorsWithOffset(position, 0f)
                        }
                    }
                }.also {
                    viewPager.registerOnPageChangeCallback(it)
                }

                updateIndicatorColors()
            }

            // Task 2 resets the pills once more after pending work, if the card is still attached.
            post(SwipeableOutboundCardTask(this, 2))
        } else {
            Log.w("SwipeableOutboundCard", "Mode '$modeName' not found in modes list")
        }
    }

    /**
     * Selection effects per index: 0 fades to 0.3 and back (end task 0), 1 spins a full turn over
     * 600 ms, and 2 lifts 8 px and grows to 110%, then bounces back (end task 1). Indices outside
     * 0..2 get no animation.
     */
    fun animateModeIcon(icon: ImageView, modeIndex: Int) {
        if (!isAttachedToWindow) {
            return
        }

        when (modeIndex) {
            0 -> {
                try {
                    icon.animate()
                        .alpha(0.3f)
                        .setDuration(200)
                        .withEndAction(SwipeableOutboundCardAnimationTask(this, icon,0))
                        .start()
                } catch (e: Exception) {
                }
            }

            1 -> {
                try {
                    icon.animate()
                        .rotationBy(360f)
                        .setDuration(600)
                        .setInterpolator(DecelerateInterpolator())
                        .start()
                } catch (e: Exception) {
                }
            }

            2 -> {
                try {
                    icon.animate()
                        .translationY(-8f)
                        .scaleX(1.1f)
                        .scaleY(1.1f)
                        .setDuration(200)
                        .setInterpolator(OvershootInterpolator())
                        .withEndAction(SwipeableOutboundCardAnimationTask(this, icon,1))
                        .start()
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Acts only while simple theme is on, so isDarkMode is not recorded while it is off. On a real
     * change it rebinds every page through the adapter, resets the pills to the current page and
     * retints them.
     */
    fun applyTheme(isDark: Boolean) {
        if (!simpleThemeEnabled) return
        val changed = this.isDarkMode != isDark
        this.isDarkMode = isDark
        if (changed) {
            viewPager.adapter?.notifyDataSetChanged()
            updateIndicatorsWithOffset(currentModeIndex, 0f)
            updateIndicatorColors()
        }
    }
}
