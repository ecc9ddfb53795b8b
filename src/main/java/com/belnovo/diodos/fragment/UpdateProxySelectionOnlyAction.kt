/*
 * Marks a new selected proxy within one group through the adapter, without reloading group data,
 * and returns the result of Log.d.
 */
package com.belnovo.diodos.fragment

import android.util.Log

/**
 * 只更新选中状态
 * 
 * @param groupName 代理组名称
 * @param selectedProxyName 选中的代理节点名称
 */
internal suspend fun ProxyFragment.updateProxySelectionOnlyAction(groupName: String, selectedProxyName: String): Int {
    proxyGroupAdapter.updateProxySelectionInGroup(groupName, selectedProxyName)
    return Log.d("ProxyFragment", "只更新选中状态: $groupName -> $selectedProxyName")
}
