/*
 * Tries to recover subscription data from a profile's stored config text. This runs only for
 * URL-type profiles that have no traffic total yet, and any failure is logged and swallowed.
 */
package com.belnovo.diodos.fragment

import android.util.Log
import com.belnovo.diodos.model.Profile
import java.util.UUID

internal suspend fun ConfigFragment.extractSubscriptionInfo(profileId: UUID) {
    try {
        val profile = profileManager.getProfile(profileId) ?: return
        // 只对订阅类型的配置尝试提取
        if (profile.type != Profile.Type.URL) {
            return
        }
        
        // 如果已经有流量信息，跳过
        if (profile.total > 0) {
            return
        }
        
        // 读取配置文件内容
        val content = profileManager.readProfileContent(profileId)
        // Null and empty content both end the attempt early.
        if (content.isNullOrEmpty()) {
            return
        }
        
        // 尝试从配置文件中提取订阅信息
        subscriptionInfoExtractor.extractSubscriptionInfoFromConfig(
            profile.name,
            content
        )
    } catch (e: Exception) {
        // Errors are logged and not rethrown, so callers never see failures from this step.
        Log.e("ConfigFragment", "Failed to extract subscription info: ${e.message}")
    }
}
