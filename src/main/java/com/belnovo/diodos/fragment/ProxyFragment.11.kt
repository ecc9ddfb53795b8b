/*
 * Shows proxy groups in a RecyclerView under one of three display modes (LIST, TAB or CARD) and
 * keeps the buttons, alphabet index, insets and adapter mode in line with the mode in use.
 * updateDisplayModeUI is the entry point for a mode switch: it sets view visibility and insets per
 * mode, then tells proxyGroupAdapter the mode. In TAB mode, updateProxyGroupTabs rebuilds the
 * group tabs and reconciles the selected group with the name stored in SharedPreferences. The grid
 * item decoration is tracked together with its span count so it is never stacked. The layout
 * switch icon always shows the column count a tap would move to.
 */
package com.belnovo.diodos.fragment

import android.content.SharedPreferences
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.caverock.androidsvg.SVGAndroidRenderer
import com.belnovo.diodos.adapter.ProxyGroupAdapter
import com.belnovo.diodos.manager.ProviderManager
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.ProxyDisplayMode
import com.belnovo.diodos.model.ProxyGroup
import com.belnovo.diodos.remote.Broadcasts
import com.belnovo.diodos.util.ModeManager
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.widget.AlphabetIndexView
import kotlinx.coroutines.CoroutineScope

class ProxyFragment : Fragment(), ModeManager.OnModeChangeListener, ThemeManager.OnThemeChangeListener, Broadcasts.Observer, Broadcasts.ProxySelectionObserver, CoroutineScope {
    lateinit var recyclerView: RecyclerView
    lateinit var tabLayoutContainer: View
    lateinit var proxyGroupTabsContainer: ViewGroup
    lateinit var locateCurrentNodeButton: ImageView
    lateinit var layoutSwitchButton: View
    lateinit var speedTestButton: ImageView
    lateinit var alphabetIndexView: AlphabetIndexView
    
    lateinit var proxyGroupAdapter: ProxyGroupAdapter
    lateinit var proxyGroupTabAdapter: SVGAndroidRenderer

    lateinit var displayModeManager: ProviderManager
    /**
     * Lateinit, so it must be assigned before updateDisplayModeUI runs; otherwise the read throws,
     * and the catch there only logs it.
     */
    lateinit var currentDisplayMode: ProxyDisplayMode
    /**
     * Compared with the R.string.direct text; the empty default counts as not direct.
     */
    var currentMode = ""
    /**
     * Empty means no group is chosen yet; updateProxyGroupTabs fills it from preferences or from
     * the first group.
     */
    var selectedProxyGroup: String = ""
    /**
     * Kept paired with gridSpacingSpanCount; both are null or 0 when no decoration is attached.
     */
    var gridSpacingDecoration: GridSpacingItemDecoration? = null
    var gridSpacingSpanCount: Int = 0

