/*
 * Merges the proxies and applies the operator chain through PathMotion.mergeWithChain. An
 * IllegalArgumentException from it becomes a localized no-proxies error.
 */
package com.belnovo.diodos.activity

import androidx.transition.PathMotionMerged
import com.belnovo.diodos.converter.OperatorChain
import com.belnovo.diodos.converter.Proxy
import com.belnovo.diodos.converter.ProxyOperator
import com.belnovo.diodos.meta.R

/**
 * 处理节点：合并来源，多个来源时去重，并应用操作链
 */
internal fun processProxies(sources: List<String>, chain: OperatorChain, activity: SubscriptionConverterActivity): List<Proxy> {
    return try {
        // Deduplication by server, port and type is requested only when the list holds more than
        // one proxy. Otherwise null is passed.
        val dedupMode = if (sources.size > 1) {
            ProxyOperator.DedupOp.KeyMode.SERVER_PORT_TYPE
        } else {
            null
        }
        PathMotionMerged.mergeWithChain(sources, chain, dedupMode).proxies
    } catch (e: IllegalArgumentException) {
        throw Exception(activity.getString(R.string.converter_error_no_proxies))
    }
}
