package com.belnovo.diodos.model

import kotlinx.serialization.Serializable

/**
 * Proxy icon rule model for backup/restore functionality
 */
@Serializable
data class ProxyIconRuleBackup(
    val id: String,
    val name: String,
    val regex: String,
    val iconType: String,
    val iconData: String,
    val enabled: Boolean = true,
    val priority: Int = 0
)
