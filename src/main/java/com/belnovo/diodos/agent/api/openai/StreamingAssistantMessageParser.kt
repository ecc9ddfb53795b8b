/*
 * Turns the server-sent event lines of a Responses API stream into AiStreamEvent values: output
 * and refusal text, reasoning text, and function calls, which are announced when their output item
 * is added, fed by argument deltas and completed when the item is done. Calls are identified by
 * their call_id, which the matching function_call_output must carry.
 */
package com.belnovo.diodos.agent.api.openai

import android.util.Log
import com.belnovo.diodos.agent.api.AiApiException
import com.belnovo.diodos.agent.api.AiStreamEvent
import com.belnovo.diodos.agent.api.ToolCallBuilder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Holds state across lines: builders maps an output item id to the call being assembled, so one
 * parser instance must see every line of a single stream in order. For each function call it
 * yields ToolCallStart when the item is added, one ToolCallDelta per argument chunk, then
 * ToolCallEnd and ToolCallComplete when the item is done. Builders for items that never get a done
 * event stay in the map.
 */
class StreamingAssistantMessageParser {
    private val json = Json { ignoreUnknownKeys = true }

    // Output item id -> builder keyed by call_id.
    private val builders = mutableMapOf<String, ToolCallBuilder>()

    /**
     * Returns zero or more events for one line. For example, `data:
     * {"type":"response.output_text.delta","delta":"Hi"}` gives [ContentDelta("Hi")]. Lines that
     * do not start with "data:", such as event names, comments and blank keep-alives, give an
     * empty list, as do unknown event types.
     */
    fun parseLine(line: String): List<AiStreamEvent> {
        val events = mutableListOf<AiStreamEvent>()
        if (!line.startsWith("data:")) return events
        val data = line.removePrefix("data:").trim()
        // The "[DONE]" marker and an empty payload end here without being parsed as JSON.
        if (data.isEmpty() || data == "[DONE]") return events
        try {
            val root = json.parseToJsonElement(data).jsonObject
            when (root["type"]?.jsonPrimitive?.contentOrNull) {
                "response.output_text.delta", "response.refusal.delta" -> {
                    // Output text and refusal text go to the same ContentDelta. Reasoning text
                    // goes to ThinkingDelta. An empty or missing delta adds nothing.
                    val delta = root["delta"]?.jsonPrimitive?.contentOrNull
                    if (!delta.isNullOrEmpty()) events.add(AiStreamEvent.ContentDelta(delta))
                }
                "response.reasoning_summary_text.delta", "response.reasoning_text.delta" -> {
                    val delta = root["delta"]?.jsonPrimitive?.contentOrNull
                    if (!delta.isNullOrEmpty()) events.add(AiStreamEvent.ThinkingDelta(delta))
                }
                "response.output_item.added" -> {
                    // Only function_call items are tracked; other output items, or a missing item,
                    // are ignored. A missing item id becomes the empty-string key.
                    val item = root["item"] as? JsonObject
                    if (item?.get("type")?.jsonPrimitive?.contentOrNull == "function_call") {
                        val itemId = item["id"]?.jsonPrimitive?.contentOrNull ?: ""
                        // The call id falls back to the item id, so the id in every later event
                        // stays the same for the whole call.
                        val callId = item["call_id"]?.jsonPrimitive?.contentOrNull ?: itemId
                        val name = item["name"]?.jsonPrimitive?.contentOrNull ?: ""
                        builders[itemId] = ToolCallBuilder(callId, name)
                        events.add(AiStreamEvent.ToolCallStart(callId, name))
                    }
                }
                "response.function_call_arguments.delta" -> {
                    // Argument deltas whose item_id was never announced by an added event are
                    // dropped without an event.
                    val builder = builders[root["item_id"]?.jsonPrimitive?.contentOrNull ?: ""]
                    val delta = root["delta"]?.jsonPrimitive?.contentOrNull
                    if (builder != null && !delta.isNullOrEmpty()) {
                        builder.argumentsBuffer.append(delta)
                        events.add(AiStreamEvent.ToolCallDelta(builder.id, delta))
                    }
                }
                "response.output_item.done" -> {
                    val item = root["item"] as? JsonObject
                    if (item?.get("type")?.jsonPrimitive?.contentOrNull == "function_call") {
                        // Removing the builder means a repeated done event for the same item
                        // produces nothing the second time.
                        val builder = builders.remove(item["id"]?.jsonPrimitive?.contentOrNull ?: "")
                        if (builder != null) {
                            // The done item carries the whole arguments text.
                            item["arguments"]?.jsonPrimitive?.contentOrNull?.let {
                                // When the done item carries arguments, they replace the text
                                // built from the deltas. When it carries none, the buffered deltas
                                // are what build() receives.
                                builder.argumentsBuffer.setLength(0)
                                builder.argumentsBuffer.append(it)
                            }
                            events.add(AiStreamEvent.ToolCallEnd(builder.id))
                            events.add(AiStreamEvent.ToolCallComplete(builder.build()))
                        }
                    }
                }
                "response.failed", "error" -> {
                    // The message is looked up in this order: response.error.message, then
                    // error.message, then a top-level message, and finally "Unknown error".
                    val error = (root["response"] as? JsonObject)?.get("error") as? JsonObject
                        ?: root["error"] as? JsonObject
                    val message = error?.get("message")?.jsonPrimitive?.contentOrNull
                        ?: root["message"]?.jsonPrimitive?.contentOrNull
                        ?: "Unknown error"
                    events.add(AiStreamEvent.Error(AiApiException(message)))
                }
            }
        } catch (e: Exception) {
            // Any parse or shape failure is logged and swallowed, so a bad line never ends the
            // stream. Events collected before the failure are still returned.
            Log.e("OpenAiResponses", "Parse error: ${e.message}, line: $line")
        }
        return events
    }
}
