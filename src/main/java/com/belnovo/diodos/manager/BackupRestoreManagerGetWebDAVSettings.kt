/*
 * Maps the stored WebDAV configuration into a WebDAVSettingsBackup field by field: uri, username,
 * password, backupDirectory and fileName are copied as stored.
 */
package com.belnovo.diodos.manager

import com.belnovo.diodos.model.WebDAVSettingsBackup

class BackupRestoreManagerGetWebDAVSettings(private val manager: BackupRestoreManager) {

    suspend fun getWebDAVSettings(): WebDAVSettingsBackup {

        val webDAVConfig = manager.webDAVStore.getWebDAVConfig()

        val webDAVSettingsBackup = WebDAVSettingsBackup(

            uri = webDAVConfig.uri,

            username = webDAVConfig.username,

            password = webDAVConfig.password,

            backupDirectory = webDAVConfig.backupDirectory,

            fileName = webDAVConfig.fileName

        )

        return webDAVSettingsBackup

    }
}
