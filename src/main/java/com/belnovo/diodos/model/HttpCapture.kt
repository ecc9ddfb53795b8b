/*
 * Gson-mapped HTTP capture with state, TLS and ALPN strings, a request count and the list of
 * captured exchanges.
 */
package com.belnovo.diodos.model

import com.google.gson.annotations.SerializedName

data class HttpCapture(
    @SerializedName("state")
    val state: String? = null,

    @SerializedName("tls")
    val tls: String? = null,

    @SerializedName("alpn")
    val alpn: String? = null,

    @SerializedName("count")
    val count: Int = 0,

    @SerializedName("requests")
    val requests: List<HttpExchange>? = null
) {
    companion object {
        const val STATE_REJECTED = "rejected"
        const val STATE_DECRYPTED = "decrypted"
    }
    /**
     * Only the exact "rejected" state counts, so null or any other value, including "decrypted",
     * gives false.
     */
    val isRejected: Boolean get() = state == STATE_REJECTED
}
