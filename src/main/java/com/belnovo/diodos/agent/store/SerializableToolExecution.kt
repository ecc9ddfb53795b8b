/*
 * Serializable record of one tool execution, with its status, result and preview texts.
 */
package com.belnovo.diodos.agent.store

import kotlinx.serialization.Serializable

/**
 * Because these fields have defaults, decoding still succeeds when status, result or previews are
 * absent.
 */
@Serializable
data class SerializableToolExecution(
    val id: String,
    val name: String,
    val status: String = "PENDING",
    val result: String? = null,
    val preview: String? = null,
    val fullPreview: String? = null
)
