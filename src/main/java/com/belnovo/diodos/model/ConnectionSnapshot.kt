/*
 * Gson-decoded snapshot pairing the overall upload and download totals and memory figure with the
 * current list of connections.
 */
package com.belnovo.diodos.model

import com.google.gson.annotations.SerializedName

data class ConnectionSnapshot(
    @SerializedName("downloadTotal") val downloadTotal: Long = 0,
    @SerializedName("uploadTotal") val uploadTotal: Long = 0,
    @SerializedName("connections") val connections: List<ConnectionInfo> = emptyList(),
    @SerializedName("memory") val memory: Long = 0,
    @SerializedName("total") val total: Int = -1
)
