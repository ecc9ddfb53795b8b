/*
 * Builds and sends a streaming chat-completions request and turns its server-sent events into
 * AiStreamEvent values in the producer scope. When config.toolCallCompatMode is set, the
 * history is rewritten first: tool results become user messages, assistant tool calls are dropped,
 * and, if tools exist, the tool catalog goes into the system prompt with a random trigger signal
 * instead of native tools. The trigger travels through client.triggerSignal between
 * buildRequestBody and the parser setup, after which the call is enqueued with a
 * ProxySettingsSheet callback and the scope suspends until closed.
 */
package com.belnovo.diodos.agent.api.openai

import com.belnovo.diodos.agent.api.AiMessage
import com.belnovo.diodos.agent.api.AiStreamEvent
import com.belnovo.diodos.agent.api.ToolCallCompatHelper
import com.belnovo.diodos.agent.tools.ToolDefinition
import com.belnovo.diodos.dialog.ProxySettingsSheet
import kotlin.jvm.internal.Ref
import kotlin.random.Random
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * [OpenAiClient.chatStream] 中协程 Flow 的 producer 实现。
 *
 * 负责构建 LLM 请求、发送 HTTP SSE 流式请求，并把 [OpenAiStreamParser] 交给回调解析流式事件，
 * 以 [AiStreamEvent] 形式发射到后续消费端。
 */
