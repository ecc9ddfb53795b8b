/*
 * Dispatches the proxy screen's button clicks by classId. Branch 0 opens a sheet for picking a
 * proxy group, 1 cycles the node column count with an animated relayout, 2 starts a global speed
 * test, 3 scrolls to the selected group's active node in tab mode, and any other id builds the
 * grouped settings sheet. Every branch reads state straight from the owning ProxyFragment and
 * writes back only through its adapter and methods. The listener itself holds nothing but the
 * fragment and the branch id.
 */
package com.belnovo.diodos.fragment

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.belnovo.diodos.adapter.NodeColumnTransition
import com.belnovo.diodos.adapter.ProxyGroupSelectionAdapter
import com.belnovo.diodos.dialog.ProxySettingsSheet
import com.belnovo.diodos.dialog.ProxySettingsSheetCallback
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.ProxyDisplayMode
import com.belnovo.diodos.util.ThemeColorManager
import com.belnovo.diodos.util.ThemeManager
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.google.android.material.bottomsheet.BottomSheetDialog

import kotlinx.coroutines.launch

import com.belnovo.diodos.dialog.GroupedSheetDialog

/**
 * One instance is made per button, and classId is fixed at construction. Any id outside 0..3 falls
 * through to the settings sheet branch.
 */
class ProxyFragmentClickListener(
    private val fragment: ProxyFragment,
    private val classId: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (classId) {
            0 -> {
                try {
                    // toList takes a snapshot of the groups so the sheet works on a fixed copy.
                    // With no groups the click does nothing.
                    val groups = fragment.proxyGroupAdapter.proxyGroups.toList()
                    if (groups.isEmpty()) return

                    // If the fragment is detached there is no Context to build the dialog with, so
                    // the click returns silently.
                    val ctx = fragment.context ?: return
                    val dialog = BottomSheetDialog(ctx, R.style.BottomSheetDialogTheme)
                    val dialogView = fragment.layoutInflater.inflate(R.layout.dialog_proxy_group_selection, null)
                    val recycler = dialogView.findViewById<RecyclerView>(R.id.proxy_group_list)
                    // Wrapping, centered rows let the group names flow across several lines
                    // instead of forming a single column.
                    val flexboxLayoutManager = FlexboxLayoutManager(ctx).apply {
                        setFlexDirection(FlexDirection.ROW)
                        flexWrap = FlexWrap.WRAP
                        justifyContent = JustifyContent.CENTER
                        alignItems = AlignItems.CENTER
                    }
                    recycler.layoutManager = flexboxLayoutManager
                    // The adapter's callback is given the dialog and the fragment, so a pick can
                    // reach both.
                    val config = ProxyGroupSelectionAdapter(ctx, { name: String -> fragment.onProxyGroupTabSelected(name); dialog.dismiss() })
                    val current = fragment.selectedProxyGroup
                    // The adapter's backing list is refilled in place with the snapshot. The
                    // currently selected group name is then marked active before the full refresh.
                    val configGroups = config.groups
                    configGroups.clear()
                    configGroups.addAll(groups)
                    config.selectedGroup = current
                    config.notifyDataSetChanged()
                    recycler.adapter = config

                    // Clearing the sheet container's background lets the inflated layout's own
                    // shape show. The window flags then let the sheet draw under the transparent
                    // status and navigation bars.
                    dialog.window?.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)?.setBackgroundResource(
                        android.R.color.transparent,
                    )
                    dialog.window?.run {
                        statusBarColor = Color.TRANSPARENT
                        navigationBarColor = Color.TRANSPARENT
                        setFlags(
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                        )
                    }

                    dialog.setContentView(dialogView)
                    dialog.show()
                } catch (e: Exception) {
                    Log.e("ProxyFragment", "显示代理组选择对话框失败: ${e.message}")
                }
            }

            1 -> {
                // This branch needs the list and the adapter, so it only runs while the fragment
                // is attached.
                if (fragment.isAdded) {
                    val recyclerView = fragment.recyclerView
                    // A previous column transition may still be running
                    val runningAnimator = recyclerView.getTag(R.id.proxy_groups_recycler_view) as? ValueAnimator
                    // Cancelling the old animator and clearing its tag keeps two transitions from
                    // driving the same views at once.
                    runningAnimator?.cancel()
                    recyclerView.setTag(R.id.proxy_groups_recycler_view, null)
                    // The item animator is finished and detached so its own change animations
                    // don't run during the column transition. It is handed to the transition
                    // rather than dropped.
                    val itemAnimator = recyclerView.itemAnimator
                    itemAnimator?.endAnimations()
                    recyclerView.itemAnimator = null
                    val views = ArrayList<View>()
                    // The capture records each group card's top and the bounds of every visible
                    // node, and fills the views list with every view it visited.
                    val transition = NodeColumnTransition.capture(recyclerView, itemAnimator, views)
                    // Every collected view is reset to its untransformed state before the layout
                    // changes.
                    for (view in views) {
                        view.translationX = 0f
                        view.translationY = 0f
                        view.scaleX = 1f
                        view.scaleY = 1f
                        view.alpha = 1f
                    }

                    val adapter = fragment.proxyGroupAdapter
                    // Candidate counts for the current width are clamped to 1..6, deduplicated and
                    // sorted, with [1] as the fallback when none come back. Example: options [2,
                    // 3, 4] with a current count of 4 give index 2, and (2 + 1) % 3 = 0 wraps to 2
                    // columns. A current count of 5 is not found and also picks 2.
                    val columnOptions = fragment.resolveNodeColumnOptions(fragment.recyclerView.width)
                        .map { it.coerceIn(1, 6) }
                        .distinct()
                        .sorted()
                        .ifEmpty { listOf(1) }
                    val currentIndex = columnOptions.indexOf(adapter._columnCount)
                    // Cycle to the next column count, or start over when the current one is not an option
                    adapter._columnCount = columnOptions[if (currentIndex >= 0) (currentIndex + 1) % columnOptions.size else 0]
                    // Every item is notified with the layout_change payload rather than as a full
                    // data change. The switch icon is then updated to match the new count.
                    adapter.notifyItemRangeChanged(0, adapter.itemCount, "layout_change")
                    fragment.updateLayoutSwitchIcon()

                    val list = transition.list
                    // The transition starts from a pre-draw listener, so it runs after the list
                    // has been relaid out for the new column count. invalidate makes sure that
                    // frame happens.
                    transition.playAfterLayout()
                    list.invalidate()
                }
            }

            2 -> {
                // The click is ignored while a speed test is already running. Otherwise the test
                // runs in a coroutine launched from the fragment.
                if (!fragment.isSpeedTesting) {
                    fragment.launch {
                        fragment.startGlobalSpeedTest()
                    }
                }
            }

            3 -> {
                // 定位节点按钮点击
                try {
                    // Locating only works in tab mode. In other modes, or with no group selected,
                    // the click just logs a warning.
                    if (fragment.currentDisplayMode != ProxyDisplayMode.TAB) {
                        Log.w("ProxyFragment", "定位功能仅在标签模式下可用")
                        return
                    }

                    val selectedGroup = fragment.selectedProxyGroup
                    if (selectedGroup.isEmpty()) {
                        Log.w("ProxyFragment", "未选中代理组")
                        return
                    }

                    // The selected group is looked up by name in a snapshot of the adapter's
                    // groups, and a name with no match is logged and ignored.
                    val group = fragment.proxyGroupAdapter.proxyGroups
                        .toList()
                        .find { it.name == selectedGroup }

                    if (group == null) {
                        Log.w("ProxyFragment", "未找到选中的代理组: $selectedGroup")
                        return
                    }

                    // An empty now field means the group has no active node. This is the only case
                    // in this branch where the user sees a toast.
                    val currentNode = group.now
                    if (currentNode.isEmpty()) {
                        Log.w("ProxyFragment", "当前代理组没有选中的节点")
                        Toast.makeText(fragment.requireContext(), "当前代理组没有选中的节点", Toast.LENGTH_SHORT).show()
                        return
                    }

                    fragment.locateNodeInTabMode(currentNode)
                } catch (e: Exception) {
                    Log.e("ProxyFragment", "标签模式定位节点失败", e)
                }
            }

            else -> {
                if (fragment.isAdded) {
                    val ctx = fragment.context ?: return
                    val currentMode = fragment.currentMode
                    // The shown mode label is mapped back to a key by comparing it with the
                    // localized strings. Any label other than global or direct, including an
                    // unknown one, becomes rule.
                    val initialModeKey = when (currentMode) {
                        fragment.getString(R.string.global) -> "global"
                        fragment.getString(R.string.direct) -> "direct"
                        else -> "rule"
                    }

                    // The sheet view receives the current mode key, sort and display mode. It also
                    // gets three setting callbacks and one action callback, all bound to the
                    // fragment.
                    val settingsSheetView = ProxySettingsSheet(
                        ctx,
                        initialModeKey,
                        fragment.currentSort,
                        fragment.currentDisplayMode,
                        ProxyFragmentValueAction(fragment, 1),
                        ProxyFragmentValueAction(fragment, 2),
                        ProxyFragmentValueAction(fragment, 3),
                        ProxyFragmentAction(fragment, 2),
                    )

                    // The container is titled with the settings string. All sections are added to
                    // it before it is shown.
                    val sheetDialog = GroupedSheetDialog(ctx, ctx.getString(R.string.settings))
                    // The accent color comes from the stored theme_color_id, with an unknown or
                    // absent id falling back to BLUE. CUSTOM reads its light color from
                    // preferences, defaulting to the built-in light color. Any error in this block
                    // yields the fixed fallback color.
                    val themeColorInt = try {
                        val themedContext: Context = sheetDialog.themedContext
                        try {
                            // A failure in the dark-mode lookup is swallowed so that the color
                            // lookup below still runs.
                            ThemeManager.getCurrentIsDarkMode(themedContext)
                        } catch (_: Exception) {
                            // 降级处理
                        }

                        var color = ThemeColorManager.ThemeColor.BLUE
                        val prefs = themedContext.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
                        val themeColorId = prefs.getString("theme_color_id", null)

                        if (themeColorId != null) {
                            color = ThemeColorManager.ThemeColor.entries.firstOrNull { it.id == themeColorId }
                                ?: ThemeColorManager.ThemeColor.BLUE
                        }
                        if (color == ThemeColorManager.ThemeColor.CUSTOM) {
                            prefs.getInt(
                                "theme_color_custom_light",
                                color.lightColor,
                            )
                        } else {
                            color.lightColor
                        }
                    } catch (_: Throwable) {
                        0xFF007AFF.toInt()
                    }

                    // Header and card pairs are added in display order: proxy mode, node sort,
                    // display mode, then a custom section. The first three cards share the
                    // settings view, the container and the accent color, and differ only by their
                    // index.
                    val groupedSheet = sheetDialog.groupedSheet
                    groupedSheet.header(ctx.getString(R.string.proxy_mode), null)
                    groupedSheet.card(ProxySettingsSheetCallback(settingsSheetView, sheetDialog, themeColorInt, 0))
                    groupedSheet.header(ctx.getString(R.string.node_sort), null)
                    groupedSheet.card(ProxySettingsSheetCallback(settingsSheetView, sheetDialog, themeColorInt, 1))
                    groupedSheet.header(ctx.getString(R.string.proxy_group_display_mode), null)
                    groupedSheet.card(ProxySettingsSheetCallback(settingsSheetView, sheetDialog, themeColorInt, 2))
                    groupedSheet.header(ctx.getString(R.string.custom), null)
                    // The custom card holds one row: it closes the sheet and opens the proxy icons
                    // screen through the sheet's onProxyIcons action.
                    groupedSheet.card {
                        item(ctx.getString(R.string.proxy_settings_proxy_icons), icon = R.drawable.ic_sheet_palette, iconColor = 0xFFAF52DE.toInt(), chevron = true) {
                            sheetDialog.dismiss()
                            (settingsSheetView.onProxyIcons as () -> Any?).invoke()
                        }
                    }

                    // show comes last so every section already exists when the sheet appears.
                    sheetDialog.show()
                }
            }
        }
    }
}
