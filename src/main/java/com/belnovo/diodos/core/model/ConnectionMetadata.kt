/*
 * Where one core connection goes and where it comes from; every field has a default, so a
 * connection the core reports without metadata still decodes.
 */
package com.belnovo.diodos.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ConnectionMetadata(
    val network: String = "",
    val type: String = "",
    val sourceIP: String = "",
    val destinationIP: String = "",
    val sourcePort: String = "",
    val destinationPort: String = "",
    val host: String = "",
    val dnsMode: String = "",
    val processPath: String = "",
    val specialProxy: String = "",
    val uid: Int = 0,
    val process: String = "",
    val inboundUser: String? = null,
)
