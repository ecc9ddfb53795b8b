/*
 * Counts how many entries a proxy list produces in a given output format. Clash, ClashMeta, V2Ray,
 * Shadowrocket and Base64 count every proxy. Surge and QuantumultX count only proxies whose
 * sanitized form converts to a non-null result. Sing-box builds an outbounds array the same way
 * the output would and reads its length.
 */
package com.belnovo.diodos.activity

import androidx.transition.PathMotionMerged
import com.belnovo.diodos.converter.OutputFormat
import com.belnovo.diodos.converter.Proxy
import com.belnovo.diodos.converter.URIProducer
import com.belnovo.diodos.converter.sanitizeForOutput
import org.json.JSONArray
import org.json.JSONObject

/**
 * 计算输出格式的条目数
 */
internal fun countOutputs(processedProxies: List<Proxy>, outputFormat: OutputFormat): Int {
    return when (outputFormat) {
        OutputFormat.CLASH -> processedProxies.size
        OutputFormat.CLASH_META -> processedProxies.size
        // An empty list gives 0. For example, three proxies where one Surge conversion returns
        // null give 2.
        OutputFormat.SURGE -> if (processedProxies.isNotEmpty()) {
            processedProxies.count { proxy ->
                val sanitizedProxy = proxy.sanitizeForOutput()
                URIProducer.convertToSurgeFormat(sanitizedProxy) != null
            }
        } else 0
        OutputFormat.QUANTUMULT_X -> if (processedProxies.isNotEmpty()) {
            processedProxies.count { proxy ->
                val sanitizedProxy = proxy.sanitizeForOutput()
                URIProducer.convert(sanitizedProxy) != null
            }
        } else 0
        OutputFormat.SING_BOX -> {
            val outboundsArray = JSONArray()
            processedProxies.forEach { proxy ->
                try {
                    val sanitizedProxy = proxy.sanitizeForOutput()
                    val config = URIProducer.convertProxy(sanitizedProxy)
                    val cleanedConfig = PathMotionMerged.cleanValue(config)
                    if (cleanedConfig != null) {
                        outboundsArray.put(cleanedConfig)
                    }
                } catch (e: Exception) {
                }
            }
            val root = JSONObject()
            root.put("outbounds", outboundsArray)
            // The array is serialized with a two-space indent and parsed back, and the count is
            // taken from the reparsed outbounds array.
            val jsonStr = root.toString(2)
            // 对于JSON，计算outbounds数组的长度
            val rootObj = JSONObject(jsonStr)
            rootObj.getJSONArray("outbounds").length()
        }
        OutputFormat.V2RAY -> processedProxies.size
        OutputFormat.SHADOWROCKET -> processedProxies.size
        OutputFormat.BASE64 -> processedProxies.size
        OutputFormat.URI -> processedProxies.size
    }
}
