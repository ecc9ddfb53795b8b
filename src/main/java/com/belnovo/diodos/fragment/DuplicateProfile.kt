/*
 * Duplicates a profile on the IO dispatcher behind a loading indicator, and a non-null new uuid
 * counts as success and triggers a list reload.
 */
package com.belnovo.diodos.fragment

import android.widget.Toast
import com.belnovo.diodos.model.Profile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 复制配置
 */
suspend fun ConfigFragment.duplicateProfile(profile: Profile) {
    try {
        showLoading(true)
        
        val newUuid = withContext(Dispatchers.IO) {
            profileManager.duplicateProfile(profile.uuid)
        }

        showLoading(false)

        // A null uuid is reported as a failure without a reload, while a thrown exception adds its
        // message to the failure toast.
        if (newUuid != null) {
            Toast.makeText(requireContext(), "配置复制成功", Toast.LENGTH_SHORT).show()
            loadProfiles()
        } else {
            Toast.makeText(requireContext(), "配置复制失败", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        showLoading(false)
        Toast.makeText(requireContext(), "配置复制失败: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
