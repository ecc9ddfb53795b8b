/*
 * Serializable record of a named event with a URL and numeric time.
 */
package com.belnovo.diodos.core.model

import kotlinx.serialization.Serializable

@Serializable
data class TailscaleAuthEvent(
    val name: String,
    val url: String,
    val time: Long
)
