/*
 * Restores proxy icon settings: it rebuilds every rule from the backup, saves them with the
 * enabled flag through the ProxyIconManager instance, then writes each cached icon from its Base64
 * text into the manager's icon cache directory. All rules are converted before the save, so one
 * bad rule stops the whole restore, while each cache file succeeds or fails on its own.
 */
package com.belnovo.diodos.manager

import com.belnovo.diodos.model.ProxyIconConfig
import com.belnovo.diodos.model.ProxyIconConfigBackup
import com.belnovo.diodos.model.ProxyIconRule

internal class RestoreProxyIconConfigAction(
    private val manager: BackupRestoreManager,
    private val configBackup: ProxyIconConfigBackup,
) {
    suspend operator fun invoke() {
        try {
            val iconManager = ProxyIconManager.getInstance(manager.context)

            // 还原配置
            val rules = configBackup.rules.map { ruleBackup ->
                ProxyIconRule(
                    id = ruleBackup.id,
                    name = ruleBackup.name,
                    regex = ruleBackup.regex,
                    iconType = ProxyIconRule.IconType.valueOf(ruleBackup.iconType),
                    iconData = ruleBackup.iconData,
                    enabled = ruleBackup.enabled,
                    priority = ruleBackup.priority,
                )
            }
            // An unknown iconType in any rule makes valueOf throw during map, so neither the
            // config nor any cache file is restored.
            iconManager.saveConfig(
                ProxyIconConfig(
                    rules = rules,
                    enabled = configBackup.enabled,
                ),
            )

            // 还原缓存文件
            val iconCacheDir = iconManager.getIconCacheDir()
            configBackup.iconCacheFiles.forEach { (fileName, content) ->
                try {
                    // 校验文件名避免路径穿越：只允许简单文件名（无路径分隔符且不能是 . 或 ..）
                    if (fileName.isBlank() ||
                        fileName == "." || fileName == ".." ||
                        java.io.File(fileName).let { it.isAbsolute || it.name != fileName }
                    ) {
                        // Only a bare name gets past the check: a/b.png has the name b.png and is
                        // rejected, as are absolute paths and . or ..
                        android.util.Log.w(
                            "BackupRestoreManager",
                            "跳过非法的图标缓存文件名: $fileName",
                        )
                        return@forEach
                    }
                    val cacheFile = java.io.File(iconCacheDir, fileName)
                    // Invalid Base64 throws here and only this file is skipped; an existing file
                    // with the same name is overwritten.
                    val bytes = android.util.Base64.decode(content, android.util.Base64.DEFAULT)
                    cacheFile.outputStream().use { it.write(bytes) }
                } catch (e: Exception) {
                    android.util.Log.w(
                        "BackupRestoreManager",
                        "还原图标缓存文件失败: $fileName",
                        e,
                    )
                }
            }

            android.util.Log.d(
                "BackupRestoreManager",
                "代理图标配置还原完成，规则数量: ${rules.size}，缓存文件数量: ${configBackup.iconCacheFiles.size}",
            )
        } catch (e: Exception) {
            android.util.Log.e("BackupRestoreManager", "还原代理图标配置失败", e)
        }
    }
}
