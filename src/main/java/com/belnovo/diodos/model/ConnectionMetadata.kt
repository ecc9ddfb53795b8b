/*
 * Holds the network, addressing and process details of one connection, as Gson decodes them; ports
 * stay strings as in the JSON.
 */
package com.belnovo.diodos.model

import com.google.gson.annotations.SerializedName

/**
 * Gson can build objects without running this constructor, so a field missing from the JSON may
 * end up null or zero rather than taking its Kotlin default.
 */
data class ConnectionMetadata(
    @SerializedName("network") val network: String,
    @SerializedName("type") val type: String,
    @SerializedName("sourceIP") val sourceIP: String,
    @SerializedName("destinationIP") val destinationIP: String,
    @SerializedName("sourcePort") val sourcePort: String,
    @SerializedName("destinationPort") val destinationPort: String,
    @SerializedName("host") val host: String = "",
    @SerializedName("dnsMode") val dnsMode: String = "",
    @SerializedName("processPath") val processPath: String = "",
    @SerializedName("specialProxy") val specialProxy: String = "",
    @SerializedName("uid") val uid: Int = 0,
    @SerializedName("process") val process: String = "",
    @SerializedName("inboundUser") val inboundUser: String? = null
)