    /**
     * The whole switch runs inside one try, so a failure part way leaves the earlier view changes
     * applied and is only logged. The tab container's top margin is set in every mode, even when
     * that container is then hidden.
     */
    fun updateDisplayModeUI() {
        try {
            updateSpeedTestButtonVisibility()
            val alphabetTopInset = resources.getDimensionPixelSize(R.dimen.main_page_content_top_inset)
            val recyclerFlowTopInset = resolveProxyTabTopInset()
            setViewTopMargin(tabLayoutContainer, recyclerFlowTopInset)
            applyProxyTopAreaBackground(currentDisplayMode == ProxyDisplayMode.TAB)

            when (currentDisplayMode) {
                ProxyDisplayMode.LIST -> {
                    tabLayoutContainer.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                    recyclerView.clipToPadding = false

                    // The index appears only when there are more than 5 items: 6 shows it and 5
                    // hides it. TAB mode instead counts groups and needs more than one.
                    alphabetIndexView.visibility =
                        if (proxyGroupAdapter.itemCount > 5) View.VISIBLE else View.GONE
                    locateCurrentNodeButton.visibility = View.GONE
                    setProxyRecyclerInsets(alphabetTopInset)

                    // LIST and CARD pass an empty group name, because only TAB mode narrows the
                    // list to one group.
                    proxyGroupAdapter.setDisplayMode(ProxyDisplayMode.LIST, "")
                    applyResponsiveProxyLayout(recyclerView.width)
                    cancelAlphabetIndexAutoHide()
                }

                ProxyDisplayMode.TAB -> {
                    tabLayoutContainer.visibility = View.VISIBLE
                    recyclerView.visibility = View.VISIBLE
                    recyclerView.clipToPadding = false

                    alphabetIndexView.visibility =
                        if (proxyGroupAdapter.proxyGroups.toList().size > 1) View.VISIBLE else View.GONE
                    locateCurrentNodeButton.visibility = View.VISIBLE
                    setProxyRecyclerInsets(resolveProxyTabFlowTopInset())

                    proxyGroupAdapter.setDisplayMode(ProxyDisplayMode.TAB, selectedProxyGroup)
                    applyResponsiveProxyLayout(recyclerView.width)
                    updateProxyGroupTabs()
                    // updateProxyGroupTabs already restores the scroll position once; this posted
                    // call runs it again after the queued layout pass, when the tab views have
                    // sizes.
                    tabLayoutContainer.post { restoreTabScrollPosition() }

                    updateUnifiedAlphabetIndex()
                    cancelAlphabetIndexAutoHide()
                    ensureAlphabetIndexVisible()
                }

                ProxyDisplayMode.CARD -> {
                    tabLayoutContainer.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                    recyclerView.clipToPadding = false

                    alphabetIndexView.visibility =
                        if (proxyGroupAdapter.itemCount > 5) View.VISIBLE else View.GONE
                    locateCurrentNodeButton.visibility = View.GONE
                    setProxyRecyclerInsets(alphabetTopInset)

                    proxyGroupAdapter.setDisplayMode(ProxyDisplayMode.CARD, "")
                    applyResponsiveProxyLayout(recyclerView.width)
                    cancelAlphabetIndexAutoHide()
                }
            }
        } catch (e: Exception) {
            Log.e("ProxyFragment", "更新显示模式UI失败: " + e.message)
        }
    }

    /**
     * A span of 1 or less means a single column, so the decoration is removed and the pair is
     * reset. Asking again for the span already attached does nothing, which keeps duplicate
     * decorations from adding up their spacing.
     */
    fun updateGridSpacing(spanCount: Int) {
        if (spanCount <= 1) {
            gridSpacingDecoration?.let { recyclerView.removeItemDecoration(it) }
            gridSpacingDecoration = null
            gridSpacingSpanCount = 0
            return
        }
        val current = gridSpacingDecoration
        if (current != null && gridSpacingSpanCount == spanCount) {
            return
        }

        current?.let { recyclerView.removeItemDecoration(it) }
        // Spacing is 8dp in pixels, truncated: at density 2.75 that is 22 px, and at 1.5 it is 12
        // px.
        val horizontalSpacing = (8 * resources.displayMetrics.density).toInt()
        val decoration = GridSpacingItemDecoration(spanCount, horizontalSpacing)
        gridSpacingDecoration = decoration
        gridSpacingSpanCount = spanCount
        recyclerView.addItemDecoration(decoration)
    }

