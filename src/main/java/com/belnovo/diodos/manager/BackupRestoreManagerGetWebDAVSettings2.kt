/*
 * Maps the stored WebDAV configuration into a WebDAVSettingsBackup and renames fields on the way:
 * uri becomes url, backupDirectory becomes path and fileName becomes filename. The username and
 * password are copied as stored.
 */
package com.belnovo.diodos.manager

import com.belnovo.diodos.model.WebDAVSettingsBackup

class BackupRestoreManagerGetWebDAVSettings2(private val manager: BackupRestoreManager) {

    suspend fun getWebDAVSettings(): WebDAVSettingsBackup {

        val webDAVConfig = manager.webDAVStore.getWebDAVConfig()

        val webDAVSettingsBackup = WebDAVSettingsBackup(

            url = webDAVConfig.uri,

            username = webDAVConfig.username,

            password = webDAVConfig.password,

            path = webDAVConfig.backupDirectory,

            filename = webDAVConfig.fileName

        )

        return webDAVSettingsBackup

    }
}
