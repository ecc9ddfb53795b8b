/*
 * Fetches the current IP details on the IO dispatcher, then pushes the address and a provider
 * label to the view. A failed or null lookup clears both fields.
 */
package com.belnovo.diodos.view

import android.util.Log
import com.belnovo.diodos.util.IpAddressUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 拉取 IP（IO 线程），在 Main 更新。
 */
internal suspend fun PosterDashboardController.fetchIpInfo() {
    val info = try {
        withContext(Dispatchers.IO) { IpAddressUtil.getCurrentIpInfo() }
    } catch (e: Exception) {
        Log.w("PosterDashboard", "getCurrentIpInfo failed", e)
        null
    }
    if (info == null) {
        updateIp("", "")
        return
    }
    // Falls back from isp to org to country, skipping blank values, and ends empty if none is set.
    val isp =
        info.isp?.takeIf { it.isNotBlank() }
        ?: info.org?.takeIf { it.isNotBlank() }
        ?: info.country?.takeIf { it.isNotBlank() }
        ?: ""
    updateIp(info.ip, isp.trim())
}
