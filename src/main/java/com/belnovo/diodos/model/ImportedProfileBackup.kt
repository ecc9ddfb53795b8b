/*
 * Backup record of one imported profile: its database row (uuid as text, service type by name,
 * source, update interval, traffic, expiry, icon, creation time), its config.yaml text when it
 * could be read, and its provider files keyed by relative path. Every field has a default, so a
 * backup that holds only the files still decodes.
 */
package com.belnovo.diodos.model

import kotlinx.serialization.Serializable

@Serializable
data class ImportedProfileBackup(
    val uuid: String,
    val name: String = "",
    val type: String = "File",
    val source: String = "",
    val interval: Long = 0,
    val upload: Long = 0,
    val download: Long = 0,
    val total: Long = 0,
    val expire: Long = 0,
    val iconUrl: String? = null,
    val createdAt: Long = 0,
    val configContent: String? = null,
    val providerDirName: String? = null,
    val providersContent: Map<String, String> = emptyMap()
)
