/*
 * Declares merge output: content, its proxy list and optional DNS.
 */
package com.belnovo.diodos.converter

import java.util.ArrayList

class SubscriptionMerger {

    data class MergeResult(
        val content: String,
        val proxies: ArrayList<*>,
        val dns: SourceDns?,
    )
}
