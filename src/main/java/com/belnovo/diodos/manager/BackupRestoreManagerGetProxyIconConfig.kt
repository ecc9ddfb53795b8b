/*
 * Builds a backup of the proxy icon settings from the shared ProxyIconManager. Each rule is copied
 * field by field, with its icon type stored by enum name. Every .png file in the icon cache
 * directory is read and Base64-encoded into a map keyed by file name. Any failure outside the
 * per-file read returns null rather than a partial backup.
 */
package com.belnovo.diodos.manager

import android.util.Log

import com.belnovo.diodos.model.ProxyIconConfigBackup
import com.belnovo.diodos.model.ProxyIconRuleBackup

class BackupRestoreManagerGetProxyIconConfig(private val manager: BackupRestoreManager) {

    suspend fun getProxyIconConfig(): ProxyIconConfigBackup? {

        return try {

            val iconManager = ProxyIconManager.getInstance(manager.context)

            val config = iconManager.config

            val rulesBackup = config.rules.map { rule ->

                ProxyIconRuleBackup(

                    id = rule.id,

                    name = rule.name,

                    regex = rule.regex,

                    iconType = rule.iconType.name,

                    iconData = rule.iconData,

                    enabled = rule.enabled,

                    priority = rule.priority
                )

            }

            val iconCacheData = mutableMapOf<String, String>()

            val iconCacheDir = iconManager.getIconCacheDir()

            if (iconCacheDir.exists()) {

                // If listFiles returns null the map stays empty; subdirectories and files not
                // ending in .png are skipped.
                iconCacheDir.listFiles()?.forEach { file ->

                    if (file.isFile && file.name.endsWith(".png")) {

                        // A file that cannot be read is logged and left out of the map, so one bad
                        // icon does not cancel the whole backup.
                        try {

                            val bytes = file.readBytes()

                            val base64 = android.util.Base64.encodeToString(
                                bytes,
                                android.util.Base64.DEFAULT
                            )

                            iconCacheData[file.name] = base64

                        } catch (e: Exception) {

                            Log.w(
                                "BackupRestoreManager",
                                "读取图标缓存文件失败: ${file.name}",
                                e
                            )

                        }

                    }

                }

            }

            ProxyIconConfigBackup(

                enabled = config.enabled,

                rules = rulesBackup,

                iconCacheFiles = iconCacheData
            )

        } catch (e: Exception) {

            Log.e("BackupRestoreManager", "获取代理图标配置失败", e)

            null

        }

    }
}
