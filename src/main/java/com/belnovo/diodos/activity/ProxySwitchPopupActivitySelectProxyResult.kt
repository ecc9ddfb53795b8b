/*
 * Reports a proxy switch with a toast; on success it also starts a refresh so the list shows the
 * new selection.
 */
package com.belnovo.diodos.activity

import android.widget.Toast

import com.belnovo.diodos.common.log.Log

import kotlinx.coroutines.launch

/**
 * Select proxy result
 */
internal suspend fun ProxySwitchPopupActivity.selectProxyResult(success: Boolean, groupName: String, proxyName: String) {
    if (success) {
        Toast.makeText(this, "已切换到 $proxyName", Toast.LENGTH_SHORT).show()
        // 立即刷新数据以更新UI显示
        scope.launch {
            refreshProxyData()
        }
    } else {
        Log.w("Failed to switch proxy: $groupName -> $proxyName")
        Toast.makeText(this, "切换失败", Toast.LENGTH_SHORT).show()
    }
}
