/*
 * Keeps an alphabet index view in step with the proxy groups held by the adapter.
 * updateUnifiedAlphabetIndex rebuilds the index letters from the group names, shows the view and
 * then positions it for the current display mode, while updateUnifiedAlphabetIndexPosition only
 * repositions it for one named group. Both read currentDisplayMode and selectedProxyGroup, and
 * both need the two lateinit views assigned before they run. The profile and service broadcast
 * callbacks are accepted but do nothing.
 */
package com.belnovo.diodos.fragment

import android.util.Log
import android.view.View
import androidx.fragment.app.Fragment
import com.belnovo.diodos.adapter.ProxyGroupAdapter
import com.belnovo.diodos.model.ProxyDisplayMode
import com.belnovo.diodos.remote.Broadcasts
import com.belnovo.diodos.util.ModeManager
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.widget.AlphabetIndexView
import java.util.UUID
import kotlinx.coroutines.CoroutineScope

class ProxyFragment : Fragment(), CoroutineScope, ModeManager.OnModeChangeListener,
    ThemeManager.OnThemeChangeListener, Broadcasts.Observer, Broadcasts.ProxySelectionObserver {

    lateinit var alphabetIndexView: AlphabetIndexView
    lateinit var proxyGroupAdapter: ProxyGroupAdapter
    var currentDisplayMode: ProxyDisplayMode = ProxyDisplayMode.LIST
    /**
     * An empty name means no group is selected, and TAB mode positioning is then skipped.
     */
    var selectedProxyGroup: String = ""

    fun updateUnifiedAlphabetIndex() {
        try {
            // 基于代理组名称构建字母列表（无论什么模式都需要）
            val currentProxyGroups = proxyGroupAdapter.proxyGroups.toList()

            if (currentProxyGroups.isEmpty()) {
                alphabetIndexView.visibility = View.GONE
                return
            }

            // 构建代理组名称的字母映射
            val groupAlphabetList = currentProxyGroups.map { group ->
                getFirstLetter(group.name)
            }

            if (groupAlphabetList.isNotEmpty()) {
                // 更新字母列表
                alphabetIndexView.alphabetList.clear()
                alphabetIndexView.alphabetList.addAll(groupAlphabetList)

                // 更新AlphabetIndexView状态
                alphabetIndexView.windowStartIndex = 0
                // The window start was set back to 0 just above, so the display list is rebuilt
                // from the first letter. requestLayout and invalidate then make the view remeasure
                // and redraw.
                alphabetIndexView.updateDisplayList()
                alphabetIndexView.requestLayout()
                alphabetIndexView.invalidate()
                alphabetIndexView.visibility = View.VISIBLE

                // 根据当前显示模式更新字母索引位置
                when (currentDisplayMode) {
                    ProxyDisplayMode.TAB -> {
                        // Tab模式：根据选中的代理组更新字母索引位置
                        if (selectedProxyGroup.isNotEmpty()) {
                            // 找到选中代理组在列表中的索引
                            val groupIndex = currentProxyGroups.indexOfFirst { it.name == selectedProxyGroup }
                            // indexOfFirst gives -1 when no group has the selected name, and the
                            // index then stays at its reset position. For example, a selected
                            // group at position 3 of 10 calls the window update with (3, 10).
                            if (groupIndex >= 0) {
                                // 使用动态滚动窗口的正确API
                                alphabetIndexView.updateScrollWindowForTabMode(groupIndex, currentProxyGroups.size)

                                val selectedGroupName = selectedProxyGroup
                                val proxyLetter = getFirstLetter(selectedGroupName)
                                alphabetIndexView.scrollToLetter(proxyLetter)
                            }
                        }
                    }
                    // LIST and CARD share the same scroll-driven update.
                    ProxyDisplayMode.LIST -> {
                        // List模式：根据主页面列表滚动位置动态更新字母高亮
                        updateAlphabetIndexPositionForList()
                    }
                    ProxyDisplayMode.CARD -> {
                        // 卡片模式：根据当前可见的卡片更新字母高亮
                        updateAlphabetIndexPositionForList() // 卡片模式也需要根据滚动位置更新字母高亮
                    }
                }
            } else {
                alphabetIndexView.visibility = View.GONE
            }

        } catch (e: Exception) {
            // On any failure the index is hidden rather than left half-updated.
            Log.e("ProxyFragment", "更新统一字母索引失败: ${e.message}")
            alphabetIndexView.visibility = View.GONE
        }
    }

    /**
     * 更新统一字母索引位置
     */
    fun updateUnifiedAlphabetIndexPosition(groupName: String) {
        try {
            val currentProxyGroups = proxyGroupAdapter.proxyGroups.toList()
            if (currentProxyGroups.isEmpty()) return

            // 找到选中代理组在列表中的索引
            val groupIndex = currentProxyGroups.indexOfFirst { it.name == groupName }
            // An unknown group name or an empty list leaves the index exactly as it was.
            if (groupIndex == -1) return

            val currentMode = currentDisplayMode
            // Only TAB mode moves the window by group index. LIST and CARD jump straight to the
            // group's letter instead of following the scroll position.
            when (currentMode) {
                ProxyDisplayMode.TAB -> {
                    // Tab模式：根据代理组名称定位到对应的字母
                    // 使用动态滚动窗口的正确API
                    alphabetIndexView.updateScrollWindowForTabMode(groupIndex, currentProxyGroups.size)

                    val groupFirstLetter = getFirstLetter(groupName)
                    alphabetIndexView.scrollToLetter(groupFirstLetter)
                }
                ProxyDisplayMode.LIST -> {
                    // List模式：根据代理组名称的首字母定位
                    val groupFirstLetter = getFirstLetter(groupName)
                    alphabetIndexView.scrollToLetter(groupFirstLetter)
                }
                ProxyDisplayMode.CARD -> {
                    // 卡片模式：根据代理组名称的首字母定位
                    val groupFirstLetter = getFirstLetter(groupName)
                    alphabetIndexView.scrollToLetter(groupFirstLetter)
                }
            }
            Log.d("ProxyFragment", "统一字母索引位置更新完成: groupName=$groupName, groupIndex=$groupIndex, total=${currentProxyGroups.size}, mode=$currentMode")
        } catch (e: Exception) {
            Log.e("ProxyFragment", "更新字母索引位置失败: ${e.message}")
        }
    }

    /**
     * Profile and service events change nothing in this fragment.
     */
    override fun onProfileUpdateStarted(uuid: UUID) {
    }

    override fun onProfileUpdateCompleted(uuid: UUID) {
    }

    override fun onProfileUpdateFailed(uuid: UUID, message: String?) {
    }

    override fun onServiceRecreated() {
    }

}
