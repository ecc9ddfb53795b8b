/*
 * Bundles the JS and YAML override switches and their text with per-item backups, all off or empty
 * by default.
 */
package com.belnovo.diodos.model

import kotlinx.serialization.Serializable as KSerializable

@KSerializable
data class OverrideSettingsBackup(
    val jsOverrideEnabled: Boolean = false,
    val jsOverrideContent: String = "",
    val yamlOverrideEnabled: Boolean = false,
    val yamlOverrideContent: String = "",
    val items: List<CrossPlatformOverrideBackup> = emptyList()
)
