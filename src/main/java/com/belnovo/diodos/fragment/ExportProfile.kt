/*
 * Exports a profile's configuration to a user-chosen URI. Reading and writing both run on the IO
 * dispatcher, and a Toast reports empty content, success or any thrown exception.
 */
package com.belnovo.diodos.fragment

import android.net.Uri
import android.widget.Toast

import com.belnovo.diodos.model.Profile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ConfigFragment.exportProfile(profile: Profile, uri: Uri) {
    try {
        val configContent = withContext(Dispatchers.IO) {
            loadProfileContent(profile)
        }
        // Blank content aborts before the destination is opened, so nothing gets written.
        if (configContent == null || configContent.isBlank()) {
            Toast.makeText(
                requireContext(),
                "导出失败：配置文件内容为空",
                Toast.LENGTH_SHORT,
            ).show()
            return
        }
        withContext(Dispatchers.IO) {
            writeExportContent(uri, configContent)
        }
        Toast.makeText(
            requireContext(),
            "配置文件导出成功",
            Toast.LENGTH_SHORT,
        ).show()
    } catch (e: Exception) {
        Toast.makeText(
            requireContext(),
            "导出失败: ${e.message}",
            Toast.LENGTH_SHORT,
        ).show()
    } finally {
        // Runs on every exit, including the early empty-content return, so the pending export
        // target is always cleared.
        currentExportProfile = null
    }
}
