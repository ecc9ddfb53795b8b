/*
 * Holds one captured network request as an immutable record that Gson reads and writes, with each
 * JSON key pinned by @SerializedName so renaming a property leaves the format unchanged. When it
 * is built in code, only id, method, url, host, path and timestamp must be given, and the others
 * default to zero, empty strings or an empty list.
 */
package com.belnovo.diodos.model

import com.google.gson.annotations.SerializedName

data class RequestInfo(
    @SerializedName("id")
    val id: String,
    
    @SerializedName("method")
    val method: String,
    
    @SerializedName("url")
    val url: String,
    
    @SerializedName("host")
    val host: String,
    
    @SerializedName("path")
    val path: String,
    
    @SerializedName("statusCode")
    val statusCode: Int = 0,
    
    @SerializedName("requestSize")
    val requestSize: Long = 0,
    
    @SerializedName("responseSize")
    val responseSize: Long = 0,
    
    @SerializedName("duration")
    val duration: Long = 0,
    
    @SerializedName("timestamp")
    val timestamp: Long,
    
    @SerializedName("rule")
    val rule: String = "",
    
    @SerializedName("proxy")
    val proxy: String = "",
    
    @SerializedName("userAgent")
    val userAgent: String = "",
    
    @SerializedName("contentType")
    val contentType: String = "",
    
    @SerializedName("uid")
    val uid: Int = 0,
    
    @SerializedName("process")
    val process: String = "",
    
    @SerializedName("chains")
    val chains: List<String> = emptyList(),
    
    // Not serialized by Gson
    @Transient
    val connection: ConnectionInfo? = null
)