class ChatStreamProducer(
    val client: OpenAiClient,
    val tools: List<ToolDefinition>,
    val inputMessages: List<AiMessage>,
) {

    suspend fun ProducerScope<AiStreamEvent>.run() {
        val config = client.config
        tools.size
        var messages = inputMessages
        // Example: a ToolResult with toolName "read_config" and content "x" becomes a User message
        // whose text is the prefix naming read_config, a newline, then "x".
        if (config.toolCallCompatMode) {
            val compatMessages = ArrayList<AiMessage>()
            for (msg in inputMessages) {
                when (msg) {
                    is AiMessage.ToolResult -> {
                        val resultText = "工具执行结果（${msg.toolName}）：\n" + msg.content
                        compatMessages.add(
                            AiMessage.User(
                                content = resultText,
                            )
                        )
                    }
                    is AiMessage.Assistant -> {
                        // An assistant turn with null or blank content is dropped entirely, while
                        // a non-blank one is kept with both tool-call fields set to null. System
                        // and User messages pass through unchanged.
                        val text = msg.content?.takeIf { it.isNotBlank() }
                        if (text != null) {
                            compatMessages.add(
                                AiMessage.Assistant(text, null, null)
                            )
                        }
                    }
                    else -> compatMessages.add(msg)
                }
            }
            messages = compatMessages
        }
        if (config.toolCallCompatMode) {
            // 按角色统计消息数
            messages.groupingBy { it.role }.eachCount()
        }
        val compatSystemRaw: Pair<List<AiMessage>, List<ToolDefinition>?>
        // Compat mode with an empty tool list takes the else branch, so it still sends the
        // rewritten messages but passes the empty tool list through natively.
        if (config.toolCallCompatMode && tools.isNotEmpty()) {
            val pattern = ToolCallCompatHelper.TRIGGER_PATTERN_V2
            // Four characters drawn from uppercase letters and digits, giving a trigger such as
            // [TOOL_CALL_START_A7Q2] that is fresh on every request.
            val uuidSuffix = (1..4).map { "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"[Random.nextInt("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".length)] }.joinToString("")
            val triggerSignal = "[TOOL_CALL_START_$uuidSuffix]"
            // The trigger must be stored here before buildRequestBody, because it is read back
            // from the same field afterwards to configure the parser.
            client.triggerSignal = triggerSignal
            val toolDocs = if (tools.isEmpty()) {
                ""
            } else {
                (
                    "\n## 可用工具\n\n你可以使用以下工具（必须严格按格式调用）：\n\n" +
                        tools.joinToString("\n\n") { tool -> "### ${tool.name}\n${tool.description}\n${tool.parameters}" } +
                        "\n\n## 工具调用格式（必须）\n\n当你需要执行“添加/修改/删除/启动/停止/切换”等操作时，你必须调用工具完成操作，而不是解释你将要做什么。\n\n请按以下顺序输出：\n\n1) 先在单独一行输出触发信号（必须完全一致）：\n" +
                        triggerSignal +
                        "\n\n2) 紧接着输出 JSON（不要用 XML，不要使用尖括号标签）：\n\n{\"tool_calls\":[{\"name\":\"TOOL_NAME_HERE\",\"arguments\":{\"param1\":\"value1\"}}]}\n\n## 关键规则（非常重要）\n\n- 只要用户要求“做事”，就必须用工具；不要回复“我将/接下来我将/现在我将…”这种描述性话术\n- 修改配置：必须先用 read_config 读取当前内容，再根据读到的内容调用 edit_config\n- arguments 必须是 JSON 对象；无参数用 {}\n- 输出工具调用后就停止等待结果；不要夹杂解释性文本\n"
                    ).trimIndent()
            }
            toolDocs.take(500)
            val compatMessages = ArrayList<AiMessage>(messages)
            // Only the first system message receives the tool docs as a prefix; if there is no
            // system message, a new one is inserted at index 0.
            val sysIdx = compatMessages.indexOfFirst { it is AiMessage.System }
            if (sysIdx >= 0) {
                val sysMsg = compatMessages[sysIdx] as AiMessage.System
                compatMessages[sysIdx] = AiMessage.System(
                    content = "$toolDocs\n\n${sysMsg.content}",
                )
            } else {
                compatMessages.add(
                    0, AiMessage.System(
                        content = toolDocs,
                    )
                )
            }
            compatMessages.size
            // A null tool list makes buildRequestBody send no native tools, because in compat mode
            // the tools live only in the prompt.
            compatSystemRaw = Pair<List<AiMessage>, List<ToolDefinition>?>(
                compatMessages, null
            )
        } else {
            // The field is cleared so that a trigger left over from an earlier compat request is
            // not read back below.
            client.triggerSignal = null
            compatSystemRaw = Pair<List<AiMessage>, List<ToolDefinition>?>(
                messages, tools
            )
        }
        val actualMessages = compatSystemRaw.component1()
        val actualTools = compatSystemRaw.component2()
        val body = client.buildRequestBody(actualMessages, actualTools)
        val triggerSignal = client.triggerSignal
        body.take(500)
        // baseUrl is joined with a literal slash, so a baseUrl ending in "/" would produce a
        // double slash in the path.
        val httpRequest = Request.Builder()
            .url("${config.baseUrl}/chat/completions")
            .header("Authorization", "Bearer ${config.apiKey}")
            .header("Content-Type", "application/json")
            .header("Accept", "text/event-stream")
            .header("Cache-Control", "no-cache")
            .method("POST", body.toRequestBody("application/json".toMediaType()))
            .build()
        // The call is held in a Ref so that the callback and ChatStreamCancelLambda act on the
        // same instance.
        var realCall = Ref.ObjectRef<Call>()
        realCall.element = client.httpClient.newCall(httpRequest)
        var onFailureCalled = Ref.BooleanRef()
        // The parser gets the trigger only when compat mode is on and a trigger was set; otherwise
        // it is built with null and false.
        var streamState = if (config.toolCallCompatMode && triggerSignal != null) {
            OpenAiStreamParser(triggerSignal, true)
        } else {
            OpenAiStreamParser(null, false)
        }
        val callback = ProxySettingsSheet(
            onFailureCalled, client, actualMessages, actualTools, httpRequest, this, streamState, realCall, 1
        )
        // enqueue returns at once, and the callback delivers events into this scope on OkHttp's
        // threads.
        realCall.element.enqueue(callback)
        // This suspends until the channel closes or the collector is cancelled, then cancels the
        // HTTP call so the server-sent event read stops.
        awaitClose(ChatStreamCancelLambda(realCall, 0))
    }
}
