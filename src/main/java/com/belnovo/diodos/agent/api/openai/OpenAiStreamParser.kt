/*
 * Turns the server-sent event lines of a chat-completions stream into AiStreamEvent values.
 * Content and reasoning (reasoning_content or reasoning) deltas pass straight through; native
 * tool-call fragments are assembled per index and completed, in index order, when a finish_reason
 * or [DONE] arrives. In tool-call compatibility mode (a trigger signal is given) both text streams
 * are watched for the trigger: text before it passes through, holding back a tail that could be
 * the start of the trigger, and text after it is kept as the tool-call JSON that
 * checkPendingToolCalls reads at the end of the stream.
 */
package com.belnovo.diodos.agent.api.openai

import android.util.Log
import com.belnovo.diodos.agent.api.AiApiException
import com.belnovo.diodos.agent.api.AiStreamEvent
import com.belnovo.diodos.agent.api.ToolCallBuilder
import com.belnovo.diodos.agent.api.ToolCallCompatHelper
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class OpenAiStreamParser(
    private val triggerSignal: String?,
    private val compatMode: Boolean,
) {
    private val json = Json { ignoreUnknownKeys = true }

    private val builders = sortedMapOf<Int, ToolCallBuilder>()
    private var toolCallsCompleted = false

    // Compatibility mode state, per text stream.
    private val heldContent = StringBuilder()
    private val heldThinking = StringBuilder()
    private val toolCallText = StringBuilder()
    private var triggerSeen = false

    fun parseLine(line: String): List<AiStreamEvent> {
        val events = mutableListOf<AiStreamEvent>()
        if (!line.startsWith("data:")) return events
        val data = line.removePrefix("data:").trim()
        if (data.isEmpty()) return events
        if (data == "[DONE]") {
            completeToolCalls(events)
            return events
        }
        try {
            val root = json.parseToJsonElement(data).jsonObject
            root["error"]?.let { error ->
                val message = (error as? JsonObject)?.get("message")?.jsonPrimitive?.contentOrNull ?: error.toString()
                events.add(AiStreamEvent.Error(AiApiException(message)))
                return events
            }
            val choice = root["choices"]?.jsonArray?.firstOrNull()?.jsonObject ?: return events
            val delta = choice["delta"] as? JsonObject
            if (delta != null) {
                val reasoning = (delta["reasoning_content"] ?: delta["reasoning"])?.jsonPrimitive?.contentOrNull
                if (!reasoning.isNullOrEmpty()) {
                    if (compatMode) {
                        filterText(reasoning, heldThinking)?.let { events.add(AiStreamEvent.ThinkingDelta(it)) }
                    } else {
                        events.add(AiStreamEvent.ThinkingDelta(reasoning))
                    }
                }
                val content = delta["content"]?.jsonPrimitive?.contentOrNull
                if (!content.isNullOrEmpty()) {
                    if (compatMode) {
                        filterText(content, heldContent)?.let { events.add(AiStreamEvent.ContentDelta(it)) }
                    } else {
                        events.add(AiStreamEvent.ContentDelta(content))
                    }
                }
                delta["tool_calls"]?.jsonArray?.forEach { element ->
                    val call = element.jsonObject
                    val index = call["index"]?.jsonPrimitive?.intOrNull ?: builders.size
                    val function = call["function"] as? JsonObject
                    var builder = builders[index]
                    if (builder == null) {
                        val id = call["id"]?.jsonPrimitive?.contentOrNull ?: "call_$index"
                        val name = function?.get("name")?.jsonPrimitive?.contentOrNull ?: ""
                        builder = ToolCallBuilder(id, name)
                        builders[index] = builder
                        events.add(AiStreamEvent.ToolCallStart(id, name))
                    }
                    val arguments = function?.get("arguments")?.jsonPrimitive?.contentOrNull
                    if (!arguments.isNullOrEmpty()) {
                        builder.argumentsBuffer.append(arguments)
                        events.add(AiStreamEvent.ToolCallDelta(builder.id, arguments))
                    }
                }
            }
            val finishReason = choice["finish_reason"]?.jsonPrimitive?.contentOrNull
            if (finishReason != null) {
                completeToolCalls(events)
            }
        } catch (e: Exception) {
            Log.e("OpenAiStreamParser", "Parse error: ${e.message}, line: $line")
        }
        return events
    }

    /**
     * Text held back from the reasoning stream at its end, or null when there is none.
     */
    fun flushRemainingThinking(): String? = flush(heldThinking)

    /**
     * Text held back from the content stream at its end, or null when there is none.
     */
    fun flushRemainingContent(): String? = flush(heldContent)

    /**
     * The tool calls announced after the trigger, as start, arguments, end and complete events
     * for each; empty when no trigger arrived or the JSON could not be read.
     */
    fun checkPendingToolCalls(): List<AiStreamEvent> {
        if (!triggerSeen) return emptyList()
        val events = mutableListOf<AiStreamEvent>()
        for (call in ToolCallCompatHelper.parseToolCalls(toolCallText.toString())) {
            events.add(AiStreamEvent.ToolCallStart(call.id, call.name))
            events.add(AiStreamEvent.ToolCallDelta(call.id, call.arguments))
            events.add(AiStreamEvent.ToolCallEnd(call.id))
            events.add(AiStreamEvent.ToolCallComplete(call))
        }
        toolCallText.setLength(0)
        triggerSeen = false
        return events
    }

    private fun completeToolCalls(events: MutableList<AiStreamEvent>) {
        if (toolCallsCompleted || builders.isEmpty()) return
        toolCallsCompleted = true
        for (builder in builders.values) {
            events.add(AiStreamEvent.ToolCallEnd(builder.id))
            events.add(AiStreamEvent.ToolCallComplete(builder.build()))
        }
    }

    /**
     * Returns the part of the text that may be shown now, or null.
     */
    private fun filterText(text: String, held: StringBuilder): String? {
        if (triggerSeen) {
            toolCallText.append(text)
            return null
        }
        held.append(text)
        val buffered = held.toString()
        val trigger = triggerSignal
        val found = if (trigger != null) buffered.indexOf(trigger) else -1
        if (found >= 0) {
            triggerSeen = true
            toolCallText.append(buffered.substring(found + trigger!!.length))
            held.setLength(0)
            return buffered.substring(0, found).ifEmpty { null }
        }
        // Keep back the longest tail that is a prefix of the trigger.
        var keep = 0
        if (trigger != null) {
            for (length in minOf(trigger.length - 1, buffered.length) downTo 1) {
                if (trigger.startsWith(buffered.substring(buffered.length - length))) {
                    keep = length
                    break
                }
            }
        }
        held.setLength(0)
        held.append(buffered.substring(buffered.length - keep))
        return buffered.substring(0, buffered.length - keep).ifEmpty { null }
    }

    private fun flush(held: StringBuilder): String? {
        val text = held.toString()
        held.setLength(0)
        return text.ifEmpty { null }
    }
}
