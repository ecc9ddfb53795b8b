/*
 * Shows proxy groups in a RecyclerView and keeps each group card in step with the core's current
 * selection. Companion helpers hold no state of their own: they toggle current-node containers and
 * lock icons, scroll to or highlight items, and adjust margins, and callers share state with them
 * through Ref holders. Instance methods re-query a single group on the IO dispatcher and apply the
 * result on the main thread. When the page cannot be read, the group name is queued instead, and
 * results are dropped if proxyContentGeneration changed in the meantime. Alphabet-index taps
 * either switch the selected tab group or scroll to a group, and the outer layout manager swaps
 * between a list and a grid.
 */
package com.belnovo.diodos.fragment

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.adapter.ProxyGroupAdapter
import com.belnovo.diodos.adapter.ProxyGroupTabAdapter
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.ClashManager
import com.belnovo.diodos.model.Proxy
import com.belnovo.diodos.model.ProxyDisplayMode
import com.belnovo.diodos.model.ProxyGroup
import com.belnovo.diodos.remote.Broadcasts
import com.belnovo.diodos.util.ModeManager
import com.belnovo.diodos.util.ProxyRefreshQueue
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.view.ProxyListLayoutManager
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ProxyFragment : Fragment(), CoroutineScope, ModeManager.OnModeChangeListener, ThemeManager.OnThemeChangeListener, Broadcasts.Observer, Broadcasts.ProxySelectionObserver {

    companion object {
        // 更新容器
        fun updateContainer(
            root: View,
            shouldShow: Boolean,
            group: ProxyGroup,
            containerId: Int,
            textId: Int,
            lockId: Int
        ) {
            // If the container id is absent from root, nothing changes, not even the lock view.
            // When now is empty but the lock is shown, the container stays visible with empty
            // text.
            root.findViewById<View>(containerId)?.let { container ->
                val displayText = root.findViewById<TextView>(textId)
                val lockView = root.findViewById<View>(lockId)

                // 统一设置锁视图显示状态
                lockView?.visibility = if (shouldShow) View.VISIBLE else View.GONE

                // Example: now is empty and there is no lock, so the container is hidden. If now
                // is "A" and there is no lock, the container is visible and shows "A".
                if (group.now.isEmpty() && !shouldShow) {
                    // 无当前节点且未显示锁时隐藏整个容器
                    container.visibility = View.GONE
                } else {
                    // 显示容器并更新文本节点
                    container.visibility = View.VISIBLE
                    displayText?.text = group.now
                }
            }
        }

        // 统一SharedElement卡片视图状态管理
        fun updateSharedElementCardState(cardView: View?, group: ProxyGroup) {
            if (cardView == null) return
            // The lock appears only for URLTEST or SMART groups with a non-empty pinned value. One
            // flag feeds all three layout variants so they never disagree.
            val shouldShowLockIcon = (group.type == Proxy.Type.URLTEST || group.type == Proxy.Type.SMART) &&
                                  !group.pinned.isNullOrEmpty()
            
            // Each card layout holds only some of these three id sets. updateContainer skips any
            // set whose container is missing.
            updateContainer(cardView, shouldShowLockIcon, group, R.id.group_current_container, R.id.group_current, R.id.group_lock)
            updateContainer(cardView, shouldShowLockIcon, group, R.id.group_current_vertical_container, R.id.group_current_vertical, R.id.group_lock_vertical)
            updateContainer(cardView, shouldShowLockIcon, group, R.id.group_current_vertical_card_container, R.id.group_current_vertical_card, R.id.group_lock_vertical_card)
        }

        // 仅在有待刷新标记且能找到组位置时，刷新一次对应的组卡片
        fun refreshGroupCardLater(
            pendingRefresh: Ref.BooleanRef,
            fragment: ProxyFragment,
            group: ProxyGroup,
            view: RecyclerView
        ) {
            // The flag is cleared only when the group is found. If the adapter does not hold the
            // group yet, a later call retries.
            if (!pendingRefresh.element) return
            val position = fragment.proxyGroupAdapter.findGroupPosition(group.name)
            if (position != -1) {
                pendingRefresh.element = false
                // The notify is posted to the view's message queue, so it runs later on the UI
                // thread rather than inside this call.
                view.post {
                    fragment.proxyGroupAdapter.notifyItemChanged(position)
                }
            }
        }

        // 滚动到当前选中的节点
        fun scrollToCurrentNode(
            currentNodeRef: Ref.ObjectRef<String>,
            proxies: ArrayList<Proxy>,
            view: RecyclerView
        ) {
            val currentNode = currentNodeRef.element
            // An empty name means no node is selected, so nothing scrolls.
            if (currentNode.isEmpty()) return
            // The index in proxies is used as the RecyclerView position, so proxies must be in the
            // same order as the list shown.
            val position = proxies.indexOfFirst { it.name == currentNode }
            if (position != -1) {
                view.smoothScrollToPosition(position)
            }
        }

        // 更新当前节点显示及锁图标、点击状态
        fun updateCurrentNodeDisplay(
            currentNodeRef: Ref.ObjectRef<String>,
            currentNodeText: TextView,
            currentNodeContainer: View,
            isLockable: Boolean,
            pinnedRef: Ref.ObjectRef<String?>,
            lockIcon: View,
            locateButton: TextView,
            nodeName: String?
        ) {
            // Null is stored as an empty string, so both null and "" take the hide branch. The
            // text and the locate button are clickable only while a node exists.
            currentNodeRef.element = nodeName ?: ""
            if (currentNodeRef.element.isNotEmpty()) {
                currentNodeText.text = currentNodeRef.element
                currentNodeContainer.visibility = View.VISIBLE
                lockIcon.visibility = if (isLockable && !pinnedRef.element.isNullOrEmpty()) View.VISIBLE else View.GONE
                currentNodeText.isClickable = true
                locateButton.isClickable = true
            } else {
                currentNodeText.text = ""
                currentNodeContainer.visibility = View.GONE
                lockIcon.visibility = View.GONE
                currentNodeText.isClickable = false
                locateButton.isClickable = false
            }
        }

        /**
         * 获取字符串的首字符，支持表情符号等复杂Unicode字符
         * @param str 要处理的字符串
         * @return 首字符或首字母，空字符串返回"#"
         */
        fun getFirstLetter(str: String): String {
            return when {
                str.isEmpty() -> "#"
                else -> try {
                    // 尝试获取第一个代码点（支持表情符号等）
                    val codePoint = str.codePointAt(0)
                    String(Character.toChars(codePoint))
                } catch (e: Exception) {
                    // 如果失败，回退到取第一个字符
                    str.take(1)
                }
            }
        }

        /**
         * 高亮显示代理项目的辅助方法
         */
        fun highlightProxyItemInFragment(recyclerView: RecyclerView, position: Int) {
            try {
                // This returns null when the item is not currently laid out, and then no animation
                // runs.
                val viewHolder = recyclerView.findViewHolderForAdapterPosition(position)
                viewHolder?.itemView?.let { itemView ->
                    if (itemView.parent != null && itemView.isAttachedToWindow) {
                        // The item grows to 105% over 200 ms, then the end action shrinks it back
                        // over another 200 ms, about 400 ms in total.
                        itemView.animate()
                            .scaleX(1.05f)
                            .scaleY(1.05f)
                            .setDuration(200L)
                            .setInterpolator(DecelerateInterpolator())
                            .withEndAction {
                                itemView.animate()
                                    .scaleX(1.0f)
                                    .scaleY(1.0f)
                                    .setDuration(200L)
                                    .setInterpolator(DecelerateInterpolator())
                                    .start()
                            }
                            .start()
                    }
                }
            } catch (_: Exception) {
                // 忽略异常
            }
        }

        fun setViewTopMargin(targetView: View, topMarginPx: Int) {
            // Only margin-capable params are handled. An unchanged margin returns early, which
            // avoids reassigning layoutParams and triggering another layout request.
            val params = targetView.layoutParams as? ViewGroup.MarginLayoutParams ?: return
            if (params.topMargin == topMarginPx) return
            params.topMargin = topMarginPx
            targetView.layoutParams = params
        }

    }

    /**
     * Names of groups whose refresh was skipped while the page could not be read.
     */
    val pendingRefreshes = ProxyRefreshQueue()
    lateinit var recyclerView: RecyclerView
    lateinit var proxyGroupAdapter: ProxyGroupAdapter
    lateinit var proxyGroupTabAdapter: ProxyGroupTabAdapter
    lateinit var currentDisplayMode: ProxyDisplayMode
    lateinit var selectedProxyGroup: String
    lateinit var clashManager: ClashManager
    var lastAlphabetIndex = 0
    var proxyGroupTabsContainer: ViewGroup? = null
    var tabLayoutContainer: View? = null
    var proxyGroupDropdownButton: ImageView? = null
    var alphabetIndexGestureMoved = false
    /**
     * Snapshotted before an async group query and compared afterwards. A mismatch marks the result
     * as stale.
     */
    var proxyContentGeneration = 0L

    private suspend fun updateProxySelectionOnly(groupName: String, proxyName: String) {
        try {
            withContext(Dispatchers.Main) {
                // Changes only the selection state in the adapter, without re-querying the group.
                // A failure is logged and otherwise ignored.
                proxyGroupAdapter.updateProxySelection(groupName, proxyName)
            }
        } catch (e: Exception) {
            Log.w("ProxyFragment", "更新选中状态失败 $groupName: ${e.message}")
        }
    }

    private suspend fun updateSingleGroupDisplay(groupName: String) {
        // 页面不可读时先加入待刷新队列
        if (!canReadProxyPage()) {
            pendingRefreshes.add(groupName)
            return
        }
        // Taken before the IO query, so a content reload during the query makes this result stale.
        val generation = proxyContentGeneration
        try {
            val profileUuid = currentActiveProfileUuid()
            // The hint is set before the query, with the same UUID that is passed to it.
            clashManager.activeProfileUuidHint = profileUuid
            val updatedGroup = withContext(Dispatchers.IO) {
                clashManager.queryProxyGroup(groupName, profileUuid)
            }
            withContext(Dispatchers.Main) {
                // 内容已重新加载时丢弃过期结果
                if (generation == proxyContentGeneration) {
                    proxyGroupAdapter.updateGroup(updatedGroup)
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so coroutine cancellation propagates instead of being
            // logged as an ordinary failure.
            throw e
        } catch (e: Exception) {
            Log.w("ProxyFragment", "更新组显示失败 $groupName: ${e.message}")
        }
    }

    private fun validateTabLayoutIntegrity(): Boolean {
        try {
            // Returns false if any tab view is missing or the tab adapter is not initialized. In
            // TAB mode it also requires a non-empty group list that contains the selected group.
            // Any exception, such as reading an uninitialized lateinit property, also yields
            // false.
            if (tabLayoutContainer == null || proxyGroupTabsContainer == null ||
                proxyGroupDropdownButton == null || !this::proxyGroupTabAdapter.isInitialized) {
                Log.w("ProxyFragment", "标签布局组件未完全初始化")
                return false
            }
            if (currentDisplayMode == ProxyDisplayMode.TAB) {
                val groupNames = proxyGroupAdapter.getGroupNames()
                if (groupNames.isEmpty()) {
                    Log.w("ProxyFragment", "没有可用的代理组")
                    return false
                }
                if (selectedProxyGroup.isEmpty() || !groupNames.contains(selectedProxyGroup)) {
                    Log.w("ProxyFragment", "选中的代理组无效: $selectedProxyGroup")
                    return false
                }
            }
            return true
        } catch (e: Exception) {
            Log.w("ProxyFragment", "验证标签布局完整性失败: ${e.message}")
        }
        return false
    }

    fun applyAlphabetIndexSelection(index: Int) {
        try {
            // The groups are copied once, so the bounds check and the lookup use the same list.
            val groups = proxyGroupAdapter.proxyGroups.toList()
            if (index < 0 || index >= groups.size) {
                Log.w("ProxyFragment", "字母索引越界: index=$index, size=${groups.size}")
                return
            }

            val groupName = groups.getOrNull(index)?.name
            if (groupName == null) {
                Log.w("ProxyFragment", "无法获取代理组: index=$index, size=${groups.size}")
                return
            }

            // 显示弹窗提示（中间一闪而逝的首字母弹窗）
            showAlphabetHint(groupName)

            // Recorded after the hint and before the mode branch, including when the tab selection
            // does not change.
            lastAlphabetIndex = index
            
            // 判断是否为拖动操作（使用手势移动标记）
            val isDragging = !alphabetIndexGestureMoved
            
            when (currentDisplayMode) {
                ProxyDisplayMode.TAB -> {
                    // TAB模式：只需要高亮指示器并更新卡片列表
                    if (groupName != selectedProxyGroup) {
                        selectedProxyGroup = groupName
                        proxyGroupTabAdapter.selectedGroup = groupName
                        scrollToProxyGroupTab(groupName, isDragging)
                        // 直接更新卡片adapter数据
                        proxyGroupAdapter.setDisplayMode(ProxyDisplayMode.TAB, groupName)
                        ensureAlphabetIndexVisible()
                    }
                }
                else -> {
                    // 其他模式：直接滚动到指定组
                    scrollToProxyGroup(index, isDragging)
                }
            }
        } catch (e: Exception) {
            Log.w("ProxyFragment", "字母索引导航失败: ${e.message}")
        }
    }

    fun applyOuterLayoutManager(spanCount: Int, isSingleColumn: Boolean) {
        // In single-column mode, a ProxyListLayoutManager is created only when a different manager
        // is installed, and spanCount is ignored.
        if (isSingleColumn) {
            if (recyclerView.layoutManager !is ProxyListLayoutManager) {
                recyclerView.layoutManager = ProxyListLayoutManager(requireContext()).apply {
                    setItemPrefetchEnabled(true)
                }
            }
            return
        }

        val gridLayoutManager = recyclerView.layoutManager as? GridLayoutManager
        // A grid already in place is reused, and only its span count changes. Example: a new
        // spanCount of 3 sets initialPrefetchItemCount to 6, two rows' worth.
        if (gridLayoutManager == null) {
            recyclerView.layoutManager = GridLayoutManager(requireContext(), spanCount).apply {
                setItemPrefetchEnabled(true)
                initialPrefetchItemCount = spanCount * 2
            }
        } else if (gridLayoutManager.spanCount != spanCount) {
            gridLayoutManager.spanCount = spanCount
            gridLayoutManager.initialPrefetchItemCount = spanCount * 2
        }
    }

}
