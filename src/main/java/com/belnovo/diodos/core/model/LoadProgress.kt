package com.belnovo.diodos.core.model

import kotlinx.serialization.Serializable

/** State of an ongoing load. */
@Serializable
data class LoadProgress(
    val active: Boolean = false,
    val total: Int = 0,
    val done: Int = 0,
    val pending: List<String> = emptyList(),
    val finished: Boolean = false,
)
