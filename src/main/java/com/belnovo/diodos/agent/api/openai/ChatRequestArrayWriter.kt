/*
 * Serializes either chat messages or tool definitions into the JSON array being built, chosen by
 * kind: 0 reads items as AiMessage and emits one role-tagged object per message, while any other
 * value reads items as ToolDefinition and emits entries whose fields are nested under a "function"
 * object. The casts of items are unchecked, so the caller must pair kind with the matching list
 * type, or a ClassCastException is raised when the first element is read.
 */
package com.belnovo.diodos.agent.api.openai

import com.belnovo.diodos.agent.api.AiMessage
import com.belnovo.diodos.agent.tools.ToolDefinition
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * OpenAiClient 中构建 JSON 数组的回调。
 * kind=0：构建 messages 数组；其他：构建 tools 数组。
 */
class ChatRequestArrayWriter(
    private val items: List<Any>,
    val client: OpenAiClient,
    private val kind: Int
) : Function1<JsonArrayBuilder, Unit> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(builder: JsonArrayBuilder) {
        // Only 0 selects messages; every other kind value, such as 1 or 2, falls into the tools
        // branch.
        when (kind) {
            0 -> {
                // Because of erasure, the list cast itself never fails; each element is cast to
                // AiMessage as the loop reads it.
                for (message in items as List<AiMessage>) {
                    // Used as an expression without an else branch, so these four branches must
                    // cover every AiMessage subtype.
                    val messageObject = when (message) {
                        is AiMessage.System -> buildJsonObject {
                            put("role", "system")
                            put("content", message.content)
                        }
                        is AiMessage.User -> buildJsonObject {
                            put("role", "user")
                            put("content", message.content)
                        }
                        is AiMessage.Assistant -> buildJsonObject {
                            put("role", "assistant")
                            val content = message.content
                            // A null content is written as an explicit JSON null rather than left
                            // out, so an assistant turn that only carries tool calls still has a
                            // content key.
                            if (content != null) {
                                put("content", content)
                            } else {
                                put("content", JsonNull)
                            }
                            val toolCalls = message.toolCalls
                            // When toolCalls is null the tool_calls key is omitted entirely, and
                            // an empty list yields an empty array.
                            if (toolCalls != null) {
                                putJsonArray("tool_calls") {
                                    toolCalls.forEach { tc ->
                                        addJsonObject {
                                            put("id", tc.id)
                                            put("type", "function")
                                            putJsonObject("function") {
                                                put("name", tc.name)
                                                // Arguments are put exactly as the tool call holds
                                                // them and are not re-parsed or validated here.
                                                put("arguments", tc.arguments)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        is AiMessage.ToolResult -> buildJsonObject {
                            put("role", "tool")
                            // The tool_call_id ties this result to the assistant tool call whose
                            // id matches, so that pairing must survive any reordering done by
                            // callers.
                            put("tool_call_id", message.toolCallId)
                            put("content", message.content)
                        }
                    }
                    // Objects are appended in input order, so the conversation order is preserved
                    // in the request.
                    builder.add(messageObject)
                }
            }
            else -> {
                for (tool in items as List<ToolDefinition>) {
                    builder.addJsonObject {
                        put("type", "function")
                        putJsonObject("function") {
                            put("name", tool.name)
                            put("description", tool.description)
                            // Parameters are copied as held on the ToolDefinition, without any
                            // schema check.
                            put("parameters", tool.parameters)
                        }
                    }
                }
            }
        }
    }
}
