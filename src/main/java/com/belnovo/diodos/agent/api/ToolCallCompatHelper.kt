/*
 * Tool-call compatibility mode: for endpoints without native tool calls, the model announces a call
 * with a trigger line such as [TOOL_CALL_START_A7Q2] followed by {"tool_calls":[{"name":...,
 * "arguments":{...}}]}. This finds the trigger and reads the calls that follow it.
 */
package com.belnovo.diodos.agent.api

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

object ToolCallCompatHelper {
    val TRIGGER_PATTERN_V2 = Regex("""\[TOOL_CALL_START_[A-Z0-9]{4}]""")

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * The index range of the first trigger in the text, or null.
     */
    fun findFirstTrigger(text: String): IntRange? = TRIGGER_PATTERN_V2.find(text)?.range

    /**
     * Reads the tool calls from the text after a trigger: the first JSON object in it, with a
     * tool_calls array (or a single call object). Arguments are kept as JSON text; calls without
     * a name are skipped. Ids are generated, numbered in order.
     */
    fun parseToolCalls(text: String): List<AiToolCall> {
        val start = text.indexOf('{')
        val end = if (start < 0) -1 else matchingBrace(text, start)
        if (start < 0 || end <= start) return emptyList()
        val root = try {
            json.parseToJsonElement(text.substring(start, end + 1)).jsonObject
        } catch (e: Exception) {
            return emptyList()
        }
        val calls = (root["tool_calls"] as? JsonArray)?.filterIsInstance<JsonObject>() ?: listOf(root)
        val stamp = System.currentTimeMillis().toString(36)
        return calls.mapIndexedNotNull { index, call ->
            val name = (call["name"] as? JsonPrimitive)?.content ?: return@mapIndexedNotNull null
            val arguments = when (val args = call["arguments"]) {
                null -> "{}"
                is JsonObject -> args.toString()
                else -> (args as? JsonPrimitive)?.content ?: args.toString()
            }
            AiToolCall("call_compat_${stamp}_$index", name, arguments)
        }
    }

    private fun matchingBrace(text: String, start: Int): Int {
        var depth = 0
        var inString = false
        var escaped = false
        for (i in start until text.length) {
            val c = text[i]
            if (inString) {
                if (escaped) escaped = false
                else if (c == '\\') escaped = true
                else if (c == '"') inString = false
            } else when (c) {
                '"' -> inString = true
                '{' -> depth++
                '}' -> if (--depth == 0) return i
            }
        }
        return -1
    }
}
