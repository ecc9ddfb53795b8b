/*
 * Implements many small one-argument functions in one class. The constructor's classId picks which
 * body invoke runs, and o is cast to the type that body expects, so a mismatched argument throws
 * ClassCastException. The bodies configure JsonBuilder instances, filter packages, format text and
 * build regex fragments. One body renders a tool definition as labelled plain text through
 * describeTool.
 */
package com.belnovo.diodos.core

import android.content.pm.PackageInfo
import android.util.Log
import com.belnovo.diodos.adapter.PosterDisplayItemAdapter
import com.belnovo.diodos.agent.api.AiMessage
import com.belnovo.diodos.agent.store.SerializableMessage
import com.belnovo.diodos.agent.tools.ToolDefinition
import com.belnovo.diodos.converter.Proxy
import com.belnovo.diodos.converter.RoutingRegion
import java.io.File
import java.util.regex.Pattern
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Shared lambda bodies, selected by [classId].
 */
class ClashLambda0(val classId: Int) : (Any?) -> Any? {
    override fun invoke(o: Any?): Any? {
        return when (classId) {
            0 -> {
                (o as JsonBuilder).coerceInputValues = true
                Unit
            }
            // Escapes the string so it matches literally when joined into a larger regex.
            1 -> Pattern.quote(o as String)
            2 -> {
                val info = o as PackageInfo
                // The system package is always accepted. Any other package passes only if it
                // requests INTERNET, and a null permission array counts as not requesting it.
                if (info.packageName == "android") {
                    true
                } else {
                    info.requestedPermissions?.contains("android.permission.INTERNET") == true
                }
            }
            3 -> (o as PackageInfo).applicationInfo != null
            // Uppercases only a leading lowercase character, using titlecase, so "proxy" becomes
            // "Proxy"; an empty string stays empty.
            4 -> (o as String).replaceFirstChar {
                if (it.isLowerCase()) it.titlecase() else it.toString()
            }
            // A null argument yields an empty string rather than the text null.
            5 -> o?.toString() ?: ""
            6 -> {
                val pair = o as Pair<*, *>
                (pair.first as String) + ": " + (pair.second as String)
            }
            7 -> {
                // Renders a bullet line of the name, two spaces, then the type in parentheses.
                val proxy = o as Proxy
                "\u2022 " + proxy.name + "  (" + proxy.type + ")"
            }
            8 -> (o as PosterDisplayItemAdapter.Entry).key
            9 -> {
                val builder = o as JsonBuilder
                builder.prettyPrint = true
                builder.ignoreUnknownKeys = true
                Unit
            }
            10 -> {
                // Yields the id paired with its message, or null when the id is missing or blank.
                val message = o as SerializableMessage
                message.toolCallId
                    ?.takeIf { !it.isBlank() }
                    ?.let { Pair(it, message) }
            }
            11 -> {
                val builder = o as JsonBuilder
                builder.ignoreUnknownKeys = true
                builder.isLenient = true
                Unit
            }
            12 -> (o as SerializableMessage).role == "tool"
            13 -> describeTool(o as ToolDefinition)
            14 -> {
                val builder = o as JsonBuilder
                builder.ignoreUnknownKeys = true
                builder.encodeDefaults = true
                Unit
            }
            15 -> {
                (o as JsonBuilder).ignoreUnknownKeys = true
                Unit
            }
            16 -> {
                val builder = o as JsonBuilder
                builder.ignoreUnknownKeys = true
                builder.encodeDefaults = true
                Unit
            }
            17 -> {
                (o as JsonBuilder).ignoreUnknownKeys = true
                Unit
            }
            18 -> (o as AiMessage.System).content
            19 -> {
                (o as JsonBuilder).ignoreUnknownKeys = true
                Unit
            }
            20 -> {
                (o as JsonBuilder).ignoreUnknownKeys = true
                Unit
            }
            21 -> {
                val builder = o as JsonBuilder
                builder.ignoreUnknownKeys = true
                builder.encodeDefaults = true
                Unit
            }
            22 -> {
                (o as JsonBuilder).ignoreUnknownKeys = true
                Unit
            }
            // Rethrows the given throwable unchanged; this branch never returns a value.
            23 -> throw o as Throwable
            24 -> {
                (o as JsonBuilder).ignoreUnknownKeys = true
                Unit
            }
            25 -> {
                (o as JsonBuilder).ignoreUnknownKeys = true
                Unit
            }
            26 -> (o as File).isFile
            // Wraps the region pattern in a non-capturing group so alternation inside it stays
            // contained when fragments are joined.
            27 -> "(?:" + (o as RoutingRegion).pattern + ")"
            // Matches the string only when no ASCII letter touches either side, so "US" matches in
            // "US-1" but not in "USA"; the string is inserted without escaping.
            28 -> "(?<![A-Za-z])" + (o as String) + "(?![A-Za-z])"
            else -> {
                // Normalizes a short-id value so that it is always quoted unless already quoted or null
                val value = (o as MatchResult).groupValues[1].trim()
                // Works on the trimmed first captured group. An empty value gives an empty quoted
                // value, and quoted or null values pass through as they are. Otherwise abc becomes
                // short-id: "abc".
                if (value.isBlank()) {
                    "short-id: \"\""
                } else if (value.startsWith("\"") || value.startsWith("'")) {
                    "short-id: $value"
                } else if (value.equals("null", ignoreCase = true)) {
                    "short-id: $value"
                } else {
                    "short-id: \"$value\""
                }
            }
        }
    }

    /**
     * Writes a labelled line for the name and one for the description. When the parameters object
     * has a non-empty properties map, it then writes one line per property. Each line holds the
     * type (default any), a required marker if the key is listed in required, the description and
     * any enum values joined by commas.
     */
    private fun describeTool(definition: ToolDefinition): String {
        val builder = StringBuilder()
        builder.append("\u5de5\u5177\uff1a" + definition.name)
        builder.append('\n')
        builder.append("\u8bf4\u660e\uff1a" + definition.description)
        builder.append('\n')
        // A parameter schema of an unexpected shape makes the jsonObject or jsonPrimitive
        // accessors throw. The exception is logged and the text built so far is still returned.
        try {
            val parameters = definition.parameters
            val properties = parameters["properties"]?.jsonObject
            val required = parameters["required"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList()
            if (properties != null && properties.isNotEmpty()) {
                builder.append("\u53c2\u6570\uff1a")
                builder.append('\n')
                for ((key, value) in properties) {
                    val property = value.jsonObject
                    val type = property["type"]?.jsonPrimitive?.content ?: "any"
                    val description = property["description"]?.jsonPrimitive?.content ?: ""
                    val isRequired = required.contains(key)
                    val enumValues = property["enum"]?.jsonArray?.map { it.jsonPrimitive.content }
                    builder.append("- " + key + "\uff08" + type)
                    if (isRequired) {
                        builder.append(", required")
                    }
                    builder.append("\uff09\uff1a" + description)
                    if (enumValues != null) {
                        builder.append("\uff08\u53ef\u9009\u503c\uff1a" + enumValues.joinToString(", ") + "\uff09")
                    }
                    builder.append('\n')
                }
            }
        } catch (e: Exception) {
            Log.w("ToolCallCompatHelper", "Failed to parse tool parameters: " + e.message)
        }
        return builder.toString()
    }
}
