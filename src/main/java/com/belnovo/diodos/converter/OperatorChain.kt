/*
 * Runs proxy operators in sequence, each receiving the previous output, and supports reordering
 * and JSON export. The chain never changes in place; move returns a new instance.
 */
package com.belnovo.diodos.converter

import android.util.Log
import com.belnovo.diodos.converter.SubscriptionConverter.ConversionOptions
import org.json.JSONArray

/**
 * Ordered, immutable list of proxy operators. [apply] runs them in order
 * against a list of proxies; an operator that throws is skipped.
 */
data class OperatorChain(val operators: List<ProxyOperator>) {
    fun apply(proxies: List<Proxy>): List<Proxy> {
        if (operators.isEmpty()) return proxies
        var current = proxies
        for (op in operators) {
            // A failing operator leaves the list unchanged, so later operators still run on it.
            current = try {
                op.apply(current)
            } catch (e: Exception) {
                Log.w("OperatorChain", "Operator ${op.type.id} failed, skipping", e)
                current
            }
            // Stops once no proxies remain, so later operators are not run.
            if (current.isEmpty()) break
        }
        return current
    }

    fun move(from: Int, to: Int): OperatorChain {
        // Out-of-range or equal indices return this same instance. Example: [A,B,C] with move(0,2)
        // gives [B,C,A].
        if (from !in operators.indices || to !in operators.indices || from == to) return this
        val mutable = operators.toMutableList()
        val item = mutable.removeAt(from)
        mutable.add(to, item)
        return OperatorChain(mutable)
    }

    fun toJsonArray(): JSONArray {
        val arr = JSONArray()
        for (op in operators) arr.put(op.toJson())
        return arr
    }

    companion object {
        val EMPTY = OperatorChain(emptyList())

        /** Reads an array written by [toJsonArray]; entries that cannot be read are skipped. */
        fun fromJsonArray(arr: JSONArray?): OperatorChain {
            if (arr == null) return EMPTY
            val ops = ArrayList<ProxyOperator>()
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                try {
                    ProxyOperator.fromJson(obj)?.let { ops.add(it) }
                } catch (e: Exception) {
                    Log.w("OperatorChain", "Skip unreadable operator: ${e.message}")
                }
            }
            return OperatorChain(ops)
        }

        /** Null, blank or malformed text gives the empty chain. */
        fun fromJsonString(json: String?): OperatorChain {
            if (json.isNullOrBlank()) return EMPTY
            return try {
                fromJsonArray(JSONArray(json))
            } catch (e: Exception) {
                Log.w("OperatorChain", "Invalid operator chain JSON: ${e.message}")
                EMPTY
            }
        }

        /**
         * The chain the classic options stand for: the keep-regex first, then the per-node
         * switches as one SetPropertyOp, then the flag emoji.
         */
        fun fromLegacyOptions(options: ConversionOptions, filterRegex: String?): OperatorChain {
            val ops = ArrayList<ProxyOperator>()
            if (!filterRegex.isNullOrBlank()) ops.add(ProxyOperator.RegexFilterOp(filterRegex))
            val properties = LinkedHashMap<String, Any?>()
            if (options.enableUdp) properties["udp"] = true
            if (options.enableTcpFastOpen) properties["tfo"] = true
            if (options.skipCertificateVerify) properties["skip-cert-verify"] = true
            if (properties.isNotEmpty()) ops.add(ProxyOperator.SetPropertyOp(properties))
            if (options.autoAddEmoji) ops.add(ProxyOperator.FlagOp(FlagAction.ADD))
            return OperatorChain(ops)
        }
    }
}
