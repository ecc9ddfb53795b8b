/*
 * Rebuilds a WebDAVConfig from the backed-up URI, credentials, backup directory and file name,
 * then stores it through the manager's WebDAV store. The outcome is logged.
 */
package com.belnovo.diodos.manager

import android.util.Log

import com.belnovo.diodos.model.WebDAVConfig
import com.belnovo.diodos.model.WebDAVSettingsBackup

/**
 * 还原WebDAV设置到本地
 */
internal class RestoreWebDavSettingsTask(
    private val manager: BackupRestoreManager,
    private val settings: WebDAVSettingsBackup
) {

    operator fun invoke(): Int {
        return try {
            // All five fields are passed by name in a single call. Any exception from building or
            // storing the config is caught and logged below rather than thrown.
            manager.webDAVStore.setWebDAVConfig(
                WebDAVConfig(
                    uri = settings.uri,
                    username = settings.username,
                    password = settings.password,
                    backupDirectory = settings.backupDirectory,
                    fileName = settings.fileName
                )
            )
            Log.d(
                "BackupRestoreManager",
                "WebDAV设置已还原"
            )
        } catch (e: Exception) {
            Log.e(
                "BackupRestoreManager",
                "还原WebDAV设置失败",
                e
            )
        }
    }
}
