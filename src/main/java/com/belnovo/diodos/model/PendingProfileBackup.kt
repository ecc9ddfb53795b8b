/*
 * Backup record of one pending (not yet committed) profile, with the same row fields as an
 * imported one, its config.yaml text and its provider files keyed by relative path.
 */
package com.belnovo.diodos.model

import kotlinx.serialization.Serializable

@Serializable
data class PendingProfileBackup(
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
    val configContent: String = "",
    val providerDirName: String? = null,
    val providersContent: Map<String, String> = emptyMap()
)
