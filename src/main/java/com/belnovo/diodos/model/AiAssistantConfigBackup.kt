/*
 * Serializable record of one AI assistant's settings; only id is required, because every other
 * field falls back to its default when missing from input.
 */
package com.belnovo.diodos.model

import kotlinx.serialization.Serializable

@Serializable
data class AiAssistantConfigBackup(
    val id: String,
    val alias: String = "",
    val provider: String = "openai",
    val apiKey: String = "",
    val baseUrl: String = "",
    val model: String = "",
    val toolCallCompatMode: Boolean = false,
    val active: Boolean = false
)
