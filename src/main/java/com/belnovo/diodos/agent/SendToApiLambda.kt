/*
 * Runs one streaming chat request for an assistant message and routes its outcome. invoke creates
 * the shared state (content, thinking, tool calls, tool executions, error and finish flags, last
 * update time) and hands it all to an AssistantStreamCollector, which fills it while the flow is
 * collected on IO. If no error flag was set, the same holders go to SendToApiResultLambda on the
 * Main dispatcher. Any exception goes to SendToApiRetryLambda with the current retryAttempt.
 */
package com.belnovo.diodos.agent

import com.belnovo.diodos.agent.api.AiMessage
import com.belnovo.diodos.agent.api.AiToolCall
import com.belnovo.diodos.agent.api.ThinkingBlock
import com.belnovo.diodos.agent.ui.ToolExecution
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/**
 * 发送消息到 API 并收集流式响应
 */
@Suppress("ObjectLiteralToLambda")
internal class SendToApiLambda(
    private val fragment: AiAgentFragment,
    private val messagesWithSystem: ArrayList<AiMessage>,
    private val assistantMessageId: String,
    private val retryAttempt: Int
) : suspend () -> Unit {

    override suspend operator fun invoke() {
        // 使用 Ref 来让收集器修改的状态在收集结束后可见
        val currentContent = Ref.ObjectRef<StringBuilder>().apply { element = StringBuilder() }
        val currentThinking = Ref.ObjectRef<StringBuilder>().apply { element = StringBuilder() }
        val currentThinkingBlocks = arrayListOf<ThinkingBlock>()
        val currentToolCalls = Ref.ObjectRef<MutableList<AiToolCall>>().apply { element = arrayListOf() }
        val toolExecutions = Ref.ObjectRef<MutableList<ToolExecution>>().apply { element = arrayListOf() }
        val hasError = Ref.BooleanRef()
        // Set once content before a compatibility-mode tool call has been trimmed.
        val suppressedContentForToolCall = Ref.BooleanRef()
        // Shared by reference with the collector, so it needs no Ref wrapper: per call id, the
        // argument length at the last preview build.
        val toolPreviewLastLen = mutableMapOf<String, Int>()
        val thinkingStartTime = Ref.LongRef()
        try {
            // 没有客户端时跳过请求，直接按空结果处理
            fragment.apiClient
                ?.chatStream(messagesWithSystem, fragment.toolRegistry.map.values.toList())
                ?.flowOn(Dispatchers.IO)
                ?.collect(AssistantStreamCollector(fragment, assistantMessageId, currentContent, currentThinking, currentThinkingBlocks, toolExecutions, currentToolCalls, thinkingStartTime, hasError, suppressedContentForToolCall, toolPreviewLastLen))

            // When the collector has set hasError, neither the result step nor the retry step runs
            // from here.
            if (!hasError.element) {
                withContext(Dispatchers.Main) {
                    SendToApiResultLambda(currentToolCalls, fragment, assistantMessageId, currentContent, currentThinking, toolExecutions, currentThinkingBlocks).invoke()
                }
            }

        } catch (e: Exception) {
            // 在主线程执行 suspend lambda
            withContext(Dispatchers.Main) {
                // This catch also covers the result step run on Main, so an exception thrown there
                // is routed to retry handling too.
                SendToApiRetryLambda(fragment, retryAttempt, assistantMessageId, e).invoke()
            }
        }
    }
}
