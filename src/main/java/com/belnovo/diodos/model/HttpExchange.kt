/*
 * Holds one captured HTTP exchange as Gson reads and writes it: the request line, status, sizes,
 * the rule and chains applied, any block or error, and optional headers, bodies, changes and
 * timings. Every property has a default, so an exchange can be built with any subset of them set.
 * Host and path are worked out from the URL text each time they are read.
 */
package com.belnovo.diodos.model

import com.google.gson.annotations.SerializedName

/**
 * One captured HTTP request/response.
 */
data class HttpExchange(
    @SerializedName("id") val id: String = "",
    @SerializedName("method") val method: String? = null,
    @SerializedName("url") val url: String? = null,
    @SerializedName("status") val status: Int = 0,
    @SerializedName("reason") val reason: String? = null,
    @SerializedName("durationMs") val durationMs: Long = 0L,
    @SerializedName("requestSize") val requestSize: Long = 0L,
    @SerializedName("responseSize") val responseSize: Long = 0L,
    @SerializedName("contentType") val contentType: String? = null,
    @SerializedName("rule") val rule: String? = null,
    @SerializedName("chains") val chains: List<String>? = null,
    @SerializedName("blockedBy") val blockedBy: String? = null,
    @SerializedName("error") val error: String? = null,
    @SerializedName("changes") val changes: List<HttpChange>? = null,
    @SerializedName("timing") val timing: HttpTiming? = null,
    @SerializedName("requestHeaders") val requestHeaders: List<HttpHeader>? = null,
    @SerializedName("responseHeaders") val responseHeaders: List<HttpHeader>? = null,
    @SerializedName("requestBody") val requestBody: String? = null,
    @SerializedName("responseBody") val responseBody: String? = null,
) {
    val host: String get() = (url ?: "").substringAfter("://").substringBefore('/').substringBefore(':')
    val path: String get() = url?.substringAfter("://")?.substringAfter('/', "")?.let { "/$it" } ?: ""
}