    fun updateLayoutSwitchIcon() {
        val btn = layoutSwitchButton

        // 确保视图是ImageView类型
        val iconView = btn as? android.widget.ImageView ?: return

        // Finds the next option in cyclic order. With options [1, 2, 3] and a current count of 3,
        // index 2 moves to (2+1)%3 = 0, so the next count is 1. A count not in the list falls back
        // to the first option.
        val columnOptions = resolveNodeColumnOptions(recyclerView.width)
        val currentColumnCount = proxyGroupAdapter._columnCount
        val currentIndex = columnOptions.indexOf(currentColumnCount)
        val nextColumnCount = if (currentIndex >= 0) {
            columnOptions[(currentIndex + 1) % columnOptions.size]
        } else {
            columnOptions[0]
        }

        // The icon is chosen by the position of the next count in the options, not by its value,
        // so position 0 or any position past 2 gets the single-column icon.
        val iconResId = when (columnOptions.indexOf(nextColumnCount)) {
            1 -> R.drawable.ic_column_double
            2 -> R.drawable.ic_column_triple
            else -> R.drawable.ic_column_single
        }
        iconView.setImageResource(iconResId)

        // 更新内容描述
        val descriptionRes = when (nextColumnCount) {
            1 -> R.string.column_mode_single
            2 -> R.string.column_mode_dual
            3 -> R.string.column_mode_triple
            4 -> R.string.column_mode_quad
            6 -> R.string.column_mode_six
            else -> null
        }
        iconView.contentDescription = descriptionRes?.let { getString(it) }
            ?: getString(R.string.column_mode_format, nextColumnCount)
    }

    /**
     * Order matters here: the selection is settled first, then the tab adapter gets the group list
     * and selected name, and only after that are tabs created and the scroll restored. Any
     * failure, including a failed cast, is logged and leaves the tabs as they were.
     */
    fun updateProxyGroupTabs() {
        try {
            val groups = proxyGroupAdapter.proxyGroups.toList()

            val groupNames = mutableListOf<String>()
            for (group in groups) {
                group.name.let { groupNames.add(it) }
            }

            val storedSelectedGroup = (displayModeManager.scope as SharedPreferences).getString("selected_group", "")
            // A stored name is kept only if it is non-empty and still among the groups. If "B" is
            // stored but the groups are [A, C], the choice becomes "A"; with no groups it becomes
            // empty.
            val preferredGroup = storedSelectedGroup?.takeIf { it.isNotEmpty() && groupNames.contains(it) }
                ?: groupNames.firstOrNull().orEmpty()

            // Preferences are written only when the choice changes, and the timestamp is stored
            // with it; apply() writes in the background.
            if (preferredGroup != selectedProxyGroup) {
                selectedProxyGroup = preferredGroup
                (displayModeManager.scope as SharedPreferences).edit()
                    .putString("selected_group", preferredGroup)
                    .putLong("last_update_time", System.currentTimeMillis())
                    .apply()
            }

            // 把分组列表和选中分组写入标签适配器
            val state = proxyGroupTabAdapter.state as ArrayList<ProxyGroup>
            // The adapter's own state list is cleared and refilled in place rather than replaced.
            state.clear()
            state.addAll(groups)
            proxyGroupTabAdapter.stateStack = if (selectedProxyGroup.isEmpty()) {
                if (groups.isNotEmpty()) groups[0].name else ""
            } else {
                selectedProxyGroup
            }
            proxyGroupTabAdapter.createTabsInContainer(proxyGroupTabsContainer)
            restoreTabScrollPosition()
        } catch (e: Exception) {
            Log.e("ProxyFragment", "更新代理组标签失败: " + e.message)
        }
    }

    /**
     * Returns quietly if the views are not bound yet. Direct mode hides both buttons. Any other
     * mode always shows the layout switch and hides speed test only in CARD mode.
     */
    fun updateSpeedTestButtonVisibility() {
        if (!this::speedTestButton.isInitialized) {
            return
        }
        if (currentMode == getString(R.string.direct)) {
            speedTestButton.visibility = View.GONE
            if (this::layoutSwitchButton.isInitialized) {
                layoutSwitchButton.visibility = View.GONE
            }
        } else {
            val shouldShowSpeedTest = currentDisplayMode != ProxyDisplayMode.CARD
            speedTestButton.visibility = if (shouldShowSpeedTest) View.VISIBLE else View.GONE
            if (this::layoutSwitchButton.isInitialized) {
                layoutSwitchButton.visibility = View.VISIBLE
            }
        }
    }

}
