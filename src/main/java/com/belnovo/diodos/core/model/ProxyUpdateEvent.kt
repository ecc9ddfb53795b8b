/*
 * Holds one proxy update as a serializable record; fields absent when decoding take their
 * defaults, so delay becomes -1 and alive false.
 */
package com.belnovo.diodos.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ProxyUpdateEvent(
    val type: String,
    val group: String = "",
    val proxy: String = "",
    val url: String = "",
    val alive: Boolean = false,
    val delay: Int = -1,
    val time: Long = 0
)
