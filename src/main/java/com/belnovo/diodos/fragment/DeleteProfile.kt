/*
 * Deletes a profile on the IO dispatcher behind a loading indicator, then reloads the list on
 * success.
 */
package com.belnovo.diodos.fragment

import android.widget.Toast
import com.belnovo.diodos.model.Profile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 删除配置
 */
suspend fun ConfigFragment.deleteProfile(profile: Profile) {
    try {
        showLoading(true)
        
        val success = withContext(Dispatchers.IO) {
            profileManager.deleteProfile(profile.uuid)
        }

        // Loading is cleared on the success path, the failure path and the exception path alike.
        showLoading(false)

        if (success) {
            Toast.makeText(requireContext(), "配置删除成功", Toast.LENGTH_SHORT).show()
            loadProfiles()
            
            // 如果删除的是当前活动配置，需要更新主界面
            if (profile.active) {
                mainDesign?.setProfileName("未选择配置")
            }
        } else {
            Toast.makeText(requireContext(), "配置删除失败", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        showLoading(false)
        Toast.makeText(requireContext(), "配置删除失败: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
