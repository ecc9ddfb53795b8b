/*
 * Switches the proxy page to another display mode, saves the mode with the selected group, and
 * picks the group that card or tab view should focus on. It then redraws content that is already
 * loaded, or reloads the groups if there is none. The loading indicator is shown from the start
 * and hidden on every later exit. A toast reports success or failure.
 */
package com.belnovo.diodos.fragment

import android.content.SharedPreferences
import android.widget.Toast
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.ProxyDisplayMode

/**
 * 切换显示模式的核心逻辑
 */
internal suspend fun ProxyFragment.switchDisplayModeAction(mode: ProxyDisplayMode, modeName: String) {
    try {
        // Stops before the loading indicator is shown, since a detached fragment has no context
        // for the toasts or getString.
        if (!isAdded) return
        
        showLoading(true)
        
        // Set first, because updateSpeedTestButtonVisibility and the CARD check below both read
        // currentDisplayMode.
        currentDisplayMode = mode
        updateSpeedTestButtonVisibility()
        saveDisplayMode(mode, selectedProxyGroup)
        if (currentDisplayMode == ProxyDisplayMode.CARD) {
            val currentGroups = proxyGroupAdapter.proxyGroups.toList()
            // Takes the selected group if the adapter still has it, otherwise the first group,
            // otherwise null; e.g. groups [A, B] with "C" selected gives A.
            activeCardGroup = currentGroups.firstOrNull { it.name == selectedProxyGroup }?.name
                ?: currentGroups.firstOrNull()?.name
        } else {
            activeCardGroup = null
        }
        
        // TAB 模式下确保在切换时也选中正确的代理组
        if (mode == ProxyDisplayMode.TAB) {
            val availableGroups = proxyGroupAdapter.getGroupNames()
            
            // With no groups the mode stays set and saved, but no redraw or reload happens.
            if (availableGroups.isEmpty()) {
                showLoading(false)
                context?.let {
                    Toast.makeText(it, getString(R.string.no_proxy_groups_for_tab_mode), Toast.LENGTH_SHORT).show()
                }
                return
            }
            
            // 确保当前选择的代理组有效
            val savedGroup = (displayModeManager.scope as SharedPreferences).getString("selected_group", "") ?: ""
            // A saved group wins only while it is still offered: saved "B" with groups [A, B]
            // gives B, while saved "X" gives A.
            val targetGroup = when {
                savedGroup.isNotEmpty() && availableGroups.contains(savedGroup) -> savedGroup
                else -> availableGroups.firstOrNull() ?: ""
            }
            
            if (targetGroup.isEmpty()) {
                availableGroups.getOrNull(0)?.let {
                    selectedProxyGroup = it
                    saveDisplayMode(mode, it)
                }
            } else if (targetGroup != selectedProxyGroup) {
                selectedProxyGroup = targetGroup
                saveDisplayMode(mode, targetGroup)
            }
        }
        
        // Cached data is reused only if groups were loaded and something can be rendered;
        // otherwise loadProxyGroups fetches everything, without its own indicator since this
        // function already shows one.
        val hasExistingContent = hasLoadedProxyGroups && hasRenderableProxyContent()

        if (hasExistingContent) {
            updateDisplayModeUI()
            updateUnifiedAlphabetIndex() // 切换显示模式后更新字母索引
        } else {
            loadProxyGroups(showLoading = false)
        }
        
        showLoading(false)
        
        // 显示成功提示
        context?.let {
            Toast.makeText(
                it,
                getString(R.string.switched_to_display_mode, modeName),
                Toast.LENGTH_SHORT
            ).show()
        }
    } catch (e: Exception) {
        showLoading(false)
        context?.let {
            Toast.makeText(
                it,
                getString(R.string.switch_display_mode_failed),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
