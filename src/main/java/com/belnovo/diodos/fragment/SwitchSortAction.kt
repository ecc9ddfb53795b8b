/*
 * Stores the chosen proxy sort, then reloads all proxy groups so they appear in that order, with a
 * toast for success or failure.
 */
package com.belnovo.diodos.fragment

import android.util.Log
import android.widget.Toast
import com.belnovo.diodos.core.model.ProxySort
import com.belnovo.diodos.meta.R

/**
 * 切换排序方式的核心逻辑
 */
internal suspend fun ProxyFragment.switchSortAction(sort: ProxySort, sortName: String) {
    try {
        if (!isAdded) return
        
        showLoading(true)
        // currentSort is also the sort that updateSingleGroupQuery passes to queryProxyGroup.
        currentSort = sort
        
        // 保存排序方式到 SharedPreferences
        try {
            // Written as the enum name under "proxy_sort" in "proxy_settings"; apply() writes
            // asynchronously.
            requireContext().getSharedPreferences("proxy_settings", android.content.Context.MODE_PRIVATE)
                .edit()
                .putString("proxy_sort", sort.name)
                .apply()
        } catch (e: Exception) {
            // A failed write is only logged, so the sort still applies for this session.
            Log.e("ProxyFragment", "Failed to save sort mode: ${e.message}")
        }
        
        // 重新加载代理组数据
        loadProxyGroups(showLoading = false)
        
        showLoading(false)
        
        // 显示成功提示
        context?.let {
            Toast.makeText(
                it,
                getString(R.string.switched_to_sort, sortName),
                Toast.LENGTH_SHORT
            ).show()
        }
    } catch (e: Exception) {
        // Reached when the reload or any earlier step throws.
        showLoading(false)
        context?.let {
            Toast.makeText(
                it,
                getString(R.string.switch_sort_failed),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
