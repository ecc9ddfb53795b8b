/*
 * Serializable record of a selected provider, profile and provider name, plus upload, download,
 * total and expire counters.
 */
package com.belnovo.diodos.model

import kotlinx.serialization.Serializable

/**
 * The strings default to null and the counters to zero, so kotlinx.serialization decodes input
 * that lacks those keys.
 */
@Serializable
data class TrafficDataBackup(
    val selectedProvider: String? = null,
    val selectedProfileUuid: String? = null,
    val providerName: String? = null,
    val upload: Long = 0,
    val download: Long = 0,
    val total: Long = 0,
    val expire: Long = 0
)
