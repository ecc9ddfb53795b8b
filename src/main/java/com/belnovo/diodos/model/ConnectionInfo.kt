/*
 * Describes one connection as Gson reads it from JSON: its id, start time and metadata, upload and
 * download byte counts, the chain and rule that matched it, and an optional HTTP capture.
 */
package com.belnovo.diodos.model

import com.google.gson.annotations.SerializedName

data class ConnectionInfo(
    @SerializedName("id") val id: String,
    @SerializedName("metadata") val metadata: ConnectionMetadata,
    @SerializedName("upload") val upload: Long = 0,
    @SerializedName("download") val download: Long = 0,
    @SerializedName("start") val start: String,
    @SerializedName("chains") val chains: List<String> = emptyList(),
    @SerializedName("rule") val rule: String = "",
    @SerializedName("rulePayload") val rulePayload: String = "",
    @SerializedName("http") val http: HttpCapture? = null
)
