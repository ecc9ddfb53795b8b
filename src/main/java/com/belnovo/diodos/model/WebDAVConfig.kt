/*
 * Serializable WebDAV backup settings whose derived getters build URLs by forcing a trailing slash
 * onto the server URI and then appending the backup directory and file name.
 */
package com.belnovo.diodos.model

import kotlinx.serialization.Serializable

@Serializable
data class WebDAVConfig(
    val uri: String = "",
    val username: String = "",
    val password: String = "",
    val backupDirectory: String = "Diodos",
    val fileName: String = "diodos_backup.zip"
) {
    /**
     * An empty or whitespace-only directory falls back to "Diodos", so "  " yields the same path
     * as the default.
     */
    val backupDir: String get() = backupDirectory.trim().takeIf { it.isNotEmpty() } ?: "Diodos"
    val serverUrl: String get() = uri.let { if (it.endsWith("/")) it else "$it/" }
    val backupDirectoryPath: String get() = "$serverUrl$backupDir"
    val backupPath: String get() = "$serverUrl$backupDir/$fileName"

    /**
     * Checks only that the three credential fields are non-blank; the directory and file name are
     * not checked.
     */
    fun isValid(): Boolean = uri.isNotBlank() && username.isNotBlank() && password.isNotBlank()
}
