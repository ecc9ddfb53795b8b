/*
 * Serializable snapshot of AI assistant settings, where fields absent from decoded data take their
 * defaults.
 */
package com.belnovo.diodos.model

import kotlinx.serialization.Serializable

/**
 * A missing updatedAt is set to the moment the object is created.
 */
@Serializable
data class AiAssistantSettingsBackup(
    val updatedAt: Long = System.currentTimeMillis(),
    val apiProvider: String = "openai",
    val activeConfigId: String? = null,
    val configs: List<AiAssistantConfigBackup> = emptyList(),
    val autoRetryEnabled: Boolean = true,
    val retryCount: Int = 3,
    val autoScrollEnabled: Boolean = true
)
