/*
 * Declares merge output: content, its proxy list and optional DNS; aggregate sums the traffic
 * headers of several upstream sources into one.
 */
package com.belnovo.diodos.converter

import java.util.ArrayList

class SubscriptionMerger {

    data class MergeResult(
        val content: String,
        val proxies: ArrayList<Proxy>,
        val dns: SourceDns?,
    )

    companion object {
        /**
         * Sums upload, download and total over the `Subscription-Userinfo` headers given and keeps
         * the earliest non-zero expire; null when none of them can be read.
         */
        fun aggregate(headers: List<String?>): String? {
            var upload = 0L
            var download = 0L
            var total = 0L
            var expire = 0L
            var found = false
            for (header in headers) {
                if (header.isNullOrBlank()) continue
                for (part in header.split(';')) {
                    val key = part.substringBefore('=').trim().lowercase()
                    val value = part.substringAfter('=', "").trim().toDoubleOrNull()?.toLong() ?: continue
                    found = true
                    when (key) {
                        "upload" -> upload += value
                        "download" -> download += value
                        "total" -> total += value
                        "expire" -> if (value > 0 && (expire == 0L || value < expire)) expire = value
                    }
                }
            }
            if (!found) return null
            return "upload=$upload; download=$download; total=$total; expire=$expire"
        }
    }
}
