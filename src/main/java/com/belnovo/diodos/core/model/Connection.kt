/*
 * Serializable record of one connection, with upload and download counts, start text, metadata and
 * chain names.
 */
package com.belnovo.diodos.core.model

import kotlinx.serialization.Serializable

/**
 * When a field is absent, kotlinx.serialization decodes it to its default: zero counts, an empty
 * string, default metadata or an empty list.
 */
@Serializable
data class Connection(
    val id: String,
    val upload: Long = 0,
    val download: Long = 0,
    val start: String = "",
    val metadata: ConnectionMetadata = ConnectionMetadata(),
    val chains: List<String> = emptyList()
)
