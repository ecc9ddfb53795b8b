/*
 * Holds the millisecond cost of each phase of one exchange, read by Gson, where any missing phase
 * counts as zero.
 */
package com.belnovo.diodos.model

import com.google.gson.annotations.SerializedName

/**
 * Per-phase timings of one exchange.
 */
data class HttpTiming(
    @SerializedName("dns") val dns: Long = 0L,
    @SerializedName("connect") val connect: Long = 0L,
    @SerializedName("tls") val tls: Long = 0L,
    @SerializedName("wait") val wait: Long = 0L,
    @SerializedName("receive") val receive: Long = 0L,
) {
    /**
     * Sums the five phases. For example, 5 + 20 + 30 + 100 + 15 gives 170.
     */
    val total: Long get() = dns + connect + tls + wait + receive
}
