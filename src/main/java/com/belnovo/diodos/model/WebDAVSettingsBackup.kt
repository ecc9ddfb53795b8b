/*
 * Mirrors WebDAVConfig's fields and defaults for serialization, without its derived paths or
 * validity check.
 */
package com.belnovo.diodos.model

import kotlinx.serialization.Serializable

@Serializable
data class WebDAVSettingsBackup(
    val uri: String = "",
    val username: String = "",
    val password: String = "",
    val backupDirectory: String = "Diodos",
    val fileName: String = "diodos_backup.zip"
)
