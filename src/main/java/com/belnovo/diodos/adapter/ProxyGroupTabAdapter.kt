/*
 * Builds the row of proxy-group tabs shown above the node list in tab mode. The caller fills
 * state with the groups and sets stateStack to the selected group's name, then calls
 * createTabsInContainer; a tab tap (SharedClickListener kind 14) moves stateStack, repaints the
 * tabs through updateTabSelection and hands the group name to the callback kept in document.
 * scrollToGroup brings a group's tab to the middle of the strip.
 */
package com.belnovo.diodos.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.belnovo.diodos.activity.SharedClickListener
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.ProxyGroup

class ProxyGroupTabAdapter(
    private val context: Context,
    onTabClick: (String) -> Unit
) {
    /**
     * The groups the tabs are built from; callers clear and refill it in place.
     */
    val state: ArrayList<ProxyGroup> = ArrayList()

    /**
     * Name of the selected group; an empty name selects no tab.
     */
    var stateStack: String = ""

    /**
     * The tab-click callback, which receives the tapped group's name.
     */
    val document: (String) -> Unit = onTabClick

    private var container: ViewGroup? = null

    /**
     * Replaces the container's children with one tab per group in state, each tagged with the
     * group name, then marks the selected one.
     */
    fun createTabsInContainer(container: ViewGroup) {
        this.container = container
        container.removeAllViews()
        val density = context.resources.displayMetrics.density
        val padH = (14 * density).toInt()
        val padV = (6 * density).toInt()
        val gap = (4 * density).toInt()
        for (group in state) {
            val tab = TextView(context).apply {
                text = group.name
                tag = group.name
                gravity = Gravity.CENTER
                textSize = 14f
                maxLines = 1
                setPadding(padH, padV, padH, padV)
                setOnClickListener(SharedClickListener(this@ProxyGroupTabAdapter, 14, group))
            }
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(gap, 0, gap, 0) }
            container.addView(tab, params)
        }
        updateTabSelection()
    }

    /**
     * The tab whose tag equals stateStack gets the pill background and the primary colour in bold;
     * the others are plain.
     */
    fun updateTabSelection() {
        val tabs = container ?: return
        val selectedColor = ContextCompat.getColor(context, R.color.fly_primary)
        val normalColor = ContextCompat.getColor(context, R.color.fly_text_secondary)
        for (i in 0 until tabs.childCount) {
            val tab = tabs.getChildAt(i) as? TextView ?: continue
            val selected = tab.tag == stateStack
            tab.isSelected = selected
            tab.setTextColor(if (selected) selectedColor else normalColor)
            tab.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
            if (selected) tab.setBackgroundResource(R.drawable.bg_indicator_pill) else tab.background = null
        }
    }

    /**
     * Scrolls the strip so the group's tab sits in the middle, as far as the strip's ends allow;
     * an unknown name leaves the strip where it is.
     */
    fun scrollToGroup(groupName: String, scroll: HorizontalScrollView, smooth: Boolean) {
        val tabs = container ?: return
        for (i in 0 until tabs.childCount) {
            val tab = tabs.getChildAt(i)
            if (tab.tag != groupName) continue
            val x = (tab.left - (scroll.width - tab.width) / 2).coerceAtLeast(0)
            if (smooth) scroll.smoothScrollTo(x, 0) else scroll.scrollTo(x, 0)
            return
        }
    }
}
