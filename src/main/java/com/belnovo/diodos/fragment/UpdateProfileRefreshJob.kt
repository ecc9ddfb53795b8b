/*
 * Fills in subscription metadata right after an update by re-reading the stored profile and
 * passing its saved content to the extractor. Any failure is only logged.
 */
package com.belnovo.diodos.fragment

import android.util.Log
import com.belnovo.diodos.model.Profile

/**
 * 手动更新成功后立即从内容中提取订阅元数据。
 * 仅处理尚无流量元数据的 URL 配置。
 */
class UpdateProfileRefreshJob(
    private val fragment: ConfigFragment,
    private val profile: Profile,
) {

    suspend operator fun invoke() {
        try {
            val refreshedProfile = fragment.profileManager.getProfile(profile.uuid) ?: return
            // The profile is reloaded by uuid because the passed-in copy may be stale. A total
            // above zero means traffic metadata already exists.
            if (refreshedProfile.type != Profile.Type.URL || refreshedProfile.total > 0) return

            val content = fragment.profileManager.readProfileContent(profile.uuid)
            if (content.isNullOrEmpty()) return

            fragment.subscriptionInfoExtractor.extractSubscriptionInfoFromConfig(profile.name, content)
        } catch (e: Exception) {
            Log.e("ConfigFragment", "Failed to extract subscription info during update: ${e.message}")
        }
    }
}
